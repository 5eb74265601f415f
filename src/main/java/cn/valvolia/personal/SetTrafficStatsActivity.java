/*
 * Traffic statistics screen showing all-time and today's byte counts, each split into received and
 * sent and also summed. Each of the four counters is read once from CMTool in onCreate and
 * formatted, so the figures do not refresh while the screen stays open.
 */
package cn.valvolia.personal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;

public class SetTrafficStatsActivity extends BaseActivity{
	private TextView m_textAll;
	private TextView m_textToday;
	private TextView m_textAllTx;
	private TextView m_textTodayTx;
	private TextView m_textAllRx;
	private TextView m_textTodayRx;
	private TextView m_textHeaderTitle;
	private Button m_btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_traffic_stats);
		m_textAll = (TextView) findViewById(R.id.text_all);
		m_textToday = (TextView) findViewById(R.id.text_today);
		m_textAllTx = (TextView) findViewById(R.id.text_all_tx);
		m_textTodayTx = (TextView) findViewById(R.id.text_today_tx);
		m_textAllRx = (TextView) findViewById(R.id.text_all_rx);
		m_textTodayRx = (TextView) findViewById(R.id.text_today_rx);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		// Received and sent counts are read separately so that each one can be shown alone and
		// added into a total.
		long ullAllRx = CMTool.GetAllTrafficRxBytes(this);
		long ullAllTx = CMTool.GetAllTrafficTxBytes(this);
		long ullTodayRx = CMTool.GetTodayTrafficRxBytes(this);
		long ullTodayTx = CMTool.GetTodayTrafficTxBytes(this);

		// The total is the raw sum before formatting. For example, 1000 bytes received plus 500
		// sent is formatted from 1500, not built from two formatted strings.
		m_textAll.setText(CMTool.GetFormatTraffic(ullAllRx + ullAllTx));
		m_textAllRx.setText(CMTool.GetFormatTraffic(ullAllRx));
		m_textAllTx.setText(CMTool.GetFormatTraffic(ullAllTx));
		m_textToday.setText(CMTool.GetFormatTraffic(ullTodayRx + ullTodayTx));
		m_textTodayRx.setText(CMTool.GetFormatTraffic(ullTodayRx));
		m_textTodayTx.setText(CMTool.GetFormatTraffic(ullTodayTx));
		m_textHeaderTitle.setText("流量统计");

		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bequ;
		// The back key is consumed here by returning true, so super is not called for it. Other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bequ = true;
		} else {
			bequ = super.onKeyDown(keyCode, event);
		}
		return bequ;
	}
}
