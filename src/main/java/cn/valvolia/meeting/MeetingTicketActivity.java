/*
 * Shows the meeting tickets held in the shared list from
 * m_application.m_IMCImpl.GetMeetingTicket() in a pull-to-refresh list, and opens
 * MeetingSignOKActivity for the tapped ticket. A pull starts GetMeetingTicketList after a 500 ms
 * delay; it empties the shared list and queues a Volley request tagged "meetinglist".
 * OnHttpRequestSuccess turns each reply element into a CmdPacket and routes it through
 * OnC2SReceivedPacket. That path adds each new ticket, skipping duplicates, and re-sorts the list.
 * MyAdapter keeps no copy and reads the shared list on every call, so each change must be followed
 * by notifyDataSetChanged. Leaving by the back button or back key cancels pending "meetinglist"
 * requests and unregisters from m_responseSuccess.
 */
package cn.valvolia.meeting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsMeetingTicket;
import cn.valvolia.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;

public class MeetingTicketActivity extends FragmentActivity implements IHttpRequest, ReFlashListView.IReflashListener {

	private ReFlashListView m_listMeetingTicket;
	/**
	 * Label shown as the list's last-refresh time; set once in onCreate and again after each
	 * pull-to-refresh.
	 */
	private String m_szTime;
	private TextView m_editTitle;
	private Button m_btnBack;
	private MyApplication m_application;
	private RequestQueue m_queue;
	
