/*
 * Shows the current user's entries in a pull-to-refresh list that loads eight rows per page.
 * onCreate sets up the list with an empty-state view and starts GetChuangTask to load the first
 * page off the main thread. After that, onReflash and onLoadMore come back through the
 * IReflashListener callbacks. m_data, m_nStartRow and m_nRowCount are shared by all loading paths:
 * each non-null result advances m_nStartRow by m_nRowCount, a refresh clears the list and resets
 * the offset to 0, and load-more appends. Because a fetch can replace the m_data reference, every
 * path hands the list to the adapter again before notifying it.
 */
package cn.valvolia.chuang;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsChuangInfo;
import cn.valvolia.view.ReFlashListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 创通券列表
 */
public class ChuangListActivity extends BaseActivity implements ReFlashListView.IReflashListener{
	private LinearLayout m_layoutEmpty;
	private ReFlashListView m_listChuang;
	private TextView m_textEmpty;
	private TextView m_textTitle;
	private Button m_btnBack;
	private List<ImsChuangInfo> m_data;
	private ChuangAdapter m_adapter;
	private MyApplication m_application;
	/**
	 * Last-update label that is passed to the list through ReflashTime.
	 */
	private String m_szTime;
	/**
	 * Row offset of the next page to request. It starts at 0 and grows by m_nRowCount after each
	 * non-null result, giving 0, 8, 16 and so on.
	 */
	private int m_nStartRow = 0;
	/**
	 * Page size sent with each request.
	 */
	private int m_nRowCount = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuang_list);
		
		m_textTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);
		m_textTitle.setText("可用创通票");
		m_listChuang = (ReFlashListView)findViewById(R.id.list_chuang);
		m_textEmpty = (TextView)findViewById(R.id.text_empty);
		SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		m_szTime = formatter.format(curDate);
		m_listChuang.ReflashTime(m_szTime);
		m_listChuang.SetInterface(this);
		m_application = (MyApplication)getApplication();
		// The login name is the key the server query uses; here it is read once and handed to the
		// first-page task.
		final String m_strMobile = m_application.m_IMCImpl.GetCTPUserInfo().m_strLoginName;
		// Gives the adapter an empty list so the empty view is displayed until the first page
		// arrives.
		if (m_data == null) {
			m_data = new ArrayList<ImsChuangInfo>();
		}
		m_adapter = new ChuangAdapter(this, m_data);
		m_listChuang.setAdapter(m_adapter);
		m_listChuang.setEmptyView(m_layoutEmpty);
		m_textEmpty.setText("暂时还没有可用创通票");
		m_listChuang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions run one ahead of m_data indices, so one is subtracted before the
				// lookup. The toasts mirror the row button's behaviour for each state.
				ImsChuangInfo imsChuangInfo = m_data.get(position-1);
				if (imsChuangInfo.m_ulState == 0) {
					Toast toast = Toast.makeText(ChuangListActivity.this, "手机端暂不支持兑现，请去网站进行兑现", Toast.LENGTH_SHORT);
					toast.show();
				}else{
					Toast toast = Toast.makeText(ChuangListActivity.this, "您已经兑现", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChuangListActivity.this.finish();
				ChuangListActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// Loads the first page in the background; the list stays empty until onPostExecute swaps
		// in the result.
		new GetChuangTask().execute(m_strMobile);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide-out animation as the back button, then still passes
		// the key on to the superclass.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			ChuangListActivity.this.finish();
			ChuangListActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReflash() {
		// A Handler created here posts to the calling thread's looper, and the reload runs 500 ms
		// later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Reloads first, then stamps the new time and marks the refresh complete, so the
				// label reflects this reload.
				RefreshChuangList();
				SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                m_szTime = formatter.format(curDate);
				m_listChuang.ReflashComplete();
				m_listChuang.ReflashTime(m_szTime);
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Appends the next page at m_nStartRow. The adapter is given m_data again because
				// the fetch may have replaced the list object, and then the list is told loading
				// has finished.
				FetchChuangList();
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
				m_listChuang.LoadMoreComplete();
			}
		}, 500);
	}
	
	/**
	 * 刷新创通票列表
	 */
	private void RefreshChuangList() {
		// Clearing first makes FetchChuangList take its replace branch, and resetting the offset
		// to 0 requests the first page again.
		m_data.clear();
		m_nStartRow = 0;
		FetchChuangList();
		// Needed because the fetch may have replaced m_data with a new list that the adapter does
		// not hold yet.
		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取创通票列表
	 */
	private void FetchChuangList(){
		// Re-reads the login name on each call rather than caching it.
		final String m_strMobile = m_application.m_IMCImpl.GetCTPUserInfo().m_strLoginName;
		List<ImsChuangInfo> data = ChuangMgr.GetSCRealNameForCTPSignContractByUserId(m_strMobile, m_nStartRow, m_nRowCount);
		if (data != null) {
			// Appends when entries are already loaded. When the list is empty or null, the
			// returned list becomes m_data itself, and later appends go into that list.
			if (m_data != null && m_data.size() > 0) {
				m_data.addAll(data);
			}else{
				m_data = data;
			}
			// A null result leaves the offset unchanged, so the next call asks for the same page;
			// after pages at 0 and 8, the next request starts at 16.
			m_nStartRow = m_nStartRow + m_nRowCount;
		}
	}
	
	/**
	 * Fetches the first page off the main thread, with the login name as params[0]. onPostExecute
	 * runs on the main thread, where the adapter can be updated.
	 */
	private class GetChuangTask extends AsyncTask<String, Void, List<ImsChuangInfo>> {

		@Override
		protected List<ImsChuangInfo> doInBackground(String... params) {
			List<ImsChuangInfo> data = ChuangMgr.GetSCRealNameForCTPSignContractByUserId(params[0], m_nStartRow, m_nRowCount);
			return data;
		}
		
		@Override
		protected void onPostExecute(List<ImsChuangInfo> result) {
			super.onPostExecute(result);
			if (result != null) {
				m_nStartRow = m_nStartRow + m_nRowCount;
				// Replaces rather than appends, since this task is started only from onCreate to
				// load the first page.
				m_data = result;
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
			}
		}
	}
}
