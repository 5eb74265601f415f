/*
 * Feedback form: the feedback text is required and the email is optional. Submitting passes both
 * to m_IMCImpl.SendFeedback with the fixed source label "手机客户端". It then shows a thank-you dialog
 * that cannot be cancelled, and its confirm button closes the screen. The back button and back key
 * close the screen without sending anything.
 */
package cn.valvolia.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;

public class FeedbackActivity extends BaseActivity {

	private Button				m_btnBack;
	private Button				m_btnSubmit;			// 提交按钮
	private EditText			m_editFeedback;			// 反馈意见
	private EditText 			m_editEmail;			// 邮箱地址
	private TextView			m_textHeaderTitle;		// 标题
	
	protected void onCreate(Bundle savedInstanceState) {
     	super.onCreate(savedInstanceState);
     	setContentView(R.layout.activity_feedback);
    	
    	m_btnBack = (Button)findViewById(R.id.button_back);
    	m_btnSubmit = (Button)findViewById(R.id.btn_submit);   	
    	m_editFeedback = (EditText)findViewById(R.id.edit_feedback);  
    	m_editEmail = (EditText)findViewById(R.id.edit_email); 
    	m_textHeaderTitle = (TextView)findViewById(R.id.edit_text); 
    	
    	m_textHeaderTitle.setText("意见反馈");
    	
       	m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) 
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
       	
       	m_btnSubmit.setOnClickListener(new View.OnClickListener()
       	{
			@Override
			public void onClick(View arg0) 
			{
				String szFeedback = m_editFeedback.getText().toString();
				String szEmail = m_editEmail.getText().toString();		
				
				// Only an empty feedback field is refused; whitespace-only text passes, and an
				// empty email is sent as it is.
				if(szFeedback.equals(""))
				{
					Toast toast = Toast.makeText(FeedbackActivity.this, "请填写您的反馈意见", Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					MyApplication app = (MyApplication)getApplication();
					
					// No result is checked; the thank-you dialog appears as soon as this call
					// returns.
					app.m_IMCImpl.SendFeedback(szFeedback, szEmail, "手机客户端");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
					builder.setMessage("您的反馈意见已提交\n谢谢！");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1) 
						{
							finish();
							overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
						}
					});	
					
					// Not cancelable, so leaving the dialog always goes through confirm, which
					// finishes the activity.
					builder.setCancelable(false);
					AlertDialog dialog = builder.create();							
					dialog.show();
				}
			}		
       	});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}	
		return super.onKeyDown(keyCode, event);
    }	
}
