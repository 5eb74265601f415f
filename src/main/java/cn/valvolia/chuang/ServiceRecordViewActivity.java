/*
 * Shows the log of one service record whose id comes from the "srid" extra. GetServiceLogTask
 * fetches the record as a JSON string off the UI thread and parses six fields on the UI thread.
 * Empty or "null" values become "无", and the two times are formatted with CMTool. A parse failure
 * shows a toast.
 */
package cn.valvolia.chuang;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;

import org.json.JSONObject;

public class ServiceRecordViewActivity extends BaseActivity {
	private TextView m_textTilte, m_textServiceTime, m_textAddress,
			m_textContent, m_textFeedback, m_textFeedbackTime,
			m_textFeedbackContent;
	private Button m_btnBack;
	private String m_strSRID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_log_view);

		m_textTilte = (TextView) findViewById(R.id.edit_text);
		m_textServiceTime = (TextView) findViewById(R.id.text_service_time);
		m_textAddress = (TextView) findViewById(R.id.text_address);
		m_textContent = (TextView) findViewById(R.id.text_content);
		m_textFeedback = (TextView) findViewById(R.id.text_feedback);
		m_textFeedbackTime = (TextView) findViewById(R.id.text_feedback_time);
		m_textFeedbackContent = (TextView) findViewById(R.id.text_feedback_content);
		m_btnBack = (Button) findViewById(R.id.button_back);

		m_textTilte.setText("服务记录日志");
		m_strSRID = getIntent().getStringExtra("srid");

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		new GetServiceLogTask().execute(m_strSRID);
	}

	/**
	 * Back finishes with the reverse slide animation, and the key is still passed to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	private class GetServiceLogTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = ChuangMgr.GetServiceRecord(params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty response leaves every view untouched and shows no message.
			if (result != null && !result.equals("")) {
				try {
					JSONObject rootObj = new JSONObject(result);
					// getString throws when a key is missing, which jumps to the catch before any
					// view is written, so the screen is filled either fully or not at all.
					String strServiceTime = rootObj.getString("ServiceTime");
					String strAddress = rootObj.getString("SLocation");
					String strContent = rootObj.getString("SContent");
					String strFeedback = rootObj.getString("FeedBackMan");
					String strFeedbackTime = rootObj.getString("FeedBackTime");
					String strFeedbackContent = rootObj.getString("FeedBack");

					// A JSON null comes back from getString as the text "null", so {"ServiceTime":
					// null} shows "无"; only non-empty times go through CMTool.GetFormatedDateTime.
					if (strServiceTime != null) {
						if (!strServiceTime.equals("null")
								&& !strServiceTime.equals("")) {
							strServiceTime = CMTool
									.GetFormatedDateTime(strServiceTime);
						} else {
							strServiceTime = "无";
						}
					}
					if (strAddress != null
							&& (strAddress.equals("null") || strAddress
									.equals(""))) {
						strAddress = "无";
					}
					if (strContent != null
							&& (strContent.equals("null") || strContent
									.equals(""))) {
						strContent = "无";
					}
					if (strFeedback != null
							&& (strFeedback.equals("null") || strFeedback
									.equals(""))) {
						strFeedback = "无";
					}
					if (strFeedbackTime != null) {
						if (!strFeedbackTime.equals("null")
								&& !strFeedbackTime.equals("")) {
							strFeedbackTime = CMTool
									.GetFormatedDateTime(strFeedbackTime);
						} else {
							strFeedbackTime = "无";
						}
					}
					if (strFeedbackContent != null
							&& (strFeedbackContent.equals("null") || strFeedbackContent
									.equals(""))) {
						strFeedbackContent = "无";
					}
					// Views are written only after all six values have been read and normalized.
					m_textAddress.setText(strAddress);
					m_textServiceTime.setText(strServiceTime);
					m_textContent.setText(strContent);
					m_textFeedback.setText(strFeedback);
					m_textFeedbackTime.setText(strFeedbackTime);
					m_textFeedbackContent.setText(strFeedbackContent);
				} catch (Exception e) {
					// This catches any exception, including one from date formatting, and reports
					// it with the toast.
					e.printStackTrace();
					Toast.makeText(ServiceRecordViewActivity.this, "获取日志信息失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

}
