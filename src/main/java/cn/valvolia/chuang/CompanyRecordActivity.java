/*
 * Shows a paged list of service records for the id passed in the "sctid" extra, in a
 * pull-to-refresh list that calls back into onReflash and onLoadMore. The first page loads in
 * GetServiceTask, and later pages come from FetchContactList. Both share m_nStartRow and m_data,
 * and each advances the offset by m_nRowCount after a non-null fetch. The adapter only shows a new
 * list after SetList plus notifyDataSetChanged, so each path that replaces m_data does both. Reply
 * screens opened from the adapter report back through onActivityResult, which reloads the first
 * page when the result code is 100.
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
import cn.valvolia.view.ReFlashListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompanyRecordActivity extends BaseActivity implements ReFlashListView.IReflashListener
{
	private Button			m_btnBack;
	private TextView		m_textTitle;
	private TextView		m_textEmpty;
	private TextView		m_textRight;
	private ReFlashListView	m_listView;
	private String			m_szTime;
	private List<ImsServiceRecord>	m_data;
	private CompanyRecordAdapter	m_adapter;
	/**
	 * Row offset for the next page request: 0 before the first fetch, 8 after one page, 16 after
	 * two.
	 */
	private int				m_nStartRow	= 0;
	/**
	 * Page size passed to every ChuangMgr.GetServiceRecordById call.
	 */
	private int				m_nRowCount	= 8;
	private String			m_strSCTID;
	private LinearLayout	m_layoutEmpty;
	/**
	 * Whether the adapter shows the reply area on rows without feedback; refreshed in
	 * onActivityResult after a reply.
	 */
	private boolean			m_bReply;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_record_list);

		m_btnBack = (Button) this.findViewById(R.id.button_back);
		m_textTitle = (TextView) this.findViewById(R.id.edit_text);
		m_listView = (ReFlashListView) this.findViewById(R.id.list_chuang);
		m_textEmpty = (TextView) this.findViewById(R.id.text_empty);
		m_textRight = (TextView) this.findViewById(R.id.text_right);
		m_layoutEmpty = (LinearLayout) this.findViewById(R.id.layout_empty);

		m_textRight.setVisibility(View.GONE);
		m_textTitle.setText("企业合同记录");
		m_textEmpty.setText("暂时还没有合同记录");

		MyApplication application = (MyApplication) this.getApplication();
		Intent intent = this.getIntent();
		m_strSCTID = intent.getStringExtra("sctid");
		
		// The Chinese prefix passes through SimpleDateFormat as literal text, because only ASCII
		// letters are pattern letters; the formatted time becomes the refresh header's label.
		SimpleDateFormat dateFormat = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		m_szTime = dateFormat.format(date);

		m_data = new ArrayList<ImsServiceRecord>();

		m_listView.ReflashTime(m_szTime);
		m_listView.SetInterface(this);
		// Read before the adapter is built because the adapter checks this flag on every row it
		// binds.
		m_bReply = ChuangMgr.IsShowServiceRecord(m_strSCTID);
		m_adapter = new CompanyRecordAdapter(this, m_data, m_bReply);
		m_listView.setAdapter(m_adapter);
		// The empty layout shows whenever the adapter count is zero, including the moment before
		// the first page arrives.
		m_listView.setEmptyView(m_layoutEmpty);

		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
				Intent intent = new Intent(CompanyRecordActivity.this, ServiceRecordViewActivity.class);
				// list position 0 is the refresh header
				intent.putExtra("srid", m_data.get(arg2-1).m_strSRID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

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

		// Loads the first page off the main thread; m_nStartRow is still 0 here.
		new GetServiceTask().execute(new String[] {m_strSCTID});
	}
	
	/**
	 * Fetches one page at the current offset in the background. On a non-null result it advances
	 * the offset and makes the returned list itself m_data, so later appends in FetchContactList
	 * go into that list. A null result changes nothing and the list stays empty.
	 */
	private class GetServiceTask extends AsyncTask<String, Void, List<ImsServiceRecord>>
	{
		@Override
		protected List<ImsServiceRecord> doInBackground(String... arg0)
		{
			List<ImsServiceRecord> list = ChuangMgr.GetServiceRecordById(arg0[0], m_nStartRow, m_nRowCount);
			
			return list;
		}
		
		@Override
		protected void onPostExecute(List<ImsServiceRecord> result)
		{
			super.onPostExecute(result);
			
			if (null != result)
			{
				m_nStartRow += m_nRowCount;
				m_data = result;
				
				m_adapter.SetList(result);
				m_adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}

		// After finishing with the reverse slide, the key event still goes on to the superclass
		// handler.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReflash()
	{
		// The reload runs 500 ms later on the main thread. ReflashComplete and the new time label
		// are applied only after the data has been reset and reloaded.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				RefreshContactList();
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				Date date = new Date(System.currentTimeMillis());
				m_szTime = dateFormat.format(date);

				m_listView.ReflashComplete();
				m_listView.ReflashTime(m_szTime);
			}
		}, 500);
	}

	@Override
	public void onLoadMore()
	{
		Handler mHandler = new Handler();
		// Appends the next page at the current offset: after the first page, this asks for 8 rows
		// starting at row 8, then hands the grown list to the adapter.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				FetchContactList();
				
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
				
				m_listView.LoadMoreComplete();
			}
		}, 500);
	}

	/**
	 * Clearing m_data and resetting the offset makes FetchContactList take its replace branch, so
	 * the list restarts at page one.
	 */
	private void RefreshContactList()
	{
		m_data.clear();
		m_nStartRow = 0;
		FetchContactList();
		
		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Appends to a non-empty m_data, or replaces an empty one with the fetched list. A null fetch
	 * leaves the offset alone, so the next call asks for the same page. An empty non-null fetch
	 * still advances the offset by 8.
	 */
	private void FetchContactList()
	{
		List<ImsServiceRecord> list = ChuangMgr.GetServiceRecordById(m_strSCTID, m_nStartRow, m_nRowCount);

		if (null != list)
		{
			if (null != m_data && m_data.size() > 0)
			{
				m_data.addAll(list);
			}
			else
			{
				m_data = list;
			}

			m_nStartRow += m_nRowCount;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// 100 is the result code CompanyReplyActivity sets; the request code is not checked.
		if (100 == resultCode)
		{
			// A reply can change whether rows should offer the reply area, so the flag is read
			// again before reloading.
			m_bReply = ChuangMgr.IsShowServiceRecord(m_strSCTID);
			m_adapter.setIsReply(m_bReply);
			
			m_nStartRow = 0;
			List<ImsServiceRecord> list = ChuangMgr.GetServiceRecordById(m_strSCTID, m_nStartRow, m_nRowCount);
			
			if (null != list)
			{
				// The old list is also held by the adapter, so it is cleared before both m_data
				// and the adapter point at the fresh first page.
				m_data.clear();
				m_data = list;
				
				m_adapter.SetList(list);
				m_nStartRow += m_nRowCount;
			}
			
			// Runs even when the fetch returns null, so a changed reply flag is still redrawn.
			m_adapter.notifyDataSetChanged();
		}
	}

}
