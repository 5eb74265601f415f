/*
 * Shows a paged, pull-to-refresh list of service organisations and opens the program list for the
 * one tapped. The first page of 8 rows is loaded off the main thread by GetServiceListTask. Later
 * pages and refreshes come from onLoadMore and onReflash, which run FetchServiceList on the main
 * thread after a 500 ms delay. All three paths share m_data and the m_nStartRow offset: each
 * non-null fetch advances the offset by m_nRowCount, and each path hands the list to
 * ServiceAdapter before notifying it.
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
import cn.valvolia.data.ImsServiceInfo;
import cn.valvolia.view.ReFlashListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceListActivity extends BaseActivity implements
		ReFlashListView.IReflashListener {

	private Button m_btnBack;
	private TextView m_textTitle;
	private ReFlashListView m_listChuang;
	private TextView m_textEmpty;
	private LinearLayout m_layoutEmpty;

	private ServiceAdapter m_adapter;
	/**
	 * Backing list shared with the adapter. A fetch may replace it rather than fill it, so every
	 * path that changes it calls SetList again.
	 */
	private List<ImsServiceInfo> m_data;

	/**
	 * Offset of the next page to request. It starts at 0 and grows by m_nRowCount after each
	 * non-null fetch: 0, 8, 16 and so on.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 8;
	private String m_szTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuang_list);

		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);

		m_textTitle.setText("服务机构");

		m_listChuang = (ReFlashListView) findViewById(R.id.list_chuang);
		m_textEmpty = (TextView) findViewById(R.id.text_empty);

		// The refresh header shows when the list was last loaded; the prefix text is a literal
		// inside the pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		m_szTime = sdf.format(curDate);

		m_listChuang.ReflashTime(m_szTime);
		m_listChuang.SetInterface(this);

		m_data = new ArrayList<ImsServiceInfo>();
		m_adapter = new ServiceAdapter(this, m_data);
		m_listChuang.setAdapter(m_adapter);
		// The list shows m_layoutEmpty whenever the adapter reports no rows.
		m_listChuang.setEmptyView(m_layoutEmpty);
		m_textEmpty.setText("暂时还没有服务机构");
		m_listChuang.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The clicked position is one higher than the data index, so position 1 maps to
				// m_data.get(0).
				ImsServiceInfo info = m_data.get(position - 1);
				Intent programIntent = new Intent(ServiceListActivity.this, ServiceProgramListActivity.class);
				// The organisation's m_szSCID is passed as the "servicepid" extra, which
				// ServiceProgramListActivity reads as its filter.
				programIntent.putExtra("servicepid", info.m_szSCID);
				startActivity(programIntent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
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

		// The first page loads asynchronously, so the list stays empty until onPostExecute runs.
		new GetServiceListTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReflash() {
		// A Handler created here is bound to the main thread's looper, so the delayed fetch and
		// the view updates both run on that thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				RefreshServiceList();

				SimpleDateFormat sdf = new SimpleDateFormat(
						"更新于 yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				m_szTime = sdf.format(curDate);

				// Completion is reported only after the new rows are in the adapter, then the
				// header is stamped with the new time.
				m_listChuang.ReflashComplete();
				m_listChuang.ReflashTime(m_szTime);
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FetchServiceList();

				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();

				m_listChuang.LoadMoreComplete();
			}
		}, 500);
	}

	/**
	 * Clears the rows and rewinds the offset to 0 so the next fetch returns the first page again.
	 * If that fetch returns null, the list stays empty.
	 */
	private void RefreshServiceList() {
		m_data.clear();
		m_nStartRow = 0;

		FetchServiceList();

		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}

	private void FetchServiceList() {
		List<ImsServiceInfo> FetchData = ChuangMgr.GetAllSCRealNameInfo(this,
				m_nStartRow, m_nRowCount);
		if (FetchData != null) {
			// An empty or cleared list is replaced by the fetched one instead of being appended
			// to; a non-empty list grows by the new page.
			if (m_data != null && m_data.size() > 0) {
				m_data.addAll(FetchData);
			} else {
				m_data = FetchData;
			}
			// The offset advances only on a non-null result, so a failed page is requested again
			// at the same offset next time.
			m_nStartRow += m_nRowCount;
		}
	}

	private class GetServiceListTask extends
			AsyncTask<String, Void, List<ImsServiceInfo>> {
		@Override
		protected List<ImsServiceInfo> doInBackground(
				String... params) {
			// Runs off the main thread and uses the current offset, which is 0 at creation.
			List<ImsServiceInfo> result = ChuangMgr.GetAllSCRealNameInfo(
					ServiceListActivity.this, m_nStartRow, m_nRowCount);

			return result;
		}

		@Override
		protected void onPostExecute(List<ImsServiceInfo> result) {
			super.onPostExecute(result);

			if (result != null) {
				// Uses the same bookkeeping as FetchServiceList: the page becomes m_data, and the
				// offset moves past it.
				m_nStartRow += m_nRowCount;
				m_data = result;
				m_adapter.SetList(result);
				m_adapter.notifyDataSetChanged();
			}
		}
	}
}
