/*
 * Shows the detail of one meeting registration: the meeting and registrant fields, any extra form
 * answers, and a four-step timeline of submit, review, check-in and completion. How the timeline
 * looks depends on the ticket's status, its sign-in flag and the meeting's times. onResume takes
 * the ticket parcel from the launching intent, and InitMeetingTicketDetil refreshes it through
 * m_application.m_IMCImpl before painting the views; onActivityResult repaints after the edit
 * screen returns. The click handlers read m_imsMeetingTicket at click time, together with the
 * string tags InitMeetingTicketDetil puts on m_btnTicket and m_layoutUnverifyInfor, which decide
 * whether those taps open anything.
 */
package cn.valvolia.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsMeetingTicket;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingSignOKActivity extends BaseActivity {
	/**
	 * Request code for the edit screen opened from the rejected-review row; onActivityResult does
	 * not check it, so any OK result that carries data triggers a repaint.
	 */
	private static final int TRANSLATE_NUMBER = 100;
    private Button m_btnBack;
    private TextView m_editTitle;
    private TextView m_btnRight;
    private TextView m_textHint;
    
    private TextView m_textMeetingName;
    private TextView m_textTicketPrice;
    private TextView m_textOverTime;
    private TextView m_textName;
    private TextView m_textEmail;
    private TextView m_textMobile;
    private LinearLayout m_LayoutOther;
    
    private ImageView m_imageSubmit;
    private TextView m_textSubmitTimeLine;
    private ImageView m_imageCheck;
    private TextView m_textLineCheck;
    private ImageView m_imageSignIn;
    private TextView m_textLineSignIn;
    private ImageView m_imageCheckComplete;
    
    private TextView m_textSubmit;
    private TextView m_textSubmitTime;
    /**
     * Its tag is "1" only for a rejected ticket (status 2), and the later end-time block resets it
     * to "0"; only with "1" does a tap open MeetingEditActivity.
     */
    private RelativeLayout m_layoutUnverifyInfor;
    private ImageView m_imageUnverify;
    private TextView m_textVerifyInfor;
    private TextView m_textVerifyTime;
    private TextView m_textSignIn;
    private TextView m_textSignInTime;
    private TextView m_textComplete;
    private TextView m_textCompleteTime;
    /**
     * Tagged "1" for an approved ticket and for any ticket that reaches the end-time block in
     * InitMeetingTicketDetil; with "1" a tap opens the ticket detail, otherwise a wait-for-review
     * toast appears.
     */
    private Button m_btnTicket;
    
    private MyApplication m_application;
    /**
     * Holds an empty ticket until onResume replaces it with the intent's parcel;
     * InitMeetingTicketDetil may then swap it for the backend copy.
     */
    private ImsMeetingTicket m_imsMeetingTicket;
    private long m_ulMeetingTicketID;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_meeting_sign_ok);
        
        m_editTitle = (TextView)this.findViewById(R.id.edit_text);
        m_btnBack = (Button)this.findViewById(R.id.button_back);
        m_btnRight = (TextView)this.findViewById(R.id.text_right);
        m_textHint = (TextView)this.findViewById(R.id.text_hint);
        
        m_textMeetingName = (TextView)this.findViewById(R.id.text_meeting_name);
        m_textTicketPrice = (TextView)this.findViewById(R.id.text_ticket_price);
        m_textOverTime = (TextView)this.findViewById(R.id.text_over_time);
        m_textName = (TextView)this.findViewById(R.id.text_name);
        m_textEmail = (TextView)this.findViewById(R.id.text_email);
        m_textMobile = (TextView)this.findViewById(R.id.text_mobile);
        m_LayoutOther = (LinearLayout)this.findViewById(R.id.layout_other);
        
        m_imageSubmit = (ImageView)this.findViewById(R.id.image_submit);
        m_textSubmitTimeLine = (TextView)this.findViewById(R.id.text_submit_time_line);
        m_imageCheck = (ImageView)this.findViewById(R.id.image_check);
        m_textLineCheck = (TextView)this.findViewById(R.id.text_line_check);
        m_imageSignIn = (ImageView)this.findViewById(R.id.image_sign_in);
        m_textLineSignIn = (TextView)this.findViewById(R.id.text_line_sign_in);
        m_imageCheckComplete = (ImageView)this.findViewById(R.id.image_check_complete);
        
        m_textSubmit = (TextView)this.findViewById(R.id.text_submit);
        m_textSubmitTime = (TextView)this.findViewById(R.id.text_submit_time);
        m_layoutUnverifyInfor = (RelativeLayout)this.findViewById(R.id.layout_unverify_infor);
        m_imageUnverify = (ImageView)this.findViewById(R.id.image_unverify);
        m_textVerifyInfor = (TextView)this.findViewById(R.id.text_verify_infor);
        m_textVerifyTime = (TextView)this.findViewById(R.id.text_verify_time);
        m_textSignIn = (TextView)this.findViewById(R.id.text_sign_in);
        m_textSignInTime = (TextView)this.findViewById(R.id.text_sign_in_time);
        m_textComplete = (TextView)this.findViewById(R.id.text_complete);
        m_textCompleteTime = (TextView)this.findViewById(R.id.text_complete_time);
        m_btnTicket = (Button)this.findViewById(R.id.button_ticket);
        
        m_application = (MyApplication) this.getApplication();
        
        m_editTitle.setText("报名详情");
        m_btnRight.setVisibility(View.VISIBLE);
        m_btnRight.setText("继续报名");
        //获取传过来的会议票券Id
        m_ulMeetingTicketID = this.getIntent().getLongExtra("meetingticketid", 0);
        m_imsMeetingTicket = new ImsMeetingTicket();
        
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		m_btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the checks InitMeetingTicketDetil used to grey this button, because the
				// greyed button still receives clicks; the end-time result picks which message
				// shows when either check is true.
				if(CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulTicketOverTime) 
						|| CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime)) {//报名结束，不能继续了
					if(CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime)) {
						Toast.makeText(MeetingSignOKActivity.this, "会议已结束", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MeetingSignOKActivity.this, "报名已结束", Toast.LENGTH_SHORT).show();
					}
				} else {
					// Quota equal to people counts as full: with quota 50 and 50 people the toast
					// appears and no screen opens.
					if(m_imsMeetingTicket.m_imsMeeting.m_ulQuota <= m_imsMeetingTicket.m_imsMeeting.m_ulPeople) {
						Toast.makeText(MeetingSignOKActivity.this, "报名已满", Toast.LENGTH_SHORT).show();	
					} else {
						Intent intent = new Intent(MeetingSignOKActivity.this, MeetingSignUpActivity.class);
						intent.putExtra("mark", "continue");
						intent.putExtra("meetingid", m_imsMeetingTicket.m_imsMeeting.m_ulMeetingID);
						intent.putExtra("quota", m_imsMeetingTicket.m_imsMeeting.m_ulQuota);
						intent.putExtra("people", m_imsMeetingTicket.m_imsMeeting.m_ulPeople);
						intent.putExtra("meeting_name", m_imsMeetingTicket.m_imsMeeting.m_szName);
						intent.putExtra("ticket_price", m_imsMeetingTicket.m_imsMeeting.m_szTicketPrice);
						intent.putExtra("ticket_overtime", m_imsMeetingTicket.m_imsMeeting.m_ulTicketOverTime);
						intent.putExtra("ticket_setting", m_imsMeetingTicket.m_imsMeeting.m_szTicketSetting);
						// A major ticket id of 0 marks this ticket as the main one, so its own id
						// is passed; otherwise its existing main ticket id is passed, so the new
						// registration refers to that main ticket rather than to this one.
						if(m_imsMeetingTicket.m_ulMajorTicketID == 0) {
							intent.putExtra("ticket_majorticketid", m_imsMeetingTicket.m_ulTicketID);
						} else {
							intent.putExtra("ticket_majorticketid", m_imsMeetingTicket.m_ulMajorTicketID);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						// Finishing after the start keeps this screen from staying under the
						// sign-up form.
						finish();
						
					}
				}
			}
		});
		//审核未通过的编辑界面
		m_layoutUnverifyInfor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row receives taps in every state; only a tag of "1" opens the editor.
				if(m_layoutUnverifyInfor.getTag().equals("1")) {
					Intent intent = new Intent(MeetingSignOKActivity.this, MeetingEditActivity.class);
					intent.putExtra("meetingticketid", m_imsMeetingTicket.m_ulTicketID);
					// Started for a result so onActivityResult can repaint with the edited data.
					MeetingSignOKActivity.this.startActivityForResult(intent, TRANSLATE_NUMBER);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		//审核成功后查看电子票券
		m_btnTicket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_btnTicket.getTag().equals("1")) {
					Intent intent = new Intent(MeetingSignOKActivity.this, MeetingTicketDetailActivity.class);
					intent.putExtra("meetingticketid", m_imsMeetingTicket.m_ulTicketID);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Toast.makeText(MeetingSignOKActivity.this, "还未审核通过，请等待...", Toast.LENGTH_SHORT).show();
				}
			}
		});
 	}
	@Override
	protected void onResume() {
		super.onResume();
		//清空界面内容
		m_LayoutOther.removeAllViews();
		//主页面传过来的报名信息
		m_imsMeetingTicket = (ImsMeetingTicket) this.getIntent().getParcelableExtra("meetingticket");
		InitMeetingTicketDetil();
	}
	private void InitMeetingTicketDetil() {
		//从后台获取一遍数据，更新数据
		ImsMeetingTicket imsMeetingTicket = m_application.m_IMCImpl.GetMeetingTicketInfo(m_imsMeetingTicket.m_ulTicketID);
		if(imsMeetingTicket != null) {
			m_imsMeetingTicket = imsMeetingTicket;
		}
		m_textMeetingName.setText(m_imsMeetingTicket.m_imsMeeting.m_szName);
		// Price text is trimmed before the checks: " 50 " shows "50元", "" or "0" shows free, and
		// "0.00" is not equal to "0", so it shows "0.00元".
		String ticketPrice = m_imsMeetingTicket.m_imsMeeting.m_szTicketPrice.trim();
		if(ticketPrice != null && !ticketPrice.equals("") && !ticketPrice.equals("0")) {
			m_textTicketPrice.setText(ticketPrice + "元");
		} else {
			m_textTicketPrice.setText("免费");
		}
		m_textOverTime.setText(CMTool.getAllTime(m_imsMeetingTicket.m_imsMeeting.m_ulTicketOverTime));
		m_textName.setText(m_imsMeetingTicket.m_szName);
		m_textEmail.setText(m_imsMeetingTicket.m_szEmail);
		m_textMobile.setText(m_imsMeetingTicket.m_szMobile);
		//自定义的报名信息
		try {
			// m_szOther is read as a JSON object of extra form answers: {"dept":"sales"} adds one
			// row reading "dept：sales". Text that is not a JSON object adds no rows, and a failure
			// partway keeps the rows already added.
			JSONObject jsonObject = new JSONObject(m_imsMeetingTicket.m_szOther);
			Iterator<String> iterator = jsonObject.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				String value = jsonObject.getString(key);
				m_LayoutOther.addView(createView(key + "：" + value));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		m_textSubmitTime.setText(CMTool.getAllTime(m_imsMeetingTicket.m_ulAddTime));
		// Status values handled below are 0 awaiting review, 1 approved and 2 rejected, judged by
		// the hint each branch shows; any other value skips all three branches and sets no tags.
		long ms_ulStatus = m_imsMeetingTicket.m_ulStatus;
		// Only restyles the right button; the quota check runs only while both time checks are
		// false, and the click handler repeats the same tests.
		if(CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulTicketOverTime) 
				|| CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime)) {//报名结束，不能继续了
			if(CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime)) {
				m_btnRight.setText("会议结束");
				m_btnRight.setBackgroundResource(R.drawable.selector_shape_gray_sharp);
				m_btnRight.setTextColor(getResources().getColor(R.color.border_color));
			} else {
				m_btnRight.setText("报名结束");
				m_btnRight.setBackgroundResource(R.drawable.selector_shape_gray_sharp);
				m_btnRight.setTextColor(getResources().getColor(R.color.border_color));
			}
		} else {
			if(m_imsMeetingTicket.m_imsMeeting.m_ulQuota <= m_imsMeetingTicket.m_imsMeeting.m_ulPeople) {
				m_btnRight.setText("报名已满");
				m_btnRight.setBackgroundResource(R.drawable.selector_shape_gray_sharp);
				m_btnRight.setTextColor(getResources().getColor(R.color.border_color));
			}
		}
		if(ms_ulStatus == 0) {
			m_textHint.setText("恭喜您，申请已提交，请等待审核！");
			
			m_textVerifyInfor.setTextColor(getResources().getColor(R.color.meeting_uncheck));
			m_textVerifyInfor.setText("未审核");
			m_imageCheck.setImageResource(R.drawable.image_uncheck);
			m_textVerifyTime.setText("");
			m_imageUnverify.setVisibility(View.GONE);
			m_btnTicket.setTag("0");
			m_layoutUnverifyInfor.setTag("0");
		} else if(ms_ulStatus == 1) {
			m_textHint.setText("恭喜您，已经审核通过，请持票券准时参加会议！");
			//审核成功的
			m_imageCheck.setImageResource(R.drawable.image_check);
			m_textVerifyInfor.setText("审核通过");
			m_textVerifyInfor.setTextColor(getResources().getColor(R.color.meeting_check));
			m_textLineCheck.setBackgroundColor(getResources().getColor(R.color.meeting_line_check));
			m_textVerifyTime.setText(CMTool.getAllTime(m_imsMeetingTicket.m_ulVerifyTime));
			m_layoutUnverifyInfor.setTag("0");
			
			m_btnTicket.setTag("1");
			m_btnTicket.setBackgroundResource(R.drawable.shape_next_btn);
			m_btnTicket.setTextColor(getResources().getColor(R.color.white));
			//已经签到了
			if(m_imsMeetingTicket.m_ulSignin == 1) {
				// The completion step below is nested inside this sign-in block, so it is marked
				// done only for an approved, signed-in ticket whose end-time check is true, and it
				// shows the meeting's end time.
				m_imageSignIn.setImageResource(R.drawable.image_check);
				m_textSignIn.setText("报到");
				m_textSignIn.setTextColor(getResources().getColor(R.color.meeting_check));
				m_textSignInTime.setText(CMTool.getAllTime(m_imsMeetingTicket.m_ulSigninTime));
				m_textLineSignIn.setBackgroundColor(getResources().getColor(R.color.meeting_line_check));
				m_btnTicket.setText("    查   看   票   券    ");
			//会议已经结束
			if(CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime)) {
				m_textHint.setText("恭喜您，会议已经完成！");
				//会议结束
				m_textComplete.setText("完成");
				m_textComplete.setTextColor(getResources().getColor(R.color.meeting_check));
				m_imageCheckComplete.setImageResource(R.drawable.image_check);
				m_textCompleteTime.setText(CMTool.getAllTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime));
			}
		}
		} else if(ms_ulStatus == 2) {
			m_textHint.setText("您好，审核未通过，请核实并修改参报名信息！");
			m_imageCheck.setImageResource(R.drawable.image_check_reject);
			m_textVerifyInfor.setTextColor(getResources().getColor(R.color.red_color));
			m_textVerifyInfor.setText("审核未通过，请点击修改");
			m_textLineCheck.setBackgroundColor(getResources().getColor(R.color.meeting_line_uncheck));
			
			m_textVerifyTime.setText(CMTool.getAllTime(m_imsMeetingTicket.m_ulVerifyTime));
			m_imageUnverify.setVisibility(View.VISIBLE);
			m_layoutUnverifyInfor.setTag("1");
			m_btnTicket.setTag("0");
		}
		//会议已经结束
		if(CMTool.getCompareToTime(m_imsMeetingTicket.m_imsMeeting.m_ulEndTime)
				&& !(ms_ulStatus == 1 && m_imsMeetingTicket.m_ulSignin == 1)) {
			// Runs after the status branches and overrides them when the end-time check is true,
			// except for an approved ticket that is already signed in, which keeps its completed
			// timeline. For example, a pending ticket (status 0) of an ended meeting ends with all
			// steps grey, the expired hint, and a ticket button tagged "1" but drawn with the
			// disabled shape.
			m_textHint.setText("您好，票券已过期！");
			//提交
			m_imageSubmit.setImageResource(R.drawable.image_uncheck);
			m_textSubmitTimeLine.setBackgroundColor(getResources().getColor(R.color.meeting_line_uncheck));
			m_textSubmit.setTextColor(getResources().getColor(R.color.meeting_uncheck));
			//审核
			m_imageCheck.setImageResource(R.drawable.image_uncheck);
			m_textVerifyInfor.setTextColor(getResources().getColor(R.color.meeting_uncheck));
			m_textLineCheck.setBackgroundColor(getResources().getColor(R.color.meeting_line_uncheck));
			// A zero time is skipped, leaving whatever the status branch wrote in that text view.
			if(m_imsMeetingTicket.m_ulVerifyTime != 0) {
				m_textVerifyTime.setText(CMTool.getAllTime(m_imsMeetingTicket.m_ulVerifyTime));
			}
			//报到
			m_imageSignIn.setImageResource(R.drawable.image_uncheck);
			m_textLineSignIn.setBackgroundColor(getResources().getColor(R.color.meeting_line_uncheck));
			m_textSignIn.setTextColor(getResources().getColor(R.color.meeting_uncheck));
			if(m_imsMeetingTicket.m_ulSigninTime != 0) {
				m_textSignInTime.setText(CMTool.getAllTime(m_imsMeetingTicket.m_ulSigninTime));
			}
			//完成是未完成
			m_imageCheckComplete.setImageResource(R.drawable.image_uncheck);
			m_textComplete.setTextColor(getResources().getColor(R.color.meeting_uncheck));
			
			// Every ticket that reaches this block loses the edit path and keeps the ticket detail
			// reachable.
			m_layoutUnverifyInfor.setTag("0");
			m_btnTicket.setTag("1");
			m_btnTicket.setBackgroundResource(R.drawable.shape_next_btn_ban);
			m_btnTicket.setTextColor(getResources().getColor(R.color.border_color));
		}
	}
	private View createView(String txt) {
		// Inflating with a null parent drops the root's layout_* attributes, so the row takes
		// default parameters when m_LayoutOther.addView adds it.
		View view = LayoutInflater.from(this).inflate(R.layout.view_meeting_other, null); 
		TextView text_other = (TextView) view.findViewById(R.id.text_other);
		text_other.setText(txt);
		return view;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){  
         // The back key mirrors the back button, finishing with the left-to-right slide, and the
         // event is still passed to the superclass.
         if(keyCode==KeyEvent.KEYCODE_BACK){
        	finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
         }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//修改报名信息后返回，刷新显示
		if(resultCode == RESULT_OK && data != null) {
	        //清空界面上的数据
	        m_LayoutOther.removeAllViews();
	        m_ulMeetingTicketID = data.getLongExtra("meetingticketid", 0);
	        // Refetches by the shown ticket's id and repaints; onResume then clears the rows and
	        // repaints once more.
	        InitMeetingTicketDetil();
		}
	}
}
