/*
 * Sends log messages to Android's logcat at one of five levels and, when enabled, adds each one
 * with a timestamp to a text file under the app's root directory. Each public level method passes
 * a one-letter level code to doLog. doLog picks the matching Log call and then passes the same
 * data to writeLogtoFile. The file, its FileWriter and its PrintWriter are static. They are
 * created on the first write and reused by later writes. They are reset to null whenever external
 * storage is not mounted, so they are rebuilt once storage returns.
 */
package cn.valvolia.personal;

import android.os.Environment;
import android.util.Log;

import cn.valvolia.app.CMTool;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/***********************************************************************
 * Name         :MyLog.java
 * Class        :MyLog
 * Description  :自定义Log
 **********************************************************************/
public class MyLog {

	/***********************************************************************
	 * Name 	 : SWITCH_LOG
	 * Description:是否显示Log
	 **********************************************************************/
	private static Boolean SWITCH_LOG = true;
	
	/***********************************************************************
	 * Name 	 : SWITCH_WRITE_TO_FILE
	 * Description:是否写入文件
	 **********************************************************************/
	private static Boolean SWITCH_WRITE_TO_FILE = true;
	
	/***********************************************************************
	 * Name 	 : LOG_FILE_NAME
	 * Description:Log文件名
	 **********************************************************************/
	private static String LOG_FILE_NAME = "log.txt";
	
	/***********************************************************************
	 * Name 	 : m_fileLog
	 * Description:File
	 **********************************************************************/
	private static File m_fileLog = null;
	
	/***********************************************************************
	 * Name 	 : m_fileWriter
	 * Description:FileWriter
	 **********************************************************************/
    private static FileWriter m_fileWriter  = null;
    
	/***********************************************************************
	 * Name 	 : m_printWriter
	 * Description:PrintWriter
	 **********************************************************************/
	private static PrintWriter m_printWriter = null;     
	
	/***********************************************************************
	 * Name 	 : m_sdfLog
	 * Description:log日期的格式化对象
	 **********************************************************************/
	private static SimpleDateFormat m_sdfLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * The level methods differ only in the char they pass. That char sets both the logcat priority
     * and the letter written to the file.
     */
    public static void w(String szTag, String szMsg) {
    	doLog(szTag, szMsg, 'W');
    }

    public static void e(String szTag, String szMsg) {
        doLog(szTag, szMsg, 'E');
    }

    public static void d(String szTag, String szMsg) {
    	doLog(szTag, szMsg, 'D');
    }

    public static void i(String szTag, String szMsg) {
        doLog(szTag, szMsg, 'I');
    }

    public static void v(String szTag, String szMsg) {
        doLog(szTag, szMsg, 'V');
    }
    
	/**********************************************************************
	 * Name         : doLog
	 * Description	: 写入Log
	 **********************************************************************/
    private static void doLog(String szTag, String szMsg, char charType) {
    	// 是否显示Log
    	if (SWITCH_LOG)
    	{
	    	// Any char other than V, D, I, W or E falls back to a verbose log.
	    	switch (charType) {
	    	case 'V':
	    		
				Log.v(szTag, szMsg);				
				break;
	
			case 'D':
	
				Log.d(szTag, szMsg);
				break;
	
			case 'I':
	
				Log.i(szTag, szMsg);
				break;
	
			case 'W':
	
				Log.w(szTag, szMsg);
				break;
			case 'E':
	
				Log.e(szTag, szMsg);
				break;
			default:

				Log.v(szTag, szMsg);
				break;
			}

	    	// 是否写入文件
	    	if (SWITCH_WRITE_TO_FILE)
	    	{
	    		// File writing sits inside the SWITCH_LOG check, so turning SWITCH_LOG off also
	    		// stops file output even when SWITCH_WRITE_TO_FILE is true.
	    		writeLogtoFile(charType, szTag, szMsg);
	    	}
    	}
	}
    	
	/**********************************************************************
	 * Name         : writeLogtoFile
	 * Description	: 写入文件
	 **********************************************************************/
    private static void writeLogtoFile(char charType, String szTag, String szText) { // 将需要写入的内容输入文件            
    	// When storage is not mounted, the cached objects are dropped and the message goes to
    	// logcat only.
    	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			m_fileLog = null;
			m_fileWriter = null;
			m_printWriter = null;
		}
		else
		{
			if (m_fileLog == null)
			{
			    // The path is built once from CMTool.MY_ROOT_DIR, so a later change to that value
			    // does not move a log file that was already created.
			    m_fileLog = new File(CMTool.MY_ROOT_DIR + "/" + LOG_FILE_NAME);
			}
	        
	        try {            
	        	if (m_fileWriter == null)
	        	{
		        	// Passing true opens the file in append mode, so lines from earlier runs are
		        	// kept instead of being overwritten.
		        	m_fileWriter = new FileWriter(m_fileLog, true);
	        	}
	        	
	        	if (m_printWriter == null)
	        	{
	        		m_printWriter = new PrintWriter(m_fileWriter, true);
	        	}
	        	
				// The line is the timestamp, the level letter, the tag in angle brackets and then
				// the text. For example, a warning with tag Net and text timeout gives
				// "<timestamp> W:<Net> timeout". %C prints the char in upper case.
				String szMsg = String.format("%s %C:<%s> %s", m_sdfLog.format(new Date()), charType, szTag, szText);
	        	m_printWriter.println(szMsg);
	        	m_printWriter.flush();                     
	
	        } catch (Exception e) {            
	                // A failure while opening or writing is only printed and never reaches the
	                // caller. Writers created before the failure stay cached.
	                e.printStackTrace();
	
	        }
		}
    }

}
