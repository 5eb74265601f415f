/*
 * Shows a paged list of meetings in a pull-to-refresh list and opens a detail screen for a tapped
 * row. Becoming visible with no data posts message 0 to m_Handler. That handler resets paging and
 * requests the first page through the application's Volley queue. Returned JSON strings become
 * CmdPacket objects, and each FETCH_MEETING_LIST packet adds one meeting to m_data before the
 * adapter is notified. m_bRunning records whether loading has finished, so a recreated view knows
 * whether to spin the progress wheel or hide the loading widgets.
 */
package cn.valvolia.meeting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsMeeting;
import cn.valvolia.view.AsyncImageLoader;
import cn.valvolia.view.ProgressWheel;
import cn.valvolia.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class MeetingMainFragment extends Fragment implements IHttpRequest,ReFlashListView.IReflashListener{
	private MyApplication m_application;
	private MyAdapter m_adapter;
	private LinearLayout m_layoutTopBar;
	private List<ImsMeeting> m_data;
	private RequestQueue m_queue;
	private ProgressWheel m_progressWheel;
	private TextView m_textLoad;
	private ImageView m_imageLogo;
	private int m_nStartRow = 0;
	private int m_nRowCount = 8;
	private ReFlashListView m_List;
	private boolean m_bRunning = false;
	private String m_szTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_application=(MyApplication)getActivity().getApplication();
		// m_data is created only when absent, so meetings already held survive a second onCreate
		// on the same instance.
		if(m_data==null){
			m_data = new ArrayList<ImsMeeting>();
		}
		m_adapter =new MyAdapter(getActivity());
		// Builds the initial timestamp label that onCreateView passes to the list's refresh
		// header.
		SimpleDateFormat   formatter   =   new SimpleDateFormat   ("更新于 yyyy-MM-dd HH:mm:ss"); 
		Date curDate  =new  Date(System.currentTimeMillis());
		m_szTime =formatter.format(curDate); 
	}
	@Override  
    public View onCreateView(LayoutInflater inflater,ViewGroup container,  
            Bundle savedInstanceState) {  
		View view = inflater.inflate(R.layout.fragment_news_list,container,false);
		m_List =(ReFlashListView)view.findViewById(R.id.list_news);
		m_layoutTopBar = (LinearLayout)view.findViewById(R.id.layout_top_bar);
		m_layoutTopBar.setVisibility(View.GONE);
		m_progressWheel = (ProgressWheel)view.findViewById(R.id.progressBarTwo);
		m_textLoad = (TextView)view.findViewById(R.id.text_load);
		m_imageLogo = (ImageView)view.findViewById(R.id.image_logo);
		// A finished load hides the loading widgets at once, so a rebuilt view does not spin again
		// over existing rows.
		if(!m_bRunning){
			m_progressWheel.resetCount();
			m_progressWheel.spin();
		}else{
			m_progressWheel.setVisibility(View.GONE);
			m_textLoad.setVisibility(View.GONE);
			m_imageLogo.setVisibility(View.GONE);
		}
		
		m_queue =m_application.getmRequestQueue();
		// Registers this fragment with the application's m_responseSuccess listener, and
		// onDestroyView unregisters it, so responses reach only a live view.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		m_List.ReflashTime(m_szTime);
		m_List.SetInterface(this);
		m_List.setAdapter(m_adapter);
		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The click position is lowered by one before indexing m_data, so the list's rows
				// start one position after m_data's first index.
				ImsMeeting ImsMeeting1 = m_data.get(arg2-1);
				Intent intent = new Intent(getActivity(),MeetingDetailActivity.class);			
				intent.putExtra("meetingid", ImsMeeting1.m_ulMeetingID);	
				startActivity(intent);
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left); 
				
			}
			
		});
        return view;  
    }  
	 @Override  
	    public void onResume() {  
	        super.onResume();   
	    }  
	  
	    @Override  
	    public void onPause() {  
	        super.onPause();  
	    }
	    @Override
	    public void setUserVisibleHint(boolean isVisibleToUser) {
	    	if(isVisibleToUser){
	    		// With no data yet, the first page is requested through m_Handler. Otherwise the
	    		// loading widgets are hidden without a new request.
	    		if(m_data==null || m_data.size()==0){
	    			m_Handler.obtainMessage(0).sendToTarget();	
	    		}else{
	    			m_bRunning = true;
	    			m_progressWheel.setVisibility(View.GONE);
	    			m_textLoad.setVisibility(View.GONE);
	    			m_imageLogo.setVisibility(View.GONE);
	    		}	    				
	    	}else{
	    		m_bRunning = false;
	    	}	    		
	    	super.setUserVisibleHint(isVisibleToUser);
	    }
	    
	    @Override
	    public void onDestroyView() {
	    	super.onDestroyView();
	    	// Cancels every request tagged "meeting" in FetchMeetingList, so no late response
	    	// updates a destroyed view.
	    	m_queue.cancelAll("meeting");
	    	m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	    }
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd= InCmdPacket.GetCmd();
		// Packets in another namespace mark loading as not finished. XNS_IM packets with any other
		// command are ignored.
		if(szXNS.equals("XNS_IM")){
			if(szCmd.equals("FETCH_MEETING_LIST")){
				OnFetchMeetingList(InCmdPacket);
			}

		}else{
			m_bRunning = false;
		}
	}
	private void OnFetchMeetingList(CmdPacket InCmdPacket){
		m_bRunning = true;
		m_progressWheel.stopSpinning();	
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
		// An "empty" result still hides the loading widgets but adds no row, so an empty page
		// leaves the list unchanged.
		if(InCmdPacket.GetAttrib("ret").equals("empty")) return;
		ImsMeeting imsMeeting = new ImsMeeting();
		m_application.m_IMCImpl.PopCmdPacketToImsMeeting(InCmdPacket,imsMeeting);
		m_data.add(imsMeeting);
		m_adapter.notifyDataSetChanged();
	}
	
	private void RefreshMeetingList(){
		m_nStartRow = 0;
		// Clears rows and paging before fetching, so the refreshed list starts again from row 0
		// and holds no duplicates.
		m_data.clear();
		m_adapter.notifyDataSetChanged();
		FetchMeetingList();
	}
	private void FetchMeetingList(){
		JsonArrayRequest jArryRequest = m_application.m_responseSuccess.GetMeetingList(m_nStartRow,m_nRowCount);
		// The start row advances when the request is sent, not when it answers. For example, the
		// first call asks for rows 0 to 7 and leaves m_nStartRow at 8 for the next onLoadMore.
		m_nStartRow += m_nRowCount;
		jArryRequest.setTag("meeting");
		m_queue.add(jArryRequest);
	}
	private class MyAdapter extends BaseAdapter{

		private LayoutInflater mInflater;//得到一个LayoutInfalter对象用来导入布局
		private AsyncImageLoader imageLoader;
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
			this.imageLoader = new AsyncImageLoader(context);
		}
		@Override
		public int getCount() {
			// The row count always follows the current m_data field, including after m_Handler
			// replaces the list.
			return m_data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder = null;
			
			// Recycled rows reuse their ViewHolder from the view tag, which avoids repeating the
			// findViewById lookups.
			if(arg1 == null){
				holder=new ViewHolder();   
				arg1 = mInflater.inflate(R.layout.list_meeting_item, null);
				holder.m_textMeetingName = (TextView)arg1.findViewById(R.id.text_meeting_title);
				holder.m_textAddressTime = (TextView)arg1.findViewById(R.id.text_address_time);
				holder.m_textDownTime = (TextView)arg1.findViewById(R.id.text_downtime);
				holder.m_imageMeeting = (ImageView)arg1.findViewById(R.id.image_meeting);
				arg1.setTag(holder);
			}else{
				holder = (ViewHolder) arg1.getTag();
			}	
			ImsMeeting imsMeeting = m_data.get(arg0);
			holder.m_textMeetingName.setText(imsMeeting.m_szName);
			// Removes the given suffix characters from the province and city and joins them with
			// no separator, then adds a space and the start time. For example, "X省" and "Y市" give
			// "XY " followed by the formatted time.
			holder.m_textAddressTime.setText(new StringBuilder(imsMeeting.m_szProvince.replace("省", "")).append(imsMeeting.m_szCity.replace("市", "")).append(" ").append(CMTool.getUnyearTime(imsMeeting.m_ulStartTime)).toString());
			// When CMTool.getCompareToTime reports the ticket deadline as passed, a fixed closed
			// label is shown in red. Otherwise the remaining time is shown in green.
			if(CMTool.getCompareToTime(imsMeeting.m_ulTicketOverTime)){
				holder.m_textDownTime.setTextColor(getResources().getColor(R.color.red_color));
				holder.m_textDownTime.setText("报名结束");				
			}else{
				holder.m_textDownTime.setText(CMTool.getDifferDayTime(imsMeeting.m_ulTicketOverTime));
				holder.m_textDownTime.setTextColor(getResources().getColor(R.color.green));
			}	
			
			final String szPic  =m_data.get(arg0).m_szBanner.trim();
			// The placeholder is set first, so a recycled row never shows the previous meeting's
			// banner while a new one loads.
			holder.m_imageMeeting.setImageResource(R.drawable.image_load);   
			if(!"".equals(szPic)){
				String szSrcPic = "http://web.meeting.example/Proxy2.ashx?u=" + szPic;
	    		// The tagged address lets the image loader check which address a reused ImageView
	    		// is currently meant to show.
	    		holder.m_imageMeeting.setTag(szSrcPic);  
	    		if(TextUtils.isEmpty(szSrcPic)) return arg1;;
	    		Bitmap bitmap = imageLoader.loadImage(holder.m_imageMeeting, szSrcPic);
	    		
	    		// A null result from loadImage leaves the placeholder in place here.
	    		if(bitmap !=null){
	    			holder.m_imageMeeting.setImageBitmap(bitmap);  
	    		}
			}else{
				holder.m_imageMeeting.setImageResource(R.drawable.image_load);   
			}
			return arg1;
		}
		
		private final class ViewHolder{
			public TextView m_textMeetingName;
			public TextView m_textAddressTime;
			public TextView m_textDownTime;
			public ImageView m_imageMeeting;
		}
		
	}
	Handler m_Handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
				{
					m_nStartRow = 0;							
					m_nRowCount = 8;
					// Replaces m_data with a new list and resets paging to the first 8 rows before
					// fetching. Setting the adapter again makes the list rebind to the fresh data.
					m_data = new ArrayList<ImsMeeting>();
					FetchMeetingList();
					m_List.setAdapter(m_adapter);
				}break;
			}
			super.handleMessage(msg);
		}
	
	};
	@Override
	public void onReflash() {
		// After a 500 ms delay, reloads from the first page and stamps a new update time. The
		// refresh animation ends right after the request is queued, without waiting for its
		// response.
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() {
			public void run() {
				RefreshMeetingList();
				SimpleDateFormat   formatter   =   new SimpleDateFormat   ("更新于 yyyy-MM-dd HH:mm:ss"); 
				Date curDate  =new  Date(System.currentTimeMillis());
				m_szTime =formatter.format(curDate); 
				m_List.ReflashComplete();
				m_List.ReflashTime(m_szTime);
			}
		}, 500); 
	}
	@Override
	public void onLoadMore() {
		Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() {
			public void run() {
				// Requests the next page at the current m_nStartRow. The load-more indicator ends
				// once the request is queued.
				FetchMeetingList();
				m_List.LoadMoreComplete();
			}
		}, 500); 
	}
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		for(int i=0;i<jsonArray.length();i++){
			try {
				// Each array element is parsed on its own, and a failing element is skipped
				// silently, so one bad entry does not stop the rest.
				String szMessage = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(szMessage);
				OnC2SReceivedPacket(cmdPacket);
			} catch(Exception e) {
			}		
		}
	}
	@Override
	public void OnHttpRequestError(String szMessage) {
		// A failed request still counts as finished loading, so the spinner stops and the loading
		// widgets are hidden, leaving any rows already shown.
		m_bRunning = true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
	}
	
}
