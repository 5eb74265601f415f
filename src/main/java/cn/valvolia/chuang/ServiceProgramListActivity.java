/*
 * Lists the service programs of one organisation, identified by the "servicepid" extra, in pages
 * of 8 with pull-to-refresh and load-more. Unlike ServiceListActivity, it fetches the first page
 * synchronously in onCreate, before the adapter is created. Refresh and load-more share m_data and
 * the m_nStartRow offset with that first load. They run their fetches on the main thread after a
 * 500 ms delay and then hand m_data back to ServiceProgamAdapter.
 */
package cn.valvolia.chuang;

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
import cn.valvolia.data.ImsServiceProgramInfo;
import cn.valvolia.view.ReFlashListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServiceProgramListActivity extends BaseActivity implements ReFlashListView.IReflashListener {

	private Button m_btnBack;
	private TextView m_textTitle;
	private ReFlashListView m_listChuang;
	private TextView m_textEmpty;
	private LinearLayout m_layoutEmpty;

	private ServiceProgamAdapter m_adapter;
	private List<ImsServiceProgramInfo> m_data;

	private int m_nStartRow = 0;
	private int m_nRowCount = 8;
	private String m_szTime;
	/**
	 * Organisation id from the intent; every page request is filtered by it.
	 */
	private String m_szServiceID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuang_list);

		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);

		m_textTitle.setText("服务项目");

		m_listChuang = (ReFlashListView) findViewById(R.id.list_chuang);
		m_textEmpty = (TextView) findViewById(R.id.text_empty);
		m_layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);

		SimpleDateFormat sdf = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		m_szTime = sdf.format(curDate);

		m_listChuang.ReflashTime(m_szTime);
		m_listChuang.SetInterface(this);

		m_szServiceID = getIntent().getStringExtra("servicepid");
		// A failed call returns null. The list is then replaced with an empty one, so the adapter
		// always receives a non-null list.
		m_data = ChuangMgr.GetSCServiceInfoBySCID(m_szServiceID, m_nStartRow, m_nRowCount);
		// The offset moves past the first page here even if the call returned null, so the next
		// load-more asks for rows from 8 onward.
		m_nStartRow += m_nRowCount;
		if (m_data == null) {
			m_data = new ArrayList<ImsServiceProgramInfo>();
		}
		m_adapter = new ServiceProgamAdapter(this, m_data);
		m_listChuang.setAdapter(m_adapter);
		m_listChuang.setEmptyView(m_layoutEmpty);
		m_textEmpty.setText("暂时没有服务项目");
		m_listChuang.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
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
		// The Handler is bound to the main thread's looper, so the fetch and the view updates both
		// run there, half a second after the pull.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				RefreshServiceList();

				SimpleDateFormat sdf = new SimpleDateFormat(
						"更新于 yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				m_szTime = sdf.format(curDate);

				// Ends the refresh animation only once the new rows are in the adapter, then
				// stamps the header with the refresh time.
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
				// Appends the next page, or takes it as the whole list when m_data is empty, then
				// gives whatever m_data now refers to back to the adapter.
				FetchServiceList();

				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();

				m_listChuang.LoadMoreComplete();
			}
		}, 500);
	}

	/**
	 * Clearing in place and rewinding the offset to 0 makes the next fetch return the first page,
	 * which then becomes m_data.
	 */
	private void RefreshServiceList() {
		m_data.clear();
		m_nStartRow = 0;

		FetchServiceList();

		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}

	private void FetchServiceList() {
		List<ImsServiceProgramInfo> FetchData = ChuangMgr.GetSCServiceInfoBySCID(m_szServiceID, m_nStartRow, m_nRowCount);
		if (FetchData != null) {
			// A non-empty list grows by the page; an empty one is swapped for the fetched list
			// itself.
			if (m_data != null && m_data.size() > 0) {
				m_data.addAll(FetchData);
			} else {
				m_data = FetchData;
			}
			// The offset advances only after a non-null page, so a failed load-more retries the
			// same offset.
			m_nStartRow += m_nRowCount;
		}
	}

}