	private MyAdapter m_adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.activity_meeting_ticket);
    	
		m_editTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_listMeetingTicket = (ReFlashListView)findViewById(R.id.list_meeting_ticket);
		m_editTitle.setText("会议门票");
		
    	m_application = (MyApplication)this.getApplication();
    	
    	m_queue = m_application.getmRequestQueue();
    	
    	// This listener is removed on the back-button and back-key paths below and in
    	// onDestroy.
    	m_application.m_responseSuccess.AddPacketNotifyListener(this);
    	
    	// The Chinese prefix is not an ASCII letter, so SimpleDateFormat copies it literally ahead
    	// of the date and time.
    	SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date date = new  Date(System.currentTimeMillis());
		m_szTime = format.format(date);
    	m_adapter = new MyAdapter(this);
    	m_listMeetingTicket.ReflashTime(m_szTime);
    	m_listMeetingTicket.SetInterface(this);
    	m_listMeetingTicket.setAdapter(m_adapter);
    	m_listMeetingTicket.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// list positions are offset by one for the header view
				ImsMeetingTicket imsMeetingTicket = m_application.m_IMCImpl.GetMeetingTicket().get(arg2-1);
				   
				Intent intent = new Intent(MeetingTicketActivity.this, MeetingSignOKActivity.class);
				Bundle mBundle = new Bundle(); 
				
				mBundle.putParcelable("meetingticket", imsMeetingTicket);
				intent.putExtras(mBundle); 
				MeetingTicketActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
    		
    	});
		
    	m_btnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Cancelling by the same tag set in GetMeetingTicketList stops a queued fetch from
				// delivering into a finished activity.
				m_queue.cancelAll("meetinglist");
				m_application.m_responseSuccess.RemovePacketNotifyListener(MeetingTicketActivity.this);
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
    		
    	});
	}
	
	/**
	 * Redraws from the shared list each time the screen comes back, so changes other screens made
	 * to that list show up, such as the detail screen's sign-in replacement.
	 */
	protected void onResume()
	{
		super.onResume();
		
    	RefreshMeetingTicketList();
	}
	
	@Override
  	protected void onDestroy() {
  		// Covers endings that skip the back paths, such as the system destroying the activity.
  		m_application.m_responseSuccess.RemovePacketNotifyListener(MeetingTicketActivity.this);
  		super.onDestroy();
  		
  	}	
  	
  	@Override 
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  				
  		if (keyCode == KeyEvent.KEYCODE_BACK) {
  		
			m_queue.cancelAll("meetinglist");
			m_application.m_responseSuccess.RemovePacketNotifyListener(MeetingTicketActivity.this);
  			finish();
  			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
  		}

  		return super.onKeyDown(keyCode, event);
  	}
  	
  	/**
  	 * Packets outside the XNS_IM namespace, and commands other than FETCH_MEETING_TICKET, are
  	 * ignored.
  	 */
  	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
  	{
  		String szXNS =  InCmdPacket.GetXns();
  		String szCmd = InCmdPacket.GetCmd();
  		if (szXNS.equals("XNS_IM") == false)
  			return ;		
  		
  		if (szCmd.equals("FETCH_MEETING_TICKET")) {
  			//获取会议门票
  			OnFetchMeetingTciket(InCmdPacket);
  		}
  	}
  	
  	/**
  	 * The duplicate check compares the packet's ticket_ticketid attribute with tickets already
  	 * listed; a match returns and leaves the existing entry untouched. Example: with tickets 7 and
  	 * 9 listed, a packet for 9 changes nothing, while one for 12 is appended and the list is
  	 * re-sorted.
  	 */
  	private void OnFetchMeetingTciket(CmdPacket InCmdPacket) {
  		
  		ImsMeetingTicket imsMeetingTicket = new ImsMeetingTicket();
  		m_application.m_IMCImpl.PopCmdPacketToImsMeetingTicket(InCmdPacket, imsMeetingTicket);
  		long ulTicketID = InCmdPacket.GetAttribUL("ticket_ticketid");
  		
  		
  		for(ImsMeetingTicket temp : m_application.m_IMCImpl.GetMeetingTicket()) {
  			
  			if (temp.m_ulTicketID == ulTicketID) {
  				return ;
  			}
  		}
  		
  		m_application.m_IMCImpl.GetMeetingTicket().add(imsMeetingTicket);
  		m_application.m_IMCImpl.PopCmdPacketToImsMeetingTicket(InCmdPacket, imsMeetingTicket);
  		
  		// Re-sorting after every add makes the final order depend on ImsMeetingTicketComparator
  		// alone, not on the order replies arrive.
  		ImsMeetingTicketComparator cmp = new ImsMeetingTicketComparator();
  		Collections.sort(m_application.m_IMCImpl.GetMeetingTicket(), cmp);
  		
  		RefreshMeetingTicketList();
  	}
	
  	//刷新门票ListView
  	private void RefreshMeetingTicketList() {
  		
  		// The adapter reads straight from the shared list, so this is the only step that makes the
  		// ListView pick up a change.
  		m_adapter.notifyDataSetChanged();
  	}
  	
	/**
	 * Adapter over the shared ticket list; position, count and item all index that list directly.
	 */
	public class MyAdapter extends BaseAdapter{
		
		/**
		 * Reassigned at the start of each getView and used only within that call.
		 */
		private ViewHolder holder = null;
		
		private LayoutInflater mInflater;

		
		public MyAdapter(Context context){
			
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return m_application.m_IMCImpl.GetMeetingTicket().size();
		}

		@Override
		public Object getItem(int position) {
			return m_application.m_IMCImpl.GetMeetingTicket().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the meeting id, not the ticket id, so two tickets for one meeting get the
			// same item id.
			return m_application.m_IMCImpl.GetMeetingTicket().get(position).m_ulMeetingID;
		}

		/**
		 * Inflates a row only when no recycled view is given, and keeps its four TextViews in a
		 * ViewHolder stored as the view's tag.
		 */
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			
			holder = null;
			
			if (arg1 == null) {
				holder = new ViewHolder();
				
				arg1 = mInflater.inflate(R.layout.view_meeting_list_item, null);
				holder.m_textMeetingTitle = (TextView)arg1.findViewById(R.id.text_meeting_title);
				holder.m_textAddress = (TextView)arg1.findViewById(R.id.text_address);
				holder.m_textTime = (TextView)arg1.findViewById(R.id.text_time);
				holder.m_textTicket = (TextView)arg1.findViewById(R.id.text_ticket);
				                    
				arg1.setTag(holder);        
			}
			else {
				
				holder = (ViewHolder)arg1.getTag();
			}
			
			ImsMeetingTicket imsMeetingTicket = m_application.m_IMCImpl.GetMeetingTicket().get(arg0);
			holder.m_textMeetingTitle.setText(imsMeetingTicket.m_imsMeeting.m_szName);
			holder.m_textAddress.setText(imsMeetingTicket.m_imsMeeting.m_szAddress);
			holder.m_textTime.setText(CMTool.getAllTime(imsMeetingTicket.m_imsMeeting.m_ulStartTime));
			
			//判断门票是否过期
			if (CMTool.getCompareToTime(imsMeetingTicket.m_imsMeeting.m_ulEndTime)) {
				
				holder.m_textTicket.setText("过期票券");
				holder.m_textTicket.setBackgroundResource(R.drawable.meeting_ticket_expired);
			}
			else
			{
				// Status 1 and 2 have their own badges; any other value, including 0, falls to the
				// last branch. Each branch sets both text and background so a recycled row never
				// keeps the previous row's badge.
				if (imsMeetingTicket.m_ulStatus == 1) {
					holder.m_textTicket.setText("马上取票");
					holder.m_textTicket.setBackgroundResource(R.drawable.meeting_ticket_get);
				} else if (imsMeetingTicket.m_ulStatus == 2) {
					holder.m_textTicket.setText("审核拒绝");
					holder.m_textTicket.setBackgroundResource(R.drawable.meeting_ticket_regect);
				} else {
					holder.m_textTicket.setText("等待审核");
					holder.m_textTicket.setBackgroundResource(R.drawable.meeting_ticket_verify);
				}
				
			}
				
			
			return arg1;
		}
		
		
		public class ViewHolder {
			
			public TextView m_textMeetingTitle;
			public TextView m_textAddress;
			public TextView m_textTime;
			public TextView m_textTicket;
		}
		
		
    }


	@Override
	public void onReflash() {
		
		// The Handler binds to the calling thread's Looper, so the delayed refresh runs on that
		// thread.
		Handler handle = new Handler();
		handle.postDelayed(new Runnable() {
			
			@Override
			public void run() {

				GetMeetingTicketList();
				
				SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				Date date = new  Date(System.currentTimeMillis());
				m_szTime = format.format(date);
				//重置
				m_listMeetingTicket.ReflashComplete();
				//刷新时间
				m_listMeetingTicket.ReflashTime(m_szTime);
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		// No paging exists; a load-more request only removes the footer.
		m_listMeetingTicket.RemoveFooterView();
	}

	//获取会议门票列表
	private void GetMeetingTicketList()
	{
		  
	    String szSSID =  m_application.m_szSessionId;
	     
	  	JsonArrayRequest jsonRequest = m_application.m_responseSuccess.GetMeetingTicketList(szSSID);
	  	// This tag must match the one passed to cancelAll on the back paths.
	  	jsonRequest.setTag("meetinglist");
	  	// The list is emptied when asked for again, so the reply replaces it; other replies that
	  	// reach this listener (an edited ticket) leave the rest of it alone.
	  	m_application.m_IMCImpl.GetMeetingTicket().clear();
	  	// Notifying right after clear keeps the ListView's count in step with the now-empty list
	  	// while the request is in flight.
	  	RefreshMeetingTicketList();
	    	    	 
	  	m_queue.add(jsonRequest);
	}
	 
	
	 /**
	  * A failing element is printed and skipped while the loop goes on. Example: a three-element
	  * reply whose second element throws still adds the first and third tickets. The closing
	  * notify also covers replies that add nothing.
	  */
	 @Override
		public void OnHttpRequestSuccess(JSONArray jsonArray) {

			 for (int ii	= 0; ii < jsonArray.length();ii++)
			 {
				 try {
					
					 String szJsonArray = jsonArray.getString(ii);
					 CmdPacket cmdPacket = new CmdPacket();
	   				  
					 cmdPacket.SetString(szJsonArray);
					 OnC2SReceivedPacket(cmdPacket);
					 
				} catch (Exception e) {

					e.printStackTrace();
				}
			 }
			 
			 m_adapter.notifyDataSetChanged();
		
		}

		/**
		 * Errors are ignored, so a failed refresh leaves the list as cleared.
		 */
		@Override
		public void OnHttpRequestError(String szErrorMsg) {
			
	
		}
}
