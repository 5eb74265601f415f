/*
 * Shows a paged list of service-contract records for the contract id passed in the "sctid" extra,
 * eight rows per page. onCreate starts a GetServiceTask that loads the first page off the UI
 * thread and hands it to the adapter. Later, the list's pull-to-refresh and load-more callbacks
 * fetch pages directly after a 500 ms delay. All of these paths share m_data and the m_nStartRow
 * offset. Tapping a row opens ServiceRecordViewActivity with that record's "srid", and a result
 * code of 100 clears the list and reloads it from row 0.
 */
package cn.valvolia.chuang;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsServiceRecord;
import cn.valvolia.view.MorePopWindow;
import cn.valvolia.view.ReFlashListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceRecordActivity extends BaseActivity implements
		ReFlashListView.IReflashListener {
	private Button m_btnBack;
	private TextView m_textEmpty;
	private TextView m_textTitle;
	private TextView m_textRight;
	private LinearLayout m_layoutEmpty;
	private ReFlashListView m_listView;
	private List<ImsServiceRecord> m_data;
	private ServiceRecordAdapter m_adapter;
	private String m_szTime, m_strSCTID, m_strEBID;
	/**
	 * Offset of the next page to request; it grows by m_nRowCount after each non-null fetch, so it
	 * is 8 after the first page and 16 after one load-more, and it returns to 0 on refresh or
	 * reload.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 8;
	/**
	 * Latest first-page task; FetchContactList checks its status so it does not fetch while this
	 * task is still running.
	 */
	private GetServiceTask m_task;
	private String m_strMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_list);

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_listView = (ReFlashListView) findViewById(R.id.list_chuang);
		m_textEmpty = (TextView) findViewById(R.id.text_empty);
		m_textRight = (TextView) findViewById(R.id.text_right);
		m_layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);

		m_textTitle.setText("服务合同记录");
		m_textEmpty.setText("暂时还没有合同记录");

		m_strSCTID = getIntent().getStringExtra("sctid");
		m_strEBID = getIntent().getStringExtra("EBID");
		MyApplication myApp = (MyApplication) getApplication();
		m_strMobile = myApp.m_IMCImpl.GetCTPUserInfo().m_strLoginName;

		// Each refresh reuses this pattern to build the timestamp label that the list shows.
		SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		m_szTime = formatter.format(curDate);

		m_data = new ArrayList<ImsServiceRecord>();
		m_listView.ReflashTime(m_szTime);
		m_listView.SetInterface(this);

		m_adapter = new ServiceRecordAdapter(this, m_data);
		m_listView.setAdapter(m_adapter);
		m_listView.setEmptyView(m_layoutEmpty);

		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ServiceRecordActivity.this,
						ServiceRecordViewActivity.class);
				// The index is shifted down by one, so list position 1 reads m_data.get(0).
				intent.putExtra("srid", m_data.get(position - 1).m_strSRID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

		});

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		m_textRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MorePopWindow mPop = new MorePopWindow(
						ServiceRecordActivity.this, m_strMobile, m_strSCTID,
						m_strEBID);
				mPop.showPopupWindow(m_textRight);
			}
		});
		(m_task = new GetServiceTask()).execute(m_strSCTID);
		// Runs ChuangMgr.IsShowServiceRecord on the calling thread, right after the first-page
		// task has been queued.
		IsShowLog();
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

	public void onReflash() {
		// The Handler binds to the looper of the thread that calls onReflash, so the runnable runs
		// there after 500 ms.
		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {

			public void run() {
				// Reloads from row 0 before the new time is stamped and the refresh indicator is
				// cleared.
				RefreshContactList();
				// 获取当前时间
				SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				m_szTime = formatter.format(curDate);

				m_listView.ReflashComplete();
				m_listView.ReflashTime(m_szTime);
			}

		}, 500);
	}

	public void onLoadMore() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				FetchContactList();
				// SetList is needed because FetchContactList may have replaced m_data with a new
				// list object when it was empty.
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
				m_listView.LoadMoreComplete();
			}

		}, 500);
	}

	/**
	 * Clearing first makes FetchContactList take its replace branch, so m_data becomes the
	 * returned list and must be handed to the adapter again; if the first-page task is still
	 * running, the fetch is skipped and the list stays empty until that task posts.
	 */
	private void RefreshContactList() {
		m_data.clear();
		m_nStartRow = 0;
		FetchContactList();
		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Appends one page when m_data already holds rows; otherwise the returned list itself becomes
	 * m_data. A null result leaves the data and offset unchanged. While a GetServiceTask still
	 * loads the first page, nothing is fetched: that task sets the list and the offset.
	 */
	private void FetchContactList() {
		if (m_task != null && m_task.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		List<ImsServiceRecord> records = ChuangMgr.GetServiceRecordById(
				m_strSCTID, m_nStartRow, m_nRowCount);
		if (records != null) {
			if (m_data != null && m_data.size() > 0) {
				m_data.addAll(records);
			} else {
				m_data = records;
			}
			// The offset advances by a full page whatever the returned size, so 3 returned rows
			// still move it from 8 to 16.
			m_nStartRow += m_nRowCount;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 100 triggers a reload; the clear empties the adapter's current list at
		// once, and the reset means the new task requests row 0.
		if (resultCode == 100) {
			m_data.clear();
			m_nStartRow = 0;
			(m_task = new GetServiceTask()).execute(m_strSCTID);
			IsShowLog();
		}
	}

	/**
	 * Shows the header's right-hand action only when ChuangMgr reports that the contract's service
	 * record may be shown; otherwise it is removed from layout.
	 */
	private void IsShowLog() {
		boolean isShow = ChuangMgr.IsShowServiceRecord(m_strSCTID);
		if (!isShow) {
			m_textRight.setVisibility(View.GONE);
		} else {
			m_textRight.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the first page in the background and then replaces the list rather than appending to
	 * it; doInBackground reads m_nStartRow, which its callers set to 0 beforehand.
	 */
	private class GetServiceTask extends
			AsyncTask<String, Void, List<ImsServiceRecord>> {

		@Override
		protected List<ImsServiceRecord> doInBackground(String... params) {
			List<ImsServiceRecord> record = ChuangMgr.GetServiceRecordById(
					params[0], m_nStartRow, m_nRowCount);
			return record;
		}

		@Override
		protected void onPostExecute(List<ImsServiceRecord> result) {
			super.onPostExecute(result);
			if (result != null) {
				m_nStartRow += m_nRowCount;
				m_data = result;
				m_adapter.SetList(result);
				m_adapter.notifyDataSetChanged();
			}
		}

	}

}
