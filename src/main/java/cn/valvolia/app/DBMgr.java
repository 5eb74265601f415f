/*
 * Keeps the app's local SQLite store on external storage and wraps its reads and writes as static
 * methods. InitDB must succeed first: it copies the bundled raw database to im_msg.db under
 * CMTool.MY_ROOT_DIR when the file is missing or an update is asked for, then opens it read-write
 * into the shared m_db and sets m_bIsLoad. Every method that touches m_db checks that flag first;
 * while it is false they do nothing, or return null, an empty list or an empty string. The tables
 * hold system messages, with received and sent ones sharing one table, plus news history,
 * favorites, one-to-one chat, group chat and the last login. Each SQLiteException is printed and
 * swallowed, so callers never see a database exception.
 */
package cn.valvolia.app;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import cn.valvolia.R;
import cn.valvolia.data.ImsGroupMessage;
import cn.valvolia.data.ImsMessage;
import cn.valvolia.data.ImsNews;
import cn.valvolia.data.ImsNewsMark;
import cn.valvolia.data.ImsSysMsg;
import cn.valvolia.data.ImsSysMsgMark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DBMgr {
	
	private static final String DBFILE = "im_msg.db";
	/**
	 * Shared handle opened by InitDB; only valid while m_bIsLoad is true.
	 */
	private static SQLiteDatabase m_db;
	/**
	 * Once set true it stays true, so later InitDB calls return at once even when they pass
	 * _bUpdate.
	 */
	private static boolean m_bIsLoad = false;
	
	/**
	 * Returns true only when the database file exists and opens read-write; any mount, copy or
	 * open failure leaves m_bIsLoad false so every other call becomes a no-op.
	 */
	public static boolean InitDB(Resources resources,boolean _bUpdate) {
		if (m_bIsLoad == true)
			return m_bIsLoad;
		
		// The file lives on external storage, so an unmounted card fails the load before any file
		// work.
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			m_bIsLoad = false;
			return m_bIsLoad;
		}
		
		File dbfile = new File(CMTool.MY_ROOT_DIR,DBFILE);
		// _bUpdate forces the bundled copy to overwrite an existing file, which replaces every
		// stored row with the packaged contents.
		if (!dbfile.exists() || _bUpdate) {
			File dir = new File(CMTool.MY_ROOT_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			InputStream is = resources.openRawResource(R.raw.im_msg);
			try {
				String fileName = CMTool.MY_ROOT_DIR + "/" + DBFILE;
				OutputStream os = new FileOutputStream(fileName);
				int length;
				byte[] buf = new byte[2 * 1024];
				// read returns -1 at end of stream, which stops the loop; each pass copies at most
				// the 2048-byte buffer, so a 5000-byte resource takes three writes (2048, 2048,
				// 904).
				while ((length = is.read(buf)) > 0) {
					os.write(buf, 0, length);
				}
				os.flush();
				os.close();
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				m_bIsLoad = false;
				return m_bIsLoad;
			} catch (IOException e) {
				e.printStackTrace();
				m_bIsLoad = false;
				return m_bIsLoad;
			}
		}
		
		// Re-checked because the copy branch is skipped when the file already existed, and a
		// failed mkdirs surfaces here or as FileNotFoundException.
		if (dbfile.exists() == false) {
			m_bIsLoad = false;
			return m_bIsLoad;
		}
		
		try {
			String strDBFile = CMTool.MY_ROOT_DIR + "/" + DBFILE;
			m_db = SQLiteDatabase.openDatabase(strDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			m_bIsLoad = true;
			return m_bIsLoad;
		} catch (SQLiteException e) {
			e.printStackTrace();
			m_bIsLoad = false;
			return m_bIsLoad;
		}
		
		
	} 
	
	/**
	 * Stores a received system message; its id and time are written separately, and the
	 * received-message queries below only see rows where they differ.
	 */
	public static void InsertSysMsg(long ulUserID, ImsSysMsg msgItem) {
		if (m_bIsLoad == false) {
			return;
		}
		
		// The isread column holds 0 or 1, and the readers map only 1 back to true.
		int bMsgIsRead = 0;
		if (msgItem.m_bMsgIsRead == true) {
			bMsgIsRead =1;
		}
		
		String szNewType = msgItem.m_szMsgType;
		String szSql = "insert into sys_msg (userid, id, title, intro, url, type, time, senduser, senduserid, isread) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[] {
										ulUserID,
										msgItem.m_ulMsgID,
										msgItem.m_szMsgTitle,
										msgItem.m_szMsgIntro,
										msgItem.m_szMsgURL,
										szNewType,
										msgItem.m_ulMsgTime,
										msgItem.m_szSendUser,
										msgItem.m_ulSendUserID,
										bMsgIsRead
										};
		
		try {
			m_db.execSQL(szSql, args);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sent messages share sys_msg with received ones. The sent-message queries find a row only
	 * when ul_id equals ul_time and ul_senduserid equals ulUserID. The url column carries
	 * sz_receiver, the type is fixed to "msg", and isread is always 0.
	 */
	public static void InsertSendSysMsg(long ulUserID,long ul_id,String sz_title,String sz_intro,String sz_receiver,long ul_time,String sz_senduser,long ul_senduserid)
	{
		if (m_bIsLoad ==false) {
			return;
		}
		
		
    	String szSql = "insert into sys_msg (userid, id, title, intro, url, type, time, senduser, senduserid, isread) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    	Object[] args = new Object[] {
    			ulUserID,
    			ul_id,       
    			sz_title,    
    			sz_intro,    
    			sz_receiver,
    			"msg",
    			ul_time,
    			sz_senduser,
    			ul_senduserid,
    			0};
		
    	 try 
         {
             m_db.execSQL(szSql, args);
         } catch (SQLiteException e) 
         {
             e.printStackTrace();  
         }
	}
	
	/**
	 * Changes only received rows (id <> time), so a sent row with the same id is left untouched.
	 */
	public static void UpdateSysMsgReadStatus(long ulUserID, long ulMsgID, boolean bStatus) {
		if (m_bIsLoad == false) {
			return;
		}
		
		int bMsgIsRead = 0;
		if (bStatus == true) {
			bMsgIsRead =1;
		}
		
		String szSql = String.format("update sys_msg set isread = %d where id <> time and id = %d and userid = %d ", 
										bMsgIsRead,
										ulMsgID,
										ulUserID
										);
		
		try {
			m_db.execSQL(szSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes one received message; the id <> time filter keeps sent rows out of reach even if
	 * their id matches.
	 */
	public static void DelSysMsg(long ulUserID, long ulMsgID) {
		if (m_bIsLoad == false) {
			return;
		}
		String szSql = String.format("delete from sys_msg where id <> time and userid = %d and id = %d", ulUserID, ulMsgID);
		try {
			m_db.execSQL(szSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Targets sent rows only: id must equal time, the owner must also be the sender, and ultime is
	 * matched against id (equal to time for these rows).
	 */
	public static void DelSendMsg(long ul_userid, long ultime)
	{
		if (m_bIsLoad == false) {
			return;
		}

		String szSql = String.format("delete from sys_msg where id = time and userid = %d and senduserid = %d and id= %d", ul_userid,ul_userid,ultime);
		try {
			m_db.execSQL(szSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears all received system messages for the user while keeping sent ones.
	 */
	public static void ClearSysMsg(long ul_userid) {
		if (m_bIsLoad == false) {
			return;
		}

		String szSql = String.format("delete from sys_msg where id <> time and userid = %d", ul_userid);
		try {
			m_db.execSQL(szSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears only rows the user sent, matched by id = time and senduserid equal to the user.
	 */
	public static void ClearSendMsg(long ul_userid) {
		if (m_bIsLoad == false) {
			return;
		}

		String szSql = String.format("delete from sys_msg where id = time and userid = %d and senduserid = %d ", ul_userid,ul_userid);
		try {
			m_db.execSQL(szSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the newest received message by time, or null when there is none, the store is not
	 * loaded, or the query fails.
	 */
	public static ImsSysMsg GetLatestSysMsg(long ul_userid) {
		if (m_bIsLoad == false) {
			return null;
		}
		
		ImsSysMsg msgItem = null;
		// "limit 0, 1" in SQLite means offset 0, one row.
		String szSql = String.format("select id, title, intro, url, type, time, senduser, senduserid, isread from sys_msg where id <> time and userid = %d order by time desc limit 0, 1", ul_userid);
		
		try {
			Cursor cur = m_db.rawQuery(szSql, null);
			if (cur.moveToNext()) {
				msgItem = new ImsSysMsg();
				msgItem.m_ulMsgID = cur.getLong(0);
				msgItem.m_szMsgTitle = cur.getString(1);
				msgItem.m_szMsgIntro = cur.getString(2);
				msgItem.m_szMsgURL = cur.getString(3);
				msgItem.m_szMsgType = cur.getString(4);
				msgItem.m_ulMsgTime = cur.getLong(5);
				msgItem.m_szSendUser = cur.getString(6);
				msgItem.m_ulSendUserID = cur.getLong(7);
				if (cur.getInt(8) == 1) {
					msgItem.m_bMsgIsRead = true;
				} else {
					msgItem.m_bMsgIsRead = false;
				}
				
			}
			cur.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			msgItem = null;
		}
		
		return msgItem;
	}
	
	/**
	 * Received messages for the user, newest time first; an exception mid-loop returns the rows
	 * read so far.
	 */
	public static List<ImsSysMsgMark> GetSysMsgRecord(long ul_userid) {
		List<ImsSysMsgMark> listMsg = new ArrayList<ImsSysMsgMark>();
		if (m_bIsLoad == false) {
			return listMsg;
		}

		String szSql = String.format("select id, title, intro, url, type, time, senduser, senduserid, isread from sys_msg where id <> time and userid = %d order by time desc", ul_userid);
		try {
			Cursor cur = m_db.rawQuery(szSql, null);
			while (cur.moveToNext()) {
				ImsSysMsgMark msgItem = new ImsSysMsgMark();
				msgItem.m_imsSysMsg.m_ulMsgID = cur.getLong(0);
				msgItem.m_imsSysMsg.m_szMsgTitle = cur.getString(1);
				msgItem.m_imsSysMsg.m_szMsgIntro = cur.getString(2);
				msgItem.m_imsSysMsg.m_szMsgURL = cur.getString(3);
				msgItem.m_imsSysMsg.m_szMsgType = cur.getString(4);
				msgItem.m_imsSysMsg.m_ulMsgTime = cur.getLong(5);
				msgItem.m_imsSysMsg.m_szSendUser = cur.getString(6);
				msgItem.m_imsSysMsg.m_ulSendUserID = cur.getLong(7);
				msgItem.m_imsSysMsg.m_bMsgIsRead = (cur.getInt(8) == 1) ? true : false;
				listMsg.add(msgItem);
			}
			cur.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return listMsg;
	}
	
	
	/**
	 * Same column mapping as GetSysMsgRecord but selects the sent-row convention (id = time,
	 * sender is the user).
	 */
	public static List<ImsSysMsgMark> GetSendMsgRecord(long ul_userid)
	{
		List<ImsSysMsgMark> listMsg = new ArrayList<ImsSysMsgMark>();
		if (m_bIsLoad == false) {
			return listMsg;
		}

		String szSql = String.format("select id, title, intro, url, type, time, senduser, senduserid, isread from sys_msg where id = time and userid = %d and senduserid = %d order by time desc", ul_userid,ul_userid);
		try {
			Cursor cur = m_db.rawQuery(szSql, null);
			while (cur.moveToNext()) {
				ImsSysMsgMark msgItem = new ImsSysMsgMark();
				msgItem.m_imsSysMsg.m_ulMsgID = cur.getLong(0);
				msgItem.m_imsSysMsg.m_szMsgTitle = cur.getString(1);
				msgItem.m_imsSysMsg.m_szMsgIntro = cur.getString(2);
				msgItem.m_imsSysMsg.m_szMsgURL = cur.getString(3);
				msgItem.m_imsSysMsg.m_szMsgType = cur.getString(4);
				msgItem.m_imsSysMsg.m_ulMsgTime = cur.getLong(5);
				msgItem.m_imsSysMsg.m_szSendUser = cur.getString(6);
				msgItem.m_imsSysMsg.m_ulSendUserID = cur.getLong(7);
				msgItem.m_imsSysMsg.m_bMsgIsRead = (cur.getInt(8) == 1) ? true : false;
				listMsg.add(msgItem);
			}
			cur.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return listMsg;
	}
	

	/**
	 * Records a viewed news item; readtime is the current time in whole seconds since the epoch,
	 * for example 1700000000123 ms becomes 1700000000.
	 */
	public static void InsertImsNews(long ul_userid, ImsNews imsNews) {
		if (m_bIsLoad == false) {
			return;
		}
		String strSql = "insert into im_news (userid, id, title, date, viewcount, place, dept, province, city, pic, type, readtime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[] {ul_userid, imsNews.m_ulNewsID, imsNews.m_szTitle, imsNews.m_ulDate,
			imsNews.m_ulViewCount, imsNews.m_szPlace, imsNews.m_szDepartment, imsNews.m_szProvince, imsNews.m_szCity, imsNews.m_szPic, imsNews.m_szType, (new Date().getTime()) / 1000};
		try {
			m_db.execSQL(strSql, args);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	public static void ClearImsNews(long ul_userid) {
		if (m_bIsLoad == false) {
			return;
		}
		String strSql = String.format("delete from im_news where userid = %d", ul_userid);
		try {
			m_db.execSQL(strSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	public static void DelImsNews(long ul_userid, long ul_newsid) {
		if (m_bIsLoad == false) {
			return;
		}
		String strSql = String.format("delete from im_news where userid = %d and id = %d", ul_userid, ul_newsid);
		try {
			m_db.execSQL(strSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reading history for the user, most recently read first. The limit clause is offset then
	 * count, so start_row 20 and row_count 10 return the 21st to 30th rows.
	 */
	public static Collection<? extends ImsNewsMark> GetNewsHistoryList(long ul_userid,int start_row,int row_count)
	{
		List<ImsNewsMark> list_news_mark = new ArrayList<ImsNewsMark>();
		
		if (m_bIsLoad == false)
		{
			return list_news_mark;
		}
		String str_sql = String.format("select id, title, date, viewcount, place, dept, province, city, pic, type, readtime from im_news where userid = %d order by readtime desc limit %d, %d",ul_userid,start_row,row_count);
		try
		{
			Cursor cursor = m_db.rawQuery(str_sql, null);
			while(cursor.moveToNext())
			{
				ImsNewsMark news_mark_item = new ImsNewsMark();
				news_mark_item.m_imsNews.m_ulNewsID = cursor.getLong(0);
				news_mark_item.m_imsNews.m_szTitle = cursor.getString(1);
				news_mark_item.m_imsNews.m_ulDate = cursor.getLong(2);
				news_mark_item.m_imsNews.m_ulViewCount = cursor.getLong(3);
				news_mark_item.m_imsNews.m_szPlace = cursor.getString(4);
				news_mark_item.m_imsNews.m_szDepartment = cursor.getString(5);
				news_mark_item.m_imsNews.m_szProvince = cursor.getString(6);
				news_mark_item.m_imsNews.m_szCity = cursor.getString(7);
				news_mark_item.m_imsNews.m_szPic = cursor.getString(8);
				news_mark_item.m_imsNews.m_szType = cursor.getString(9);
				news_mark_item.m_imsNews.m_ulReadDate = cursor.getLong(10);
			
				list_news_mark.add(news_mark_item);
			}
			cursor.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		
		return list_news_mark;
	}
	
	
	/**
	 * Adds a favorite with no read time; each call inserts a row, so any duplicate handling
	 * depends on the table's own constraints.
	 */
	public static void InsertFavorite(long ul_userid,ImsNews news_item)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		String str_sql = "insert into im_news_favorite (userid, id, title, date, viewcount, place, dept, province, city, pic, type) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[] {ul_userid,news_item.m_ulNewsID,news_item.m_szTitle,
				news_item.m_ulDate,news_item.m_ulViewCount,news_item.m_szPlace,news_item.m_szDepartment,news_item.m_szProvince,news_item.m_szCity,news_item.m_szPic,news_item.m_szType};
		try
		{
			m_db.execSQL(str_sql, args);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void DelFavorite(long ul_userid,long ul_news_id)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		// Removes the news id from this user's favorites only.
		String str_sql = String.format("delete from im_news_favorite where id = %d and userid = %d",ul_news_id,ul_userid);
		try
		{
			m_db.execSQL(str_sql);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void ClearFavorite(long ul_userid)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		String str_sql = String.format("delete from im_news_favorite where userid = %d",ul_userid);
		try
		{
			m_db.execSQL(str_sql);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Pages favorites by the news item's own date, newest first, with the same offset and count
	 * meaning as the history list.
	 */
	public static List<ImsNews> GetFavoriteList(long ul_userid,int start_row,int row_count)
	{
		List<ImsNews> list_news = new ArrayList<ImsNews>();
		
		if (m_bIsLoad == false)
		{
			return list_news;
		}
		String str_sql = String.format("select id, title, date, viewcount, place, dept, province, city, pic, type from im_news_favorite where userid = %d order by date desc limit %d, %d ",ul_userid,start_row,row_count);
		try
		{
			Cursor cursor = m_db.rawQuery(str_sql, null);
			while(cursor.moveToNext())
			{
				ImsNews news_item = new ImsNews();
				news_item.m_ulNewsID = cursor.getLong(0);
				news_item.m_szTitle = cursor.getString(1);
				news_item.m_ulDate = cursor.getLong(2);
				news_item.m_ulViewCount = cursor.getLong(3);
				news_item.m_szPlace = cursor.getString(4);
				news_item.m_szDepartment = cursor.getString(5);
				news_item.m_szProvince = cursor.getString(6);
				news_item.m_szCity = cursor.getString(7);
				news_item.m_szPic = cursor.getString(8);
				news_item.m_szType = cursor.getString(9);
			
				list_news.add(news_item);
			}
			cursor.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		return list_news;
	}
	
	/**
	 * Convenience form that starts at offset 0, returning the newest top_num rows.
	 */
	public static List<ImsMessage> GetImsMsg(long ul_userid, long ul_fromuserid, long ul_touserid, int top_num) {
		return GetImsMsg(ul_userid, ul_fromuserid, ul_touserid, 0, top_num);
	}
	
	/**
	 * Loads a one-to-one conversation held in ul_userid's store, matching both directions between
	 * the two users. Ordering by rowid desc puts the most recently inserted first, so row_num is
	 * how many newer messages to skip.
	 */
	public static List<ImsMessage> GetImsMsg(long ul_userid, long ul_fromuserid, long ul_touserid, int row_num, int row_count)
	{
		List<ImsMessage> listMsg = new ArrayList<ImsMessage>();
		if (m_bIsLoad == false) {
			return listMsg;
		}

		String szSql = String.format("select fromid, toid, time, msg, fontsize, fontcolor, fontflag, fontface,rowid from im_msg where userid = %d and ((fromid = %d and toid = %d) or (fromid = %d and toid = %d)) order by rowid desc limit %d, %d", 
										ul_userid,
										ul_fromuserid,
										ul_touserid,
										ul_touserid,
										ul_fromuserid,
										row_num,
										row_count
										);

		try {
			Cursor cur = m_db.rawQuery(szSql, null);
			while (cur.moveToNext()) {
				ImsMessage mesItem = new ImsMessage();
				mesItem.m_ulFromUserID = cur.getLong(0);
				mesItem.m_ulToUserID = cur.getLong(1);
				mesItem.m_ulTime = cur.getLong(2);
				mesItem.m_szMessage = cur.getString(3);
				mesItem.m_ulFontSize = cur.getLong(4);
				mesItem.m_ulFontColor = cur.getLong(5);
				mesItem.m_ulFontFlag = cur.getLong(6);
				mesItem.m_szFontFace = cur.getString(7);
				mesItem.m_ulRowID = cur.getLong(8);
				// A voice message is stored only as the marker prefix followed by digits, as
				// InsertImsMsg writes it; substring(3) skips the three-character prefix, so a
				// stored count of 12 reads back as 12.
				if (mesItem.m_szMessage.matches("^语音:\\d+$")) {
					try {
						mesItem.m_ulAudioCount = Long.parseLong(mesItem.m_szMessage.substring(3));
					} catch (Exception e) {
						e.printStackTrace();
						mesItem.m_ulAudioCount = 0;
					}
				}

				// Counts occurrences of the token: split with limit -1 keeps trailing empty
				// pieces, so "a/:<bo>b/:<bo>" gives ["a","b",""], and 3 - 1 = 2.
				mesItem.m_ulBmpCount = mesItem.m_szMessage.split("/:<bo>", -1).length - 1;
				listMsg.add(mesItem);
			}
			cur.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return listMsg;
	}
	
	/**
	 * Deletes by the rowid that InsertImsMsg saved in m_ulRowID and GetImsMsg reads back.
	 */
	public static void DeleteUserImsMsg(long row_id)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		String szSql = String.format("delete from im_msg where rowid = %d",row_id );
		try 
		{
			m_db.execSQL(szSql);
		} 
		catch (SQLiteException e) 
		{
			e.printStackTrace();  
		}
	}
	
	/**
	 * Group counterpart of DeleteUserImsMsg, keyed by the rowid set in InsertGroupMsg.
	 */
	public static void DeleteGroupImsMsg(long row_id)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		String szSql = String.format("delete from im_group_msg where rowid = %d",row_id );
		try 
		{
			m_db.execSQL(szSql);
		} 
		catch (SQLiteException e) 
		{
			e.printStackTrace();  
		}
	}
	
	/**
	 * Deletes the whole conversation between the user and ul_touserid in both directions, within
	 * the user's own rows only.
	 */
	public static void ClearImsMsg(long ul_userid, long ul_touserid)
	{
		if (m_bIsLoad == false) {
			return;
		}

		String szSql = String.format("delete from im_msg where userid = %d and ((fromid = %d and toid = %d) or (fromid = %d and toid = %d))", 
										ul_userid,
										ul_userid,
										ul_touserid,
										ul_touserid,
										ul_userid
										);
		
		try {
			m_db.execSQL(szSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	public static void ClearAllImsMsg(long ul_userid) {
		if (m_bIsLoad == false) {
			return;
		}

		String szSql = String.format("delete from im_msg where userid = %d", 
										ul_userid
										);
		
		try {
			m_db.execSQL(szSql);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Limit 1 under the newest-first ordering, so this is the most recently inserted message
	 * between the two users, or null if none.
	 */
	public static ImsMessage GetLastImsMsg(long ul_userid, long ul_fromuserid, long ul_touserid) {
		List<ImsMessage> listMsg = GetImsMsg(ul_userid, ul_fromuserid, ul_touserid, 1);
		return listMsg.size() > 0 ? listMsg.get(0) : null;
	}
	
	
	/**
	 * Mutates the caller's message: a positive audio count replaces the text with the marker plus
	 * the count, and after insert m_ulRowID holds the new row's id.
	 */
	public static void InsertImsMsg(long ul_userid, ImsMessage imsMsg)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		
		if (imsMsg.m_ulAudioCount > 0)
		{
			imsMsg.m_szMessage = String.format("语音:%d", imsMsg.m_ulAudioCount);
		}
		String szNewMsg = imsMsg.m_szMessage.toString();
		String szSql = "insert into im_msg (userid, fromid, toid, time, msg, fontsize, fontcolor, fontflag, fontface) values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[] {
									ul_userid,
									imsMsg.m_ulFromUserID,
									imsMsg.m_ulToUserID,
									imsMsg.m_ulTime,
									szNewMsg,
									imsMsg.m_ulFontSize,
									imsMsg.m_ulFontColor,
									imsMsg.m_ulFontFlag,
									imsMsg.m_szFontFace
									};
		
		try 
		{
			m_db.execSQL(szSql, args);
			// last_insert_rowid is read right after the insert on the same connection, so it is
			// this row's id as long as no other insert on m_db runs in between.
			imsMsg.m_ulRowID = DatabaseUtils.longForQuery(m_db, "select last_insert_rowid()", null);
		} 
		catch (SQLiteException e) 
		{
			e.printStackTrace();  
		}
	}
	/**
	 * Same flow as InsertImsMsg for group rows, also storing the group id and sender name and
	 * setting m_ulRowID.
	 */
	public static void InsertGroupMsg(long ul_userid,ImsGroupMessage msg)
	{
		if(m_bIsLoad == false)
		{
			return;
		}
		if (msg.m_ulAudioCount > 0)
		{
			msg.m_szMessage = String.format("语音:%d", msg.m_ulAudioCount);
		}
		
		String szNewMsg = String.valueOf(msg.m_szMessage);
		String szSql = "insert into im_group_msg (userid, groupid, fromid, fromname, time, msg, fontsize, fontcolor, fontflag, fontface) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[] {
				ul_userid,
				msg.m_ulGroupID,
				msg.m_ulFromUserID,
				msg.m_szFromUserName,
				msg.m_ulTime,
				szNewMsg,
				msg.m_ulFontSize,
				msg.m_ulFontColor,
				msg.m_ulFontFlag,
				msg.m_szFontFace
				};
		try
		{
			m_db.execSQL(szSql, args);
			msg.m_ulRowID = DatabaseUtils.longForQuery(m_db, "select last_insert_rowid()", null);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Newest top_num group messages, starting at offset 0.
	 */
	public static List<ImsGroupMessage> GetGroupMsg(long ul_user_id,long ul_group_id,int top_num)
	{
		return GetGroupMsg(ul_user_id,ul_group_id,0,top_num);
	}
	
	/**
	 * Group history for the user, newest inserted first, paged by offset and count; voice and
	 * token counts are derived the same way as in GetImsMsg.
	 */
	public static List<ImsGroupMessage> GetGroupMsg(long ul_user_id,long ul_group_id,int row_num,int row_count)
	{
		List<ImsGroupMessage> list_msg = new ArrayList<ImsGroupMessage>();
		if (m_bIsLoad == false)
		{
			return list_msg;
		}
		String sql = String.format("select groupid, fromid, fromname, time, msg, fontsize, fontcolor, fontflag, fontface ,rowid from im_group_msg where userid = %d and groupid = %d order by rowid desc limit %d, %d",
				ul_user_id,ul_group_id,row_num,row_count);
		try
		{
			Cursor cursor = m_db.rawQuery(sql, null);
			while(cursor.moveToNext())
			{
				ImsGroupMessage group_msg_item = new ImsGroupMessage();
				group_msg_item.m_ulGroupID = cursor.getLong(0);
				group_msg_item.m_ulFromUserID = cursor.getLong(1);
				group_msg_item.m_szFromUserName = cursor.getString(2);
				group_msg_item.m_ulTime = cursor.getLong(3);
				group_msg_item.m_szMessage = cursor.getString(4);
				group_msg_item.m_ulFontSize = cursor.getLong(5);
				group_msg_item.m_ulFontColor = cursor.getLong(6);
				group_msg_item.m_ulFontFlag = cursor.getLong(7);
				group_msg_item.m_szFontFace = cursor.getString(8);
				group_msg_item.m_ulRowID = cursor.getLong(9);
				if (group_msg_item.m_szMessage.matches("^语音:\\d+$"))
				{
					try
					{
						group_msg_item.m_ulAudioCount = Long.parseLong(group_msg_item.m_szMessage.substring(3));
					}
					catch(Exception e)
					{
						e.printStackTrace();
						group_msg_item.m_ulAudioCount = 0;
					}
				}
				// split with limit -1 yields one more piece than there are delimiter matches, so
				// the subtraction gives the match count.
				group_msg_item.m_ulBmpCount = group_msg_item.m_szMessage.split("/:<bo", -1).length - 1;
				
				list_msg.add(group_msg_item);
				
			}
			cursor.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		return list_msg;
	}
	
	
	/**
	 * Removes one group's history for this user.
	 */
	public static void ClearGroupMsg(long ul_userid, long group_id)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		String szSql = String.format("delete from im_group_msg where userid = %d and groupid = %d",ul_userid,group_id);
		try
		{
			m_db.execSQL(szSql);
		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the user's history for every group.
	 */
	public static void ClearAllGroupMsg(long ul_userid)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		String szSql = String.format("delete from im_group_msg where userid = %d",ul_userid);
		try
		{
			m_db.execSQL(szSql);
		} 
		catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Keeps a single login record at id 1; being an update, it changes nothing if that row is
	 * absent from the database.
	 */
	public static void UpdateLastLoginUser(String username,String pwd)
	{
		if (m_bIsLoad == false)
		{
			return;
		}
		String str_sql = "update im_login set username = ?, pwd = ? where id = 1";
		try
		{
			m_db.execSQL(str_sql, new Object[] {username, pwd});
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "" when not loaded, when no row with id 1 exists, or when the column is null, so
	 * callers never get null.
	 */
	public static String GetLastLoginUsername()
	{
		String value = "";
		if (m_bIsLoad == false)
		{
			return value;
		}
		
		String str_sql = "select username from im_login where id = 1";
		try
		{
			Cursor cursor = m_db.rawQuery(str_sql, null);
			if(cursor.moveToNext())
			{
				if (cursor.getString(0) != null)
				{
					value = cursor.getString(0);
				}
			}
			cursor.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Same fallback to "" as GetLastLoginUsername, reading the pwd column of row 1.
	 */
	public static String GetLastLoginUserpwd()
	{
		String value = "";
		if (m_bIsLoad == false)
		{
			return value;
		}
		String str_sql = "select pwd from im_login where id = 1";
		try
		{
			Cursor cursor = m_db.rawQuery(str_sql, null);
			if(cursor.moveToNext())
			{
				if (cursor.getString(0) != null)
				{
					value = cursor.getString(0);
				}
			}
			cursor.close();
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
		}
		return value;
	}

}
