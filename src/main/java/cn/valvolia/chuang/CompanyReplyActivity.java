/*
 * Collects a reply text and sends it with one of three ChuangMgr calls, chosen by the "type"
 * extra: "order", "product" or "service". Each call runs in an AsyncTask behind a progress dialog
 * and reports its outcome with a toast. Setting result 100 tells the list screen to reload. The
 * product path sets it and closes only on success, while the order and service paths do so either
 * way.
 */
package cn.valvolia.chuang;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import cn.valvolia.app.MyApplication;
import cn.valvolia.view.ShowProgressDialog;

public class CompanyReplyActivity extends BaseActivity
{
	private TextView	m_textTitle;
	private Button		m_btnBack;
	private Button		m_btnSend;
	private EditText	m_textComment;
	/**
	 * Id from the "companyid" extra; only the order path sends it.
	 */
	private String		m_szASID;
	private String		m_szCommentContent;
	private String		m_strType;
	/**
	 * Id from the "sctid" extra; for product replies the adapter puts the service record's SRID
	 * here.
	 */
	private String		m_strSCTID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_reply);

		m_textTitle = (TextView) this.findViewById(R.id.edit_text);
		m_btnBack = (Button) this.findViewById(R.id.button_back);
		m_btnSend = (Button) this.findViewById(R.id.button_send);
		m_textComment = (EditText) this.findViewById(R.id.text_comment);
		
		m_strType = this.getIntent().getStringExtra("type");
		m_strSCTID = this.getIntent().getStringExtra("sctid");

		m_textComment.setFocusable(true);
		InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the soft keyboard's visibility as the screen opens.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		// The "type" extra must be present, since equals is called on it. Order and product share
		// one title, and any other value keeps the layout's title.
		if (m_strType.equals("order"))
		{
			m_textTitle.setText("回复");
		}
		else if(m_strType.equals("product"))
		{
			m_textTitle.setText("回复");
		}
		else if(m_strType.equals("service"))
		{
			m_textTitle.setText("完成服务记录");
		}

		Intent intent = this.getIntent();
		m_szASID = intent.getStringExtra("companyid");
		// Any prefilled comment is overwritten with the typed text when Send is pressed.
		m_szCommentContent = intent.getStringExtra("comment_content");

		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		m_btnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimming makes whitespace-only input count as empty, so it is rejected with a
				// toast and nothing is sent.
				m_szCommentContent = m_textComment.getText().toString().trim();
				
				if (null == m_szCommentContent || m_szCommentContent.equals(""))
				{
					Toast toast = Toast.makeText(CompanyReplyActivity.this, "回复内容不能为空",
							Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					// A missing or unknown type sends nothing and leaves the screen open.
					if (null != m_strType)
					{
						if (m_strType.equals("order"))
						{
							OrderReply();
						}
						else if (m_strType.equals("product"))
						{
							ProductReply();
						}
						else if (m_strType.equals("service"))
						{
							ServiceReply();
						}
					}
				}
			}
		});
	}
	
	private void ServiceReply()
	{
		MyApplication application = (MyApplication) this.getApplication();
		// The service path sends the user ID, while the product and order paths send the login
		// name.
		String strUserID = application.m_IMCImpl.GetCTPUserInfo().m_strUserID;
		
		// The call runs off the main thread, so the dialog shows until it returns.
		ShowProgressDialog.show(this);
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return ChuangMgr.InsertFinishRecord(strUserID, m_strSCTID, m_szCommentContent);
			}

			@Override
			protected void onPostExecute(Boolean bSend)
			{
				ShowProgressDialog.cancleDialog();
		
				if (bSend)
				{
					Toast toast = Toast.makeText(CompanyReplyActivity.this, "成功完成合同记录",
							Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					Toast toast = Toast.makeText(CompanyReplyActivity.this, "完成合同记录失败",
							Toast.LENGTH_LONG);
					toast.show();
				}
		 
				// Sets the result and closes whether or not the insert succeeded, so the list
				// reloads in both cases.
				setResult(100);
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		}.execute();
	}

	/**
	 * Sends the login name, the record id from "sctid" and the text. Only a successful update sets
	 * result 100 and closes; on failure the screen stays open so the text can be resent.
	 */
	private void ProductReply()
	{
		MyApplication application = (MyApplication) this.getApplication();
		String strSctUser = application.m_IMCImpl.GetCTPUserInfo().m_strLoginName;
		
		ShowProgressDialog.show(this);
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return ChuangMgr.UpdateServiceRecord(strSctUser, m_strSCTID, m_szCommentContent);
			}

			@Override
			protected void onPostExecute(Boolean bSend)
			{
				ShowProgressDialog.cancleDialog();
		
				if (bSend)
				{
					Toast toast = Toast.makeText(CompanyReplyActivity.this, "回复成功",
							Toast.LENGTH_LONG);
					toast.show();
			
					setResult(100);
			
					finish();
					overridePendingTransition(R.anim.in_from_left,
							R.anim.out_to_right);
				}
				else
				{
					Toast toast = Toast.makeText(CompanyReplyActivity.this, "回复失败",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}.execute();
	}

	/**
	 * Sends the login name, the id from "companyid" and the text, then sets result 100 and closes
	 * whatever the outcome.
	 */
	private void OrderReply()
	{
		MyApplication application = (MyApplication) this.getApplication();
		String strSCTUser = application.m_IMCImpl.GetCTPUserInfo().m_strLoginName;
		
		ShowProgressDialog.show(this);
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return ChuangMgr.UpdateQYApplyServiceE(strSCTUser, m_szASID, m_szCommentContent);
			}

			@Override
			protected void onPostExecute(Boolean bSend)
			{
				ShowProgressDialog.cancleDialog();
		
				if (bSend)
				{
					Toast toast = Toast.makeText(CompanyReplyActivity.this, "回复成功",
							Toast.LENGTH_LONG);
					toast.show();
				}
				else
				{
					Toast toast = Toast.makeText(CompanyReplyActivity.this, "回复失败",
							Toast.LENGTH_LONG);
					toast.show();
				}
		
				setResult(100);
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		}.execute();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			// Returning true consumes the back key, so the superclass handler does not act after
			// finish.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
