/*
 * Shows one ticket, looked up by the "meetingticketid" intent extra (0 when absent), with its
 * meeting, holder and price details and a QR sign-in code. The code image is loaded from a
 * per-ticket bitmap file when one exists; otherwise it is generated and passed to
 * CMTool.saveTicketBitmap. The activity registers for application packets in onCreate and
 * unregisters in onDestroy. A SIGNIN_MEETING_TICKET reply with ret "ok" replaces this ticket in
 * the shared list with the reply's version at index 0, at most once per instance. The
 * extra-details section is toggled by three views and tracked in m_bOpened.
 */
package cn.valvolia.meeting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsMeetingTicket;

import com.google.zxing.WriterException;

import java.io.File;

public class MeetingTicketDetailActivity extends BaseActivity implements IPacketNotify, View.OnClickListener{

	private TextView m_editTitle;
	private Button m_btnBack;
	/**
	 * Counts sign-in successes applied to the shared list; only the first, when it is 0, changes
	 * the list.
	 */
	private int m_nScanCount = 0;
	private ImageView m_imageScan;
	private TextView m_textCode;
	private TextView m_textTitle;
	private TextView m_textOrganizer;
	private TextView m_textTime;
	private TextView m_textAddress;
	private TextView m_textMoreDetail;
	private ImageView m_imageMoreDetailOpen;
	private ImageView m_imageMoreDetailClose;
	private LinearLayout m_layoutMoreDetail;
	private TextView m_textName;
	private TextView m_textMobile;
	private TextView m_textEmail;
	private TextView m_textTicketType;
	private TextView m_textTicketPrice;
	private TextView m_textTicketTime;
	private LinearLayout m_layoutTicketTail;
	private TextView m_textTicketState;
	
	private MyApplication m_application;
	/**
	 * Used both to look up the ticket and to name its cached QR bitmap.
	 */
	private long m_ulMeetingTicketID;
	/**
	 * True while m_layoutMoreDetail is shown; the text toggles it, and the two icons set it
	 * directly.
	 */
	private boolean m_bOpened = false;
	
	private ImsMeetingTicket m_imsMeetingTicket;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    			
    	setContentView(R.layout.activity_meeting_ticket_detail);
    	
		m_editTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_imageScan = (ImageView)findViewById(R.id.image_scan);
		m_textCode = (TextView)findViewById(R.id.text_code);
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_textOrganizer = (TextView)findViewById(R.id.text_organizer);
		m_textTime = (TextView)findViewById(R.id.text_time);
		m_textAddress = (TextView)findViewById(R.id.text_address);
		m_textMoreDetail = (TextView)findViewById(R.id.text_more_detail);
		m_textMoreDetail.setOnClickListener(this);
		m_imageMoreDetailOpen = (ImageView)findViewById(R.id.image_more_detail_open);
		m_imageMoreDetailOpen.setOnClickListener(this);
		m_imageMoreDetailClose = (ImageView)findViewById(R.id.image_more_detail_close);
		m_imageMoreDetailClose.setOnClickListener(this);
		m_layoutMoreDetail = (LinearLayout)findViewById(R.id.layout_more_detail);
		m_textName = (TextView)findViewById(R.id.text_name);
		m_textMobile = (TextView)findViewById(R.id.text_mobile);
		m_textEmail = (TextView)findViewById(R.id.text_email);
		m_textTicketType = (TextView)findViewById(R.id.text_ticket_type);
		m_textTicketPrice = (TextView)findViewById(R.id.text_ticket_price);
		m_textTicketTime  = (TextView)findViewById(R.id.text_expire_time);
		m_layoutTicketTail = (LinearLayout)findViewById(R.id.layout_ticket_tail);
		m_textTicketState = (TextView)findViewById(R.id.text_ticket_state);
		
		
		m_editTitle.setText("我的票券");
		
		m_application = (MyApplication)this.getApplication();
    	
		m_application.AddPacketNotifyListener(this);
    	
		m_imsMeetingTicket = new ImsMeetingTicket();
		
    	m_ulMeetingTicketID =  getIntent().getLongExtra("meetingticketid", 0);
    	
