/*
 * Shows the current user's ImsCTPInfo records in a ReFlashListView, eight rows per page. onCreate
 * reads the user ID from the application, binds an adapter to m_data and starts GetCTPListTask for
 * the first page. Later pages and pull-to-refresh call ChuangMgr.GetCTPByQYID from a Handler
 * posted 500 ms later on the thread that created it. All three paths share m_data and m_nStartRow,
 * so each fetch advances m_nStartRow and hands the current m_data back to the adapter.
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
import cn.valvolia.data.ImsCTPInfo;
import cn.valvolia.view.ReFlashListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyChuangActivity extends BaseActivity implements ReFlashListView.IReflashListener {
	
	private Button m_btnBack;
	private TextView m_textTitle;		//标题
	private ReFlashListView m_listChuang;
	private List<ImsCTPInfo> m_data;
	private MyChuangAdapter m_adapter;
	private String m_strID;
	
	private MyApplication m_app;
	
	private String m_szTime;
	/** 获取创通票数据列表起始*/
	private int m_nStartRow = 0;
	/** 每次获取创通票数量大小*/
	private int m_nRowCount = 8;
	
	private TextView m_textEmpty;		//空数据提示
	private LinearLayout m_layoutEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuang_list);
		
		m_textTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back); 
		m_textTitle.setText("我的创通票");
		
		m_listChuang = (ReFlashListView)findViewById(R.id.list_chuang);
		
		m_textEmpty = (TextView)findViewById(R.id.text_empty);
		m_layoutEmpty = (LinearLayout)findViewById(R.id.layout_empty);
		
		SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间      
        m_szTime = format.format(curDate); 
		m_listChuang.ReflashTime(m_szTime);
		m_listChuang.SetInterface(this);
		
		
		/** 加载数据 */
		m_data = new ArrayList<ImsCTPInfo>();
		
		m_app = (MyApplication)getApplication();
		// The user ID is read once here and reused for every page request, including refreshes.
		m_strID = m_app.m_IMCImpl.GetCTPUserInfo().m_strID;
		m_adapter = new MyChuangAdapter(this, m_data);
		m_listChuang.setAdapter(m_adapter);
		// While m_data has no rows the list shows m_layoutEmpty instead, with the text set on the
		// next line.
		m_listChuang.setEmptyView(m_layoutEmpty);
		m_textEmpty.setText("没有创通票");
		
		// Loads the first page in the background; the result replaces m_data in onPostExecute.
		new GetCTPListTask().execute(m_strID);
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 结束Activity
				MyChuangActivity.this.finish();
				MyChuangActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		m_listChuang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int nPosition,
					long arg3) {
				Intent intent = new Intent(MyChuangActivity.this, TimeLineActivity.class);
				// The click position runs one ahead of the m_data index, so position 1 opens
				// m_data.get(0); its m_szEBID goes to TimeLineActivity as the "ebid" extra.
				intent.putExtra("ebid", m_data.get(nPosition - 1).m_szEBID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity with the same slide animation as the back button, and the
		// event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// 结束Activity
			MyChuangActivity.this.finish();
			MyChuangActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReflash() {
		Handler handler = new Handler();
		// After 500 ms the reload runs on this thread, then the refresh state is ended and the new
		// update time is shown.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				RefreshMyChuangList();
				
				// 更新时间
				SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());//获取当前时间      
		        m_szTime = format.format(curDate); 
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
				FetchMyChuangList();
				// FetchMyChuangList may point m_data at a new list, so the adapter is given the
				// current reference before it is notified.
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
				m_listChuang.LoadMoreComplete();
			}
		}, 500);
	}
	
	/** 刷新列表 */
	private void RefreshMyChuangList(){
		// Clearing the list and resetting the start row makes the fetch load page one again; if it
		// returns null the list stays empty and the start row stays 0.
		m_data.clear();
		m_nStartRow = 0;
		FetchMyChuangList();
		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}
	
	/** 拉取列表数据 */
	private void FetchMyChuangList(){
		List<ImsCTPInfo> data = ChuangMgr.GetCTPByQYID(m_strID, m_nStartRow, m_nRowCount);
		if(data != null){
			// An empty m_data is replaced by the returned list rather than appended to, while a
			// non-empty one gets the new rows added at its end.
			if(m_data != null && m_data.size() > 0)
				m_data.addAll(data);
			else
				m_data = data;
			m_nStartRow += m_nRowCount;
		}
	}
	
	/** 
	 * 异步获取创通票列表数据
	 * */
	private class GetCTPListTask extends AsyncTask<String, Void, List<ImsCTPInfo>>{

		@Override
		protected List<ImsCTPInfo> doInBackground(String... params) {
			List<ImsCTPInfo> data = ChuangMgr.GetCTPByQYID(params[0], m_nStartRow, m_nRowCount);
			return data;
		}

		@Override
		protected void onPostExecute(List<ImsCTPInfo> result) {
			super.onPostExecute(result);
			
			if(result != null){
				// Only a non-null result advances the start row, so after a null first result the
				// next load-more asks for row 0 again.
				m_nStartRow += m_nRowCount;
				
				m_data = result;
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
			}
		}
	}
}
