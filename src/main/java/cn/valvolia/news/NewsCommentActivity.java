/*
 * Collects a comment on a news item and posts it through the application's shared Volley queue.
 * onCreate reads the target news ID and an optional quoted comment from the intent, prefills the
 * editor, and registers this activity with the application's response dispatcher. onDestroy
 * cancels pending requests tagged "addnewscomment" and unregisters. The Send button builds the
 * request through the dispatcher, which reports back through OnHttpRequestSuccess or
 * OnHttpRequestError. When either path sees a "ret" of "ok", the activity sets result code 100 and
 * closes.
 */
package cn.valvolia.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IHttpRequest so the application's response dispatcher can call back into this screen
 * with request results.
 */
public class NewsCommentActivity extends BaseActivity implements IHttpRequest{

	private TextView m_textTitle;
	private Button   m_btnBack;
	private Button   m_btnSend;
	private EditText m_textComment;
	
	
	private MyApplication m_application;
	private RequestQueue m_queue;
	
	/**
	 * ID of the news item the comment is attached to; it is 0 when the intent carries no
	 * "web_newsid" extra.
	 */
	private long   m_webNewsID;
	
	/**
	 * Author and text of an earlier comment being replied to; both are null when the screen opens
	 * for a fresh comment.
	 */
	private String m_szCommentUserName;
	private String m_szCommentContent;
	
	/**
	 * Result code handed back to the calling activity after a successful post.
	 */
	private static final int RESULT_NUMBER = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_news_comment);
		
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack   = (Button)findViewById(R.id.button_back);
		m_btnSend   = (Button)findViewById(R.id.button_send);
		m_textComment = (EditText)findViewById(R.id.text_comment);
		
		m_textTitle.setText("评论");
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// This registration is paired with the removal in onDestroy; without that removal the
		// dispatcher would keep calling a finished activity.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);;
		
		m_textComment.setFocusable(true);
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard when it is hidden, so the editor opens ready for
		// typing.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		
	    Intent           intent = getIntent();
	    m_webNewsID     = intent.getLongExtra("web_newsid", 0);
	    m_szCommentUserName = intent.getStringExtra("comment_username");
	    m_szCommentContent  = intent.getStringExtra("comment_content");
		
	    // With no quoted author, the field stays empty and shows a civility hint. Otherwise the
	    // text starts as a quote, for example "// @amy: nice".
	    if(m_szCommentUserName == null || m_szCommentUserName.equals(""))
	    {
	    	m_textComment.setHint("请文明发言，遵守互联网七条公约");
	    }
	    else
	    {
	    	m_textComment.setText("// @" + m_szCommentUserName + ": " + m_szCommentContent);
	    }
	    
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
			
		});
		
		m_btnSend.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The text is trimmed, so input made only of whitespace counts as empty and shows
				// the warning toast. This local shadows the field that holds the quoted content.
				String m_szCommentContent = m_textComment.getText().toString().trim();
				if(m_szCommentContent != null && !m_szCommentContent.equals(""))
				{
					MyApplication application = (MyApplication) NewsCommentActivity.this.getApplication();
				    // The author name and nickname come from the local user record of the IM
				    // layer.
				    ImsUserInfo m_userInfo = application.m_IMCImpl.GetLocalUserInfo();
				    AddNewsComment(m_webNewsID, m_userInfo.m_szUserName, m_userInfo.m_szNickName, m_szCommentContent);
				}
				else
				{
					Toast m_toast = Toast.makeText(NewsCommentActivity.this, "评论内容不能为空", Toast.LENGTH_LONG);
				    m_toast.show();
				}
			}
			
		});
	}
	
	private void AddNewsComment(long ulWebNewsID, String szUserName, String szNickName, String szComment)
	{
		final String szSSID = m_application.m_szSessionId;
		
		JsonArrayRequest JsonRequest = m_application.m_responseSuccess.AddNewsComment(szSSID, ulWebNewsID, szUserName, szNickName, szComment);
		
		// The tag lets onDestroy cancel this request if the screen closes before a reply arrives.
		JsonRequest.setTag("addnewscomment");
		m_queue.add(JsonRequest);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		m_queue.cancelAll("addnewscomment");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	 //键盘事件    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event)    
    {    
        switch(keyCode)   
        {    
        	//返回键 
	        case KeyEvent.KEYCODE_BACK:    
	        	// The back key closes with the same slide animation as the back button and
	        	// consumes the event.
	        	finish();
	        	overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	        	return true;    

	        default:
	        	return super.onKeyDown(keyCode, event); 
        }
    } 
    
    ///////////////////////////////////////////////////////////////  
	// 回调函数 
	///////////////////////////////////////////////////////////////  
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		// Only a "ret" of "ok" closes the screen. Any other reply is ignored, so the typed text
		// stays in place for another try.
		if(InCmdPacket.GetAttrib("ret").equals("ok"))
		{
			Toast.makeText(NewsCommentActivity.this, "评论发表成功", Toast.LENGTH_SHORT).show();
			setResult(RESULT_NUMBER);
			finish();
		}
	}

	public void OnHttpRequestSuccess(JSONArray response) 
	{
		// Each array element is a serialized command packet string. An element that fails to parse
		// or dispatch is skipped, and the rest are still processed.
		for (int i=0; i<response.length(); i++)
		{
	        try 
	        {
	        	final String cmd = response.getString(i);
	        	
	        	//解析返回数据包
		        CmdPacket InCmdPacket = new CmdPacket();  
		        InCmdPacket.SetString(cmd);
		            	
		        OnC2SReceivedPacket(InCmdPacket);
	        } 
	        catch (Exception e) 
	        {
	        	// 忽略无法解析的数据包
	        }      
	    }
	}

	public void OnHttpRequestError(String szErrorMsg)
	{
		try 
		{
			// The error message is parsed as JSON, and a "ret" of "ok" still counts as success. A
			// message that is not JSON only prints a stack trace.
			JSONObject jsonResult = new JSONObject(szErrorMsg);
			String result = jsonResult.getString("ret");
			if(result != null && result.equals("ok") )
			{
				Toast.makeText(NewsCommentActivity.this, "评论发表成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_NUMBER);
				finish();
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}
