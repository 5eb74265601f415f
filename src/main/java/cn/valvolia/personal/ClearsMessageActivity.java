/*
 * Offers three clearing actions, each behind a confirm dialog: emptying the message list, deleting
 * cached files, and deleting all chat history. Deleting history clears database messages and then
 * runs the other two actions. When the screen opens, a worker thread adds up the sizes of the
 * files directly inside CMTool.PIC_DIR and CMTool.RECORD_DIR. It then posts message 0 to a
 * main-looper handler, which shows the total in m_textDataSize formatted by CMTool.getFileSize.
 * File deletion also runs on its own thread, while database and in-memory clearing run on the
 * calling UI thread.
 */
package cn.valvolia.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsMessageItem;

import java.io.File;
import java.util.List;

public class ClearsMessageActivity extends BaseActivity {

	private Button 						m_btnBack;
	private RelativeLayout 				m_layoutClearIndexMsg;
	private RelativeLayout 				m_layoutClearData;
	private RelativeLayout 				m_layoutClearAllRecord;
	private TextView 					m_textHeaderTitle;		// 标题
	private TextView 					m_textDataSize;			// 数据大小	
	/**
	 * Byte total built up by the size-counting thread in onCreate; it starts at 0 for each new
	 * instance of the activity.
	 */
	private long						m_ulDataSize;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clears_message);
				
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_layoutClearIndexMsg = (RelativeLayout) findViewById(R.id.layout_clear_index_msg);
		m_layoutClearData = (RelativeLayout) findViewById(R.id.layout_clear_data);
		m_layoutClearAllRecord = (RelativeLayout) findViewById(R.id.layout_clear_all_record);	
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);	
		m_textDataSize = (TextView)findViewById(R.id.text_data_size);
		
		m_textHeaderTitle.setText("数据清理");
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_layoutClearIndexMsg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ClearsMessageActivity.this);
				builder.setTitle("清空列表");
				builder.setMessage("清空消息列表？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						ClearIndexMsg();
						Toast toast = Toast.makeText(ClearsMessageActivity.this, "清除成功", Toast.LENGTH_SHORT);
						toast.show();						
					}					
				});
				builder.setNegativeButton("取消", null);
				AlertDialog dialog = builder.create();						
				dialog.show();
			}			
		});
		
		m_layoutClearData.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ClearsMessageActivity.this);
				builder.setTitle("清空缓存");
				builder.setMessage("清空缓存数据？");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						ClearData();
						Toast toast = Toast.makeText(ClearsMessageActivity.this, "清除成功", Toast.LENGTH_SHORT);
						toast.show();						
					}					
				});
				builder.setNegativeButton("取消", null);
				AlertDialog dialog = builder.create();						
				dialog.show();
			}			
		});
		
		m_layoutClearAllRecord.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ClearsMessageActivity.this);
				builder.setTitle("清除历史");
				builder.setMessage("清除所有聊天记录？聊天记录删除后将不可恢复。");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						ClearAllRecord();
						Toast toast = Toast.makeText(ClearsMessageActivity.this, "清除成功", Toast.LENGTH_SHORT);
						toast.show();						
					}					
				});
				builder.setNegativeButton("取消", null);
				AlertDialog dialog = builder.create();						
				dialog.show();
			}			
		});
		
		// 统计数据大小
		new Thread(new Runnable(){
			@Override
			public void run() 
			{
				// Although this is created on the worker thread, it is bound to the main looper,
				// so setText in handleMessage runs on the UI thread; it receives a single message
				// 0 after both folders are summed.
				Handler handler = new Handler(Looper.getMainLooper())
				{
					@Override
					public void handleMessage(Message msg) 
					{
						switch(msg.what)
						{
						case 0:
							{
								m_textDataSize.setText(CMTool.getFileSize(m_ulDataSize));
							}
							break;
						}
						super.handleMessage(msg);
					}
				};
						
				File flDir = new File(CMTool.PIC_DIR);		
				// listFiles returns null when the folder is missing or cannot be listed, hence the
				// null check; only plain files at the top level count, and subfolders are neither
				// counted nor searched.
				File[] Files = flDir.listFiles();
				if(Files != null)
				{
					for(File fl : Files)
					{
						if(fl.isFile() == true)
						{
							m_ulDataSize+=fl.length();
						}
					}
				}
				
				flDir = new File(CMTool.RECORD_DIR);		
				
				Files = flDir.listFiles();
				if(Files != null)
				{
					for(File fl : Files)
					{
						if(fl.isFile() == true)
						{
							m_ulDataSize+=fl.length();
						}
					}
				}
				
				handler.sendEmptyMessage(0);
			}		
		}).start();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// After finishing with the slide animation, the key event is still passed to the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}	
		return super.onKeyDown(keyCode, event);
    }
	
	// 清空索引消息和人气的最近联系人
	private void ClearIndexMsg()
	{
		MyApplication app = (MyApplication)getApplication();
		
		// Each entry is checked to find the contact on the other side of the conversation.
		List<ImsMessageItem> listMsg = app.m_IMCImpl.GetImsMessageItem();
		
		for(ImsMessageItem imsMessageItem : listMsg)
		{
			// Example: with local user 7, a message 7→12 and a message 12→7 both resolve to 12.
			long ulID;
			// 以下判断是因为消息列表中的发送者ID有可能是自己，所以不能用发送ID当作用户ID
			if(imsMessageItem.m_imsMessage.m_ulToUserID == app.GetLocalUserID())
				ulID = imsMessageItem.m_imsMessage.m_ulFromUserID;
			else
				ulID = imsMessageItem.m_imsMessage.m_ulToUserID;
			
			// 删除数据库最近联系人列表		

			app.m_IMCImpl.DeleteRecentFriend(ulID);
		}	
		
		// The list is emptied after the loop, so the loop never walks a list that is being
		// cleared.
		app.m_IMCImpl.GetImsMessageItem().clear();
	}
	
	// 删除所有图片和音频文件
	private void ClearData()
	{
		// Deletion runs on a new thread and removes only plain files directly inside the two
		// folders.
		new Thread(new Runnable(){

			@Override
			public void run() 
			{
				File flDir = new File(CMTool.PIC_DIR);
				
				File[] flFiles = flDir.listFiles();
				
				if(flFiles != null)
				{
					for(File file : flFiles)
					{
						if(file.isFile() == true)
						{
							file.delete();
						}
					}
				}
				
				flDir = new File(CMTool.RECORD_DIR);
				
				flFiles = flDir.listFiles();
				
				if(flFiles != null)
				{
					for(File file : flFiles)
					{
						if(file.isFile() == true)
						{
							file.delete();
						}
					}
				}
			}		
		}).start();
		
		// The size label is cleared right away on the calling thread, without waiting for the
		// deletion thread.
		m_textDataSize.setText("");
	}
	
	private void ClearAllRecord()
	{
		MyApplication app = (MyApplication)getApplication();

		// Both database clears use the local user's ID; the message list and the cached files are
		// cleared afterwards.
		DBMgr.ClearAllImsMsg(app.m_IMCImpl.GetLocalUserID());
		DBMgr.ClearAllGroupMsg(app.m_IMCImpl.GetLocalUserID());
		ClearIndexMsg();
		ClearData();	
	}
}