		// Must run after every findViewById above, since it writes into those views.
		TicketDetail();
		
		
		m_btnBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
    		
    	});
	}
  	
	//票券详情页
	private void TicketDetail() {
		
		m_imsMeetingTicket = m_application.m_IMCImpl.GetMeetingTicketInfo(m_ulMeetingTicketID);
		
		m_textCode.setText("NO.:"+m_imsMeetingTicket.m_szCode);
		m_textTitle.setText(m_imsMeetingTicket.m_imsMeeting.m_szName);
		m_textOrganizer.setText(m_imsMeetingTicket.m_imsMeeting.m_szOrganizer);
		
		String szStartTime = CMTool.getAllTime(m_imsMeetingTicket.m_imsMeeting.m_ulStartTime);
		String szEndTime = CMTool.getAllTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime);
		String szTime = szStartTime+"~"+szEndTime;
		m_textTime.setText(szTime);
		m_textAddress.setText(m_imsMeetingTicket.m_imsMeeting.m_szAddress);
		
		m_textName.setText(m_imsMeetingTicket.m_szName);
		m_textMobile.setText(m_imsMeetingTicket.m_szMobile);
		m_textEmail.setText(m_imsMeetingTicket.m_szEmail);
		m_textTicketType.setText(m_imsMeetingTicket.m_imsMeeting.m_szTicketType);
		// Null, empty or exactly "0" shows the free label; any other text, such as "0.00", is
		// shown with the currency suffix.
		if (m_imsMeetingTicket.m_imsMeeting.m_szTicketPrice == null || m_imsMeetingTicket.m_imsMeeting.m_szTicketPrice.equals("") || m_imsMeetingTicket.m_imsMeeting.m_szTicketPrice.equals("0")) {
			m_textTicketPrice.setText("免费");
		}
		else {
			m_textTicketPrice.setText(m_imsMeetingTicket.m_imsMeeting.m_szTicketPrice+"元");
		}
		
		// The expiry label shows the meeting's end time, the same value the expiry check below
		// uses.
		m_textTicketTime.setText(szEndTime);
		
		//判断门票是否过期
		if (CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime)) {
			
			// Only the expired case changes the tail background and state text; otherwise the
			// layout's defaults stay.
			m_layoutTicketTail.setBackgroundResource(R.drawable.meeting_ticket_bg_other_statu);
			m_textTicketState.setText("票劵已过期");
		}
		
		//判断签到二维码本地是否存在
		String path = String.format(CMTool.PIC_DIR + "/%s/%s-%s.bmp",
				"ticket", m_ulMeetingTicketID, "ticketscan");
		File file = new File(path);
		if (file.exists()) {
			
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			m_imageScan.setImageBitmap(bitmap);
		}
		else {
			//生成签到二维码
			try {
				
				// The QR content is a fixed URL carrying the ticket code as its ticketcode query
				// value.
				String szContents = "http://app.meetings.example/?ticketcode="+m_imsMeetingTicket.m_szCode;
				Bitmap bitmap = CMTool.Create2DCode(this, szContents);
				
				// Saved under the same id used in the cache path above.
				CMTool.saveTicketBitmap(bitmap, m_ulMeetingTicketID);
				
				m_imageScan.setImageBitmap(bitmap);
				
			} catch (WriterException e) {
				
				// If encoding fails, nothing is saved and the QR view is left without an image.
				e.printStackTrace();
			}			
		}
	}
	
  	@Override
  	protected void onDestroy() {
  		super.onDestroy();
  		
  		m_application.RemovePacketNotifyListener(this);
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
	public void onClick(View v) {
  		
		// The same handler serves the more-detail text and both arrow icons; their visibility and
		// m_bOpened are always changed together.
		switch(v.getId())
		{
		case R.id.text_more_detail:
			
			if (!m_bOpened) {
				
				m_imageMoreDetailOpen.setVisibility(View.GONE);
				m_imageMoreDetailClose.setVisibility(View.VISIBLE);
				m_layoutMoreDetail.setVisibility(View.VISIBLE);
				
				m_bOpened = true;
			}
			else {
				m_imageMoreDetailOpen.setVisibility(View.VISIBLE);
				m_imageMoreDetailClose.setVisibility(View.GONE);
				m_layoutMoreDetail.setVisibility(View.GONE);
				
				m_bOpened = false;
			}
			
			break;
		case R.id.image_more_detail_open:
			
			m_imageMoreDetailOpen.setVisibility(View.GONE);
			m_imageMoreDetailClose.setVisibility(View.VISIBLE);
			m_layoutMoreDetail.setVisibility(View.VISIBLE);
			
			m_bOpened = true;
			break;
		case R.id.image_more_detail_close:
			
			m_imageMoreDetailOpen.setVisibility(View.VISIBLE);
			m_imageMoreDetailClose.setVisibility(View.GONE);
			m_layoutMoreDetail.setVisibility(View.GONE);
			
			m_bOpened = false;
			break;
		default:
			break;
		}
		
	}
  	
  	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
  		String szXNS =  InCmdPacket.GetXns();
  		String szCmd = InCmdPacket.GetCmd();
  		if (szXNS.equals("XNS_IM") == false)
  			return ;		
  		
  		if (szCmd.equals("SIGNIN_MEETING_TICKET")) {
  			//签到门票
  			SigninMeetingTciket(InCmdPacket);
  		}
  				
		
	}

  	/**
  	 * On ret "ok" the first success builds a ticket from the reply, removes m_imsMeetingTicket
  	 * from the shared list and inserts the new one at index 0. Later successes only show the
  	 * toast. The fields on this screen are not redrawn from the reply.
  	 */
  	private void SigninMeetingTciket(CmdPacket inCmdPacket) {
  		
  		String szRet = inCmdPacket.GetAttrib("ret"); 
  		if (szRet.equals("ok")) {
  			
  			if (m_nScanCount == 0)
  			{
	  			ImsMeetingTicket ticket = new ImsMeetingTicket();
	  			m_application.m_IMCImpl.PopCmdPacketToImsMeetingTicket(inCmdPacket, ticket);
	  			
	  			m_application.m_IMCImpl.GetMeetingTicket().remove(m_imsMeetingTicket);
	  			m_application.m_IMCImpl.GetMeetingTicket().add(0, ticket);
	  			m_nScanCount++;
  			}
  			Toast.makeText(this, "签到成功", Toast.LENGTH_SHORT).show();
  		} else {
  			
  			Toast.makeText(this, "签到失败", Toast.LENGTH_SHORT).show();
  		}
  	}
}
