/*
 * Collects an address, a time and a text for a service-contract log entry and submits them through
 * ChuangMgr.InsertServiceRecord. The contract and enterprise ids arrive as the "sctid" and "ebid"
 * intent extras. The submitter is the logged-in user's login name, taken from the application's
 * user info. The time field is filled only through the picker dialog built in getTime, which keeps
 * its WheelMain in a field so the dialog's confirm button can read it. When the server replies
 * "true", the screen returns result code 100 and closes.
 */
package cn.valvolia.chuang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.timeutils.ScreenInfo;
import cn.valvolia.timeutils.WheelMain;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ServiceLogViewActivity extends BaseActivity {
	private Button m_btnBack;
	private Button m_btnSubmit;
	private TextView m_textTitle;
	private TextView m_textTime;
	private EditText m_editAddress;
	private EditText m_editContent;
	private WheelMain wheelMain;

	private String m_strSCTID;
	private String m_strEBID;
	private MyApplication m_app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_service_log);

		m_editAddress = (EditText) findViewById(R.id.text_address);
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_textTime = (TextView) findViewById(R.id.text_time);
		m_editContent = (EditText) findViewById(R.id.text_context);
		m_btnSubmit = (Button) findViewById(R.id.button_send);
		m_btnBack = (Button) findViewById(R.id.button_back);

		m_textTitle.setText("服务合同日志");

		m_strSCTID = getIntent().getStringExtra("sctid");
		m_strEBID = getIntent().getStringExtra("ebid");
		m_app = (MyApplication) getApplication();

		m_textTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getTime(m_textTime);
			}
		});

		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		m_btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String szContent = m_editContent.getText().toString();
				String szTime = m_textTime.getText().toString();
				String szAddress = m_editAddress.getText().toString();
				
				// Checks address, then time, then content, and reports only the first empty field,
				// so each tap shows at most one toast.
				if (szAddress.equals("")) {
					Toast.makeText(ServiceLogViewActivity.this,
							"地址不能为空", Toast.LENGTH_SHORT)
							.show();
				}else if (szTime.equals("")){
					Toast.makeText(ServiceLogViewActivity.this,
							"请选择时间,时间不能为空", Toast.LENGTH_SHORT)
							.show();
				}else if (szContent.equals("")) {
					Toast.makeText(ServiceLogViewActivity.this,
							"内容不能为空", Toast.LENGTH_SHORT)
							.show();
				}else {
					// Runs on the main thread once all three fields are non-empty. The server's
					// reply is a string, not a boolean.
					String result = ChuangMgr.InsertServiceRecord(m_app.m_IMCImpl.GetCTPUserInfo().m_strLoginName, m_strSCTID, szTime,
							szAddress,szContent, m_strEBID);

					// "false" and the empty string both count as failure. Any reply other than
					// these or "true" shows nothing and keeps the screen open.
					if (result.equals("false") || result.equals("")) {
						Toast.makeText(
								ServiceLogViewActivity.this, "添加失败",
								Toast.LENGTH_SHORT).show();
					} else if (result.equals("true")) {
						Toast.makeText(
								ServiceLogViewActivity.this, "添加成功",
								Toast.LENGTH_SHORT).show();

						setResult(100); // 通知调用方已添加成功
						finish();
						overridePendingTransition(R.anim.in_from_left,
								R.anim.out_to_right);
					}
				}

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows a date-time wheel in a dialog, seeded from the field's current text, and writes the
	 * chosen value back into that same field on confirm.
	 */
	private void getTime(final TextView timeewTextView) {
		View timepickerview = LayoutInflater.from(this).inflate(
				R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(this);
		// A new wheel is made on each call, so the confirm handler always reads the wheel of the
		// dialog just shown.
		wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();

		try {

			Calendar calendar = Calendar.getInstance();
			Date date = null;
			String oldTime = timeewTextView.getText().toString();
			// An existing value is parsed with this minute-precision pattern. If it does not
			// match, parse throws, the catch prints the trace, and initDateTimePicker is skipped.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// An empty field means no time has been picked yet, so the wheel starts at the current
			// time.
			if (oldTime.equals("")) {
				date = new Date();
			} else {
				date = sdf.parse(oldTime);
			}

			calendar.setTime(date);

			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so January reaches the picker as 0.
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			wheelMain.initDateTimePicker(year, month, day, hour, minute);
		} catch (Exception e) {
			e.printStackTrace();
		}

		new AlertDialog.Builder(this).setTitle("选择时间").setView(timepickerview)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Replaces the field text with the wheel's current selection; the cancel
						// button leaves the field untouched.
						timeewTextView.setText(wheelMain.getTime());

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}
}
