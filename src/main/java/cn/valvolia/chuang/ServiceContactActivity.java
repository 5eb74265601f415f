/*
 * Lists the service contracts signed for the current user, fetched by
 * ChuangMgr.GetSignContractById with the fixed type "FWJG", eight rows at a time, in the
 * activity_chuang_list layout. GetContactTask loads the first page in the background.
 * Pull-to-refresh and load-more run their fetches from a Handler 500 ms later on the calling
 * thread. All paths share m_data and m_nStartRow and pass the current list back to the adapter
 * before notifying it. Tapping a row opens ServiceRecordActivity for that contract.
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

public class ServiceContactActivity extends BaseActivity implements ReFlashListView.IReflashListener {
	
	private Button 				m_btnBack;
	private TextView 			m_textTitle;		//标题
	private ReFlashListView 	m_listView;
	private MyApplication 		m_application;
	private List<ImsServiceContact> m_data;
	private ServiceContactAdapter 	m_adapter;
	private String 				m_szTime;
	
	/** 获取数据列表起始*/
	private int m_nStartRow = 0;
	/** 每次获取数量大小*/
	private int m_nRowCount = 8;
	
	private TextView 			m_textEmpty;		//空数据提示
	private LinearLayout 		m_layoutEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuang_list);
		
		m_btnBack = (Button)findViewById(R.id.button_back); 
		m_textTitle = (TextView)findViewById(R.id.edit_text);	
		m_listView = (ReFlashListView)findViewById(R.id.list_chuang);
		m_textEmpty = (TextView)findViewById(R.id.text_empty);
		m_layoutEmpty = (LinearLayout)findViewById(R.id.layout_empty);
		
		m_textTitle.setText("收到合同");		//中间标题显示
		m_textEmpty.setText("暂时还没有合同");
		
		SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间      
        m_szTime = format.format(curDate); 
        
        m_application = (MyApplication)getApplication();
        
        //加载数据
        m_data = new ArrayList<ImsServiceContact>();
        // The update label is shown before the first load, and onReflash replaces it after each
        // refresh.
        m_listView.ReflashTime(m_szTime);
		m_listView.SetInterface(this);
		m_adapter = new ServiceContactAdapter(this, m_data);
		m_listView.setAdapter(m_adapter);
		// m_layoutEmpty, with "暂时还没有合同", takes the list's place while m_data has no rows.
		m_listView.setEmptyView(m_layoutEmpty);
		
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ServiceContactActivity.this, ServiceRecordActivity.class);
				// Row positions run one ahead of m_data, so position 1 reads m_data.get(0); the
				// contract ID and the 创通票 ID go as the "sctid" and "EBID" extras.
				intent.putExtra("sctid", m_data.get(position - 1).m_strSCTID); //合同ID			
				intent.putExtra("EBID", m_data.get(position - 1).m_strEBID); //创通票ID	
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 结束Activity
				ServiceContactActivity.this.finish();
				ServiceContactActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});
		
		// The same user ID and "FWJG" type are passed again on each later fetch in
		// FetchContactList.
		new GetContactTask().execute(m_application.m_IMCImpl.GetCTPUserInfo().m_strID, "FWJG");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity with the same slide animation as the back button, and the
		// event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// 结束Activity
			ServiceContactActivity.this.finish();
			ServiceContactActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReflash() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The reload runs first, so the completed state and update time follow the fetch
				// that just finished.
				RefreshContactList();
				
				// 更新时间
				SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());//获取当前时间      
		        m_szTime = format.format(curDate); 
				m_listView.ReflashComplete();
				m_listView.ReflashTime(m_szTime);
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				FetchContactList();
				// FetchContactList can point m_data at a new list, so the adapter gets the current
				// reference before notifyDataSetChanged.
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
				m_listView.LoadMoreComplete();
			}
		}, 500);
	}
	
	
	/** 刷新列表 */
	private void RefreshContactList(){
		// Emptying the list and resetting the start row to 0 makes the fetch load page one; a null
		// result leaves the list empty.
		m_data.clear();
		m_nStartRow = 0;
		FetchContactList();
		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}
	
	/** 拉取列表数据 */
	private void FetchContactList(){
		List<ImsServiceContact> data = ChuangMgr.GetSignContractById(m_application.m_IMCImpl.GetCTPUserInfo().m_strID, "FWJG", m_nStartRow, m_nRowCount);
		if(data != null){
			// An empty m_data is replaced by the returned list instead of appended to, so after a
			// refresh m_data is the list the call returned.
			if(m_data != null && m_data.size() > 0)
				m_data.addAll(data);
			else
				m_data = data;
			m_nStartRow += m_nRowCount;
		}
	}
	
	/** 
	 * 异步获取合同列表数据
	 * */
	private class GetContactTask extends AsyncTask<String, Void, List<ImsServiceContact>>{

		@Override
		protected List<ImsServiceContact> doInBackground(String... params) {
			List<ImsServiceContact> data = ChuangMgr.GetSignContractById(params[0], params[1], m_nStartRow, m_nRowCount);
			return data;
		}

		@Override
		protected void onPostExecute(List<ImsServiceContact> result) {
			super.onPostExecute(result);
			
			if(result != null){
				// A null result leaves m_nStartRow at 0, so the next load-more asks for the first
				// page again.
				m_nStartRow += m_nRowCount;
				
				m_data = result;
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
			}
		}
	}	
	
}
