/*
 * Lists the current user's contracts for type code QY in a pull-to-refresh list, eight rows per
 * page, and opens CompanyRecordActivity for a tapped contract. It reuses the activity_chuang_list
 * layout with its own title and empty text. GetContactTask loads the first page in the background.
 * Refresh and load-more arrive through the IReflashListener callbacks and both call
 * FetchContactList. m_data, m_nStartRow and m_nRowCount are shared by these paths: each non-null
 * result advances the offset, a refresh clears the list and resets the offset to 0, and the
 * adapter is handed m_data again after every fetch because the reference can change.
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
import cn.valvolia.data.ImsServiceContact;
import cn.valvolia.view.ReFlashListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 企业合同Activity
 */
public class CompanyContactActivity extends BaseActivity implements ReFlashListView.IReflashListener{
	private LinearLayout m_layoutEmpty;
	private ReFlashListView m_listView;
	private TextView m_textEmpty;
	private TextView m_textTitle;
	private Button m_btnBack;
	private List<ImsServiceContact> m_data;
	private ServiceContactAdapter m_adapter;
	private MyApplication m_application;
	private String m_szTime;
	/**
	 * Offset of the next page to request: 0, then 8, 16 and so on as non-null pages arrive.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuang_list);
		
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textTitle = (TextView)findViewById(R.id.edit_text);
		m_listView = (ReFlashListView)findViewById(R.id.list_chuang);
		m_textEmpty = (TextView)findViewById(R.id.text_empty);
		m_layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);
		SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		m_szTime = formatter.format(curDate);
		m_textTitle.setText("企业合同");
		m_textEmpty.setText("暂时还没有合同");
		m_application = (MyApplication)getApplication();
		
		// Starts empty so the empty view shows until the first page is loaded.
		m_data = new ArrayList<ImsServiceContact>();
		m_listView.ReflashTime(m_szTime);
		m_listView.SetInterface(this);
		m_adapter = new ServiceContactAdapter(CompanyContactActivity.this, m_data);
		m_listView.setAdapter(m_adapter);
		m_listView.setEmptyView(m_layoutEmpty);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the tapped contract's mobile and SCTID as the extras mobile and sctid.
				// The position is one ahead of the m_data index, hence the minus one.
				Intent intent = new Intent(CompanyContactActivity.this, CompanyRecordActivity.class);
				intent.putExtra("mobile", m_data.get(position-1).m_strMobile);
				intent.putExtra("sctid", m_data.get(position-1).m_strSCTID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CompanyContactActivity.this.finish();
				CompanyContactActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// Queries by the user's ID with the type code QY, the same arguments FetchContactList uses
		// for later pages.
		new GetContactTask().execute(m_application.m_IMCImpl.GetCTPUserInfo().m_strID, "QY");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the slide-out animation and still forwards the key to the
		// superclass.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			CompanyContactActivity.this.finish();
			CompanyContactActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReflash() {
		// Posted with a 500 ms delay on the creating thread's looper. The list is reloaded before
		// the update time is stamped and the refresh is marked complete.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				RefreshContactList();
				SimpleDateFormat formatter = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				m_szTime = formatter.format(curDate);
				m_listView.ReflashComplete();
				m_listView.ReflashTime(m_szTime);
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Appends the page at m_nStartRow, points the adapter at m_data again in case the
				// fetch swapped the list, then ends the load-more state.
				FetchContactList();
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
				m_listView.LoadMoreComplete();
			}
		}, 500);
	}
	
	/**
	 * 刷新列表
	 */
	private void RefreshContactList() {
		// Clearing makes the next fetch take its replace branch, and offset 0 requests the first
		// page again.
		m_data.clear();
		m_nStartRow = 0;
		FetchContactList();
		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取列表
	 */
	private void FetchContactList(){
		// Reads the user's ID on every call instead of caching it.
		List<ImsServiceContact> data = ChuangMgr.GetSignContractById(m_application.m_IMCImpl.GetCTPUserInfo().m_strID, "QY", m_nStartRow, m_nRowCount);
		if (data != null) {
			// Appends when rows are present; otherwise the returned list becomes m_data, which is
			// why callers pass m_data back to the adapter.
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
	 * Loads the first page with params[0] as the user ID and params[1] as the type code.
	 * onPostExecute runs on the main thread, where the adapter is updated.
	 */
	private class GetContactTask extends AsyncTask<String, Void, List<ImsServiceContact>> {

		@Override
		protected List<ImsServiceContact> doInBackground(String... params) {
			List<ImsServiceContact> data = ChuangMgr.GetSignContractById(params[0], params[1], m_nStartRow, m_nRowCount);
			return data;
		}
		
		@Override
		protected void onPostExecute(List<ImsServiceContact> result) {
			super.onPostExecute(result);
			if (result != null) {
				m_nStartRow = m_nStartRow + m_nRowCount;
				// Replaces instead of appending because this task only loads the first page from
				// onCreate.
				m_data = result;
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
			}
		}
	}
}
