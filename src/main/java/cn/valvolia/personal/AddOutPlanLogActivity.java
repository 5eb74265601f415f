/*
 * Lets the user submit an out-of-office work log made of time spent and a work description. The
 * save click checks both fields, shows a spinner that cannot be cancelled, and calls
 * PlanMgr.AddOutPlanLog on a worker thread. The worker sends its boolean result back through
 * handler as message 1. The handler closes the spinner and then either shows a confirmation dialog
 * that closes the screen or shows an error toast. A TextWatcher on the description keeps a
 * remaining-character counter, counted against 800, up to date.
 */
package cn.valvolia.personal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.PlanMgr;

// 外勤日志发表
public class AddOutPlanLogActivity extends BaseActivity {

	private Button 						m_btnBack;
	private EditText 					m_editTodayLoad;		// 当日投入时间
	private EditText 					m_editSummary;			// 工作描述
	private TextView 					m_textPlanWord;			// 剩余字数
	private Button 						m_btnSave;				// 保存按钮
	/**
	 * Non-null only while a submission is running; the save handler starts work only when this is
	 * null, so taps during a submission start no second thread, and handleMessage resets it to
	 * null.
	 */
	private ProgressDialog				m_progressDialog;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_out_plan_log);

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_editTodayLoad = (EditText) findViewById(R.id.edit_todayload);
		m_editSummary = (EditText) findViewById(R.id.edit_summary);
		m_btnSave = (Button) findViewById(R.id.btn_save);
		m_textPlanWord = (TextView) findViewById(R.id.text_word);
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) 
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The time field is checked first, so when both fields are empty only the time
				// prompt appears.
				if(m_editTodayLoad.getText().length() == 0)
				{
					Toast toast = Toast.makeText(AddOutPlanLogActivity.this, "请输入当日投入时间", Toast.LENGTH_SHORT);
					toast.show();
				}
				else if(m_editSummary.getText().length() == 0)
				{
					Toast toast = Toast.makeText(AddOutPlanLogActivity.this, "请输入工作描述", Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					if(m_progressDialog == null)
					{
						m_progressDialog = new ProgressDialog(AddOutPlanLogActivity.this);
						m_progressDialog.setMessage("正在提交日志，请等待...");
						m_progressDialog.setCancelable(false);
						m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						m_progressDialog.show();	
						
						new Thread(new Runnable(){

							@Override
							public void run() 
							{
								// Runs on the worker thread so the UI thread is not blocked while
								// PlanMgr works; the result goes back to the UI thread as message
								// data rather than touching views here.
								boolean b = PlanMgr.AddOutPlanLog(m_editSummary.getText().toString(), m_editTodayLoad.getText().toString(), AddOutPlanLogActivity.this);
								
								Message message = Message.obtain();
								Bundle bundle = new Bundle();
								bundle.putBoolean("b", b);
								message.setData(bundle);
								// Code 1 is the only case handleMessage handles; the boolean
								// travels in the bundle under key "b".
								message.what = 1;
								handler.sendMessage(message);
							}
						}).start();
					}
				}
			}
		});
							
		// 输入字数提示
		m_editSummary.addTextChangedListener(new TextWatcher(){
			// Caret position saved before the counter update so it can be put back afterwards.
			private int editStart;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) 
			{
			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				editStart = m_editSummary.getSelectionStart();			  
	            // The listener is removed while the views and selection are changed and added back
	            // at the end, so that changes made here do not call this callback again.
	            m_editSummary.removeTextChangedListener(this);
	            // Reaching 800 only shows a toast; the text is not cut, so beyond 800 the counter
	            // goes negative, e.g. 805 characters show "-5个字".
	            if(s.toString().length() >= 800)
	            {
					Toast toast = Toast.makeText(AddOutPlanLogActivity.this, "计划内容已达到最大字数800", Toast.LENGTH_SHORT);
					toast.show();			         
	            }
	            
	            // Remaining count is 800 minus current length, e.g. 120 characters give "680个字".
	            m_textPlanWord.setText(String.format("%s%s", 800 - s.toString().length(), "个字"));	            
	            m_editSummary.setSelection(editStart);
	            m_editSummary.addTextChangedListener(this);					
			}		
		});	
		
		// Phone input type brings up a numeric-style keyboard for the time value.
		m_editTodayLoad.setInputType(InputType.TYPE_CLASS_PHONE);
	}
	
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	/**
	 * Created while the activity is being constructed on the UI thread, so handleMessage runs
	 * there and may touch views.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 1:
				{
					boolean b = msg.getData().getBoolean("b");
				
					// Dismissing and clearing the dialog lets the save button start a new
					// submission, which matters after a failure.
					if(m_progressDialog != null)
					{
						m_progressDialog.dismiss();
						m_progressDialog = null;
					}	
					
					// On success the dialog cannot be cancelled, so the screen closes only through
					// its confirm button, using the forward-style animation rather than the back
					// one.
					if(b)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(AddOutPlanLogActivity.this);
						builder.setMessage("日志已保存");
						builder.setTitle("提示");
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener(){						
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						});	
						
						builder.setCancelable(false);	
						AlertDialog dialog = builder.create();							
						dialog.show();	
					}
					else
					{
						Toast toast = Toast.makeText(AddOutPlanLogActivity.this, "日志保存时发生错误", Toast.LENGTH_SHORT);
						toast.show();		
					}
				}
				break;
			}
		}
	};
}
