/*
 * Collects sign-up details for a meeting, for the current user and for any extra attendees signed
 * up on their behalf, checks them, and then submits the attendees one at a time through Volley.
 * onCreate reads the meeting data from the Intent and turns the ticket setting JSON into
 * "title,flag" field specs. It then builds one EditText per spec (ids 1000+index), and each extra
 * attendee block adds its own fields (ids (block+1)*1000+index). The enter button checks every
 * visible block and submits the first attendee. Each FETCH_MEETING_TICKET reply that reaches
 * OnHttpRequestSuccess submits the next visible attendee, until the reply count equals the people
 * count and the success screen opens. A six-digit phone code is made on the device and sent by a
 * SOAP call on a worker thread, and an incoming SMS broadcast can fill it in.
 */
package cn.valvolia.meeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsMeetingTicket;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Registered in onCreate as a packet listener of m_responseSuccess, so replies to the join
 * requests come back through OnHttpRequestSuccess and OnHttpRequestError; onDestroy removes the
 * registration.
 */
public class MeetingSignUpActivity extends BaseActivity implements IHttpRequest {
	private TextView 			m_editTitle;
	private TextView 			m_btnRight;
	private Button				m_btnEnter;//报名按钮
	private Button 				m_btnBack;//返回
	private MyApplication		m_application;
	private TextView 			m_textMeetingName;//会议名称
	private TextView 			m_textTicketPrice;//会议价格
	private TextView 			m_textSellTime;//售票时间
	private EditText 			m_editCode;//验证码
	private TextView 			m_textSendCode;//发送验证码
	/**
	 * Each entry is "title,flag"; entries 0, 1 and 2 are always name, phone and email, and only
	 * the flag "y" marks a field as required.
	 */
	private List<String>    	m_dataList;//其他报名信息
	private RequestQueue 		m_queue;
	private LinearLayout 		m_layoutOther;
	private ImsMeetingTicket	m_ImsMeetingTicket;//会议票信息
	private SMSReceiver 		m_receiver;    //短信广播接收器
	private String				m_szMeetingName;//会议名称
	private String				m_szTicketSetting;//报名信息
	/**
	 * When null, fields are prefilled from the local user, a verification-code row follows the
	 * phone field and the code checks run; when set, all of that is skipped.
	 */
	private String				m_szMark;
	private String				m_szTicketPrice;//会议价格
	private long				m_ulMeetingID;//会议ID
	private long				m_ulTicketOverTime;//时间
	private long				m_ulQuota;//限制人数
	private long				m_ulPeople;//已报名人数
	/**
	 * Holds the pending SOAP send; the watcher thread in OnSendCode waits on it and reads its
	 * result.
	 */
	private FutureTask<Object> 	m_futureTask;//验证短信线程
	
	private final String 	 	SERVICE_URL = "http://sendmsg.example/SendMsg/SendMsgWebService.asmx";
	private final String 	 	SERVICE_NS = "http://tempuri.org/";
	private final String 	 	SEND_CODE = "Send";
	
	/**
	 * Number of field specs, read after AddData; every form block has exactly this many EditTexts.
	 */
	private int                 m_nCount;//传入报名信息条数
	/**
	 * Grows on every added attendee and never shrinks on cancel, so it is both the id of the
	 * newest block and the upper bound of the block loops.
	 */
	private int					m_nClickAddCount = 0;//用户点击的次数
	/**
	 * Count of added attendees not cancelled; the cancel handler decrements it.
	 */
	private int					m_nInsteadSignUpCount = 0;//用户代报名次数
	private long				m_ulMeetingTicketID = 0;//会议票ID
	/**
	 * Sent with every join request; if the Intent gave none, the first returned ticket id is used
	 * for the following attendees.
	 */
	private long                m_ulMajorTicketID = 0;//主云票ID
	/**
	 * Set on enter to one plus the active extra attendees; FetchMeetingTicket compares replies
	 * against it.
	 */
	private int					m_nPeopleCount;//需要报名的人数
	/**
	 * Number of FETCH_MEETING_TICKET replies handled so far, used to pick the next attendee to
	 * submit.
	 */
	private int 				m_nAddCount;//正在报名的人数

	/** 短信接收事件 */
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private String				m_szMobile = "";//手机号
	/**
	 * Six-digit code generated in OnSendCode; the enter button compares the typed code with it.
	 */
	private String 				m_szCode = "";//验证码
	/**
	 * Phone number the code was sent to; the main attendee's phone must still match it on enter.
	 */
	private String              m_szMobileTemp = "";//发送验证码时的手机号

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** 去标题栏 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_meeting_sign_up);

		m_editTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnRight = (TextView) findViewById(R.id.text_right);
		m_btnEnter = (Button) findViewById(R.id.button_enter);
		m_textMeetingName = (TextView) findViewById(R.id.text_meeting_name);
		m_textTicketPrice = (TextView) findViewById(R.id.text_ticket_price);
		m_textSellTime = (TextView) findViewById(R.id.text_sell_time);
		m_layoutOther = (LinearLayout) findViewById(R.id.layout_other);

		m_editTitle.setText("报名信息");
		m_btnRight.setVisibility(View.VISIBLE);
		m_btnRight.setText("代报名");

		//获取Application对象
		m_application = (MyApplication) getApplication();
		//Volley请求队列
		m_queue = m_application.getmRequestQueue();
		//注册通知
		m_application.m_responseSuccess.AddPacketNotifyListener((IHttpRequest)this);
		
		// 创建会议票
		m_ImsMeetingTicket = new ImsMeetingTicket();
		//其他信息List
		m_dataList = new ArrayList<String>();
		
		/** 获取到传过来的数据 */
		Intent intent = MeetingSignUpActivity.this.getIntent();
		// Absent long extras fall back to 0.
		m_ulMeetingID = intent.getLongExtra("meetingid", 0);
		m_szMeetingName = intent.getStringExtra("meeting_name");
		m_ulQuota = intent.getLongExtra("quota", 0);
		m_ulPeople = intent.getLongExtra("people", 0);
		m_szTicketPrice = intent.getStringExtra("ticket_price");
		m_ulTicketOverTime = intent.getLongExtra("ticket_overtime", 0);
		m_szTicketSetting = intent.getStringExtra("ticket_setting");
		m_szMark = intent.getStringExtra("mark");
		// Left at 0 when absent, so FetchMeetingTicket can fill it from the first ticket.
		if(intent.getLongExtra("ticket_majorticketid", 0) != 0)
			m_ulMajorTicketID = intent.getLongExtra("ticket_majorticketid", 0);
		
		// Must run after m_szTicketSetting is read, since AddData calls isEmpty on it.
		m_dataList = AddData();
		
		m_textMeetingName.setText(m_szMeetingName.toString());
		// A missing, empty or "0" price shows as free; otherwise the price gets the yuan suffix.
		if(m_szTicketPrice == null || m_szTicketPrice.equals("") || m_szTicketPrice.equals("0"))
		{
			m_textTicketPrice.setText("免费");
		}
		else
		{
			m_textTicketPrice.setText(m_szTicketPrice+"元");
		}
		
		m_textSellTime.setText(CMTool.getAllTime(m_ulTicketOverTime));
		
		// Must be set before initMeetingDetil, which builds one row per spec.
		m_nCount = m_dataList.size();

		/** 初始化报名信息 */
		initMeetingDetil();

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MeetingSignUpActivity.this.finish();
				MeetingSignUpActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		/** 代报名 */
		m_btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Caps added blocks at 100 (ids 1 to 100) regardless of how many were cancelled.
				if(m_nClickAddCount > 99)
				{
					Toast.makeText(MeetingSignUpActivity.this, "待报名已经点击100次，无法继续添加", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The incremented count must still be below the quota for a block to be added,
					// e.g. quota 10 with 8 signed up gives 9 < 10, so it adds; with 9 signed up it
					// gives 10, so it refuses.
					m_ulPeople++;
					if(m_ulQuota>m_ulPeople) {
						m_nClickAddCount++;
						m_nInsteadSignUpCount++;
						initMeetingMore();
					} else {
						Toast.makeText(MeetingSignUpActivity.this, "报名人数已到上限，不能继续添加", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		/** 报名 */
		m_btnEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The main attendee plus each added attendee not cancelled.
				m_nPeopleCount = m_nInsteadSignUpCount + 1;
				int nNum = 0;
				// Pass 1 is the main form; pass i > 1 is added block i-1. nNum is the attendee
				// number shown in messages and is decremented for hidden blocks. For example, with
				// block 1 cancelled and block 2 kept, pass 2 returns nNum to 1 and pass 3 reports
				// block 2 as attendee 2.
				for (int i = 1; i <= (m_nClickAddCount + 1); i++) {
					nNum ++;
					LinearLayout layoutMore = null;
					if (i > 1) {
						layoutMore = (LinearLayout) m_layoutOther.findViewById(i - 1);
					}
					if (i == 1 || (layoutMore != null && layoutMore.getVisibility() != View.GONE)) {
						/** 验证是否填写完整 */
						for (int j = 0; j < m_nCount; j++) {
							String szData = m_dataList.get(j);
							String []szGrade = szData.split(",");
							String szTitle = szGrade[0];
							// Matches the ids set in initMeetingDetil (1000+j for pass 1) and
							// initMeetingMore ((block+1)*1000+j), e.g. pass 3, field 1 gives 3001.
							int nID = i * 1000 + j;
							EditText editGrade = (EditText) m_layoutOther.findViewById(nID);
							if (szGrade[1].equals("y") && editGrade.getText().toString().trim().equals("")) { 
								Toast toast = Toast.makeText(MeetingSignUpActivity.this, "第" + nNum + "个参会者的" + szTitle + "信息不能为空，请填写", Toast.LENGTH_SHORT);
								toast.show();
								return;
							}
							/** 验证手机号 */
							if (j == 1 && !CMTool.getIsMobile(editGrade.getText().toString().trim())) {
								Toast toast = Toast.makeText(MeetingSignUpActivity.this, "第" + nNum + "个参会者的手机号有误，请填写正确的手机号！", Toast.LENGTH_SHORT);
								toast.show();
								return;
							}
							/** 验证验证码 */
							if (m_szMark == null && m_editCode != null && (m_editCode.getText().toString().equals("") || !m_szCode.equals(m_editCode.getText().toString())))
							{
								Toast toast = Toast.makeText(MeetingSignUpActivity.this, "", Toast.LENGTH_SHORT);
								toast.setText("请填写正确的验证码");
								toast.show();
								return;
							}
							// Only the main attendee's phone is tied to the code; changing it
							// after sending forces a new code.
							if(i == 1 && j == 1 && m_szMark == null && !editGrade.getText().toString().trim().equals(m_szMobileTemp)) {
								Toast toast = Toast.makeText(MeetingSignUpActivity.this, "", Toast.LENGTH_SHORT);
								toast.setText("手机号改变，请重新填写手机号和验证码");
								toast.show();
								return;
							}

							/** 验证邮箱 */
							if (j == 2 && !CMTool.getIsEmail(editGrade.getText().toString().trim())) {
								
								Toast toast = Toast.makeText(MeetingSignUpActivity.this, "第" + nNum + "个参会者的邮箱格式有误，请填写正确的邮箱！", Toast.LENGTH_SHORT);
								toast.show();
								return;
							}
							
							// GetMeetingTicketMobile returning true means this number is already
							// registered or pending for this meeting.
							if (j == 1 && m_application.m_IMCImpl.GetMeetingTicketMobile(m_ulMeetingID, editGrade.getText().toString().trim())) {
								
								Toast toast = Toast.makeText(MeetingSignUpActivity.this, "第" + nNum + "个参会者的手机号码已经报名或提交审核，请填写其他手机号报名！", Toast.LENGTH_SHORT);
								toast.show();
								return;
							}
						}
					} else {
						// Hidden (cancelled) block: undo the increment so later attendees keep
						// consecutive numbers.
						nNum = nNum - 1;
					}
				}

				/** 获取添加的其他信息 */
				JSONObject jsonObj = new JSONObject();
				// Only the main form's extra fields (ids 1003 and up) go into the JSON, keyed by
				// field title; indices 0 to 2 are sent as separate arguments.
				for (int k = 3;k < m_nCount;k++) {
					String szData = m_dataList.get(k);
					String []szGrade = szData.split(",");
					String szTitle = szGrade[0];
					int nID = k + 1000;
					EditText editGrade = (EditText) m_layoutOther.findViewById(nID);
					try {
						jsonObj.put(szTitle, editGrade.getText().toString().trim());                
					} catch (JSONException e) {
						e.printStackTrace();
					}   
				}

				/** 获取姓名,电话和邮箱 */
				EditText editName = (EditText) m_layoutOther.findViewById(1000);
				EditText editMoblie = (EditText) m_layoutOther.findViewById(1001);
				EditText editEmail = (EditText) m_layoutOther.findViewById(1002);
				String szName = editName.getText().toString().trim();
				String szMoblie = editMoblie.getText().toString().trim();
				String szEmail = editEmail.getText().toString().trim();
				// Only the first attendee is submitted here; FetchMeetingTicket submits the rest
				// as each reply arrives.
				String szOther = jsonObj.toString();
				/** 调用Http请求，加入会议 */
				JoinMeeting(szName, szMoblie, szEmail, szOther, m_ulMeetingID, m_ulMajorTicketID);
			}
		});

		/** 初始化短信广播接收器 */
		m_receiver = new SMSReceiver();
		/** 生成广播处理 */
		IntentFilter filter = new IntentFilter();
		/** 短信接收 */
		filter.addAction(SMS_RECEIVED_ACTION);
		/** 注册短信广播 */
		registerReceiver(m_receiver, filter);
	}

	private void JoinMeeting(String szName, String szMoblie, String szEmail, String szOther, long ulMeetingID, long ulMajorTicketID) {
		String szSSID = m_application.m_szSessionId;

		// Uses the stored session id; the request's result arrives through this activity's
		// IHttpRequest callbacks.
		JsonArrayRequest jsObjMeetingSignUpRequest = m_application.m_responseSuccess.JoinMeeting(szSSID, szName, szMoblie, szEmail, szOther, ulMeetingID, ulMajorTicketID);

		// The tag lets onDestroy cancel requests still queued.
		jsObjMeetingSignUpRequest.setTag("meetingsignup");

		m_queue.add(jsObjMeetingSignUpRequest);
	}

	/**
	 * Starts with the three fixed required fields, then adds one spec per key of the ticket
	 * setting JSON, with the key's value as the flag. A JSON parse error leaves only the fixed
	 * three.
	 */
	private List<String> AddData() {
		List<String> list = new ArrayList<String>();
		list.add("姓名,y");
		list.add("手机,y");
		list.add("邮箱,y");
		if(!m_szTicketSetting.isEmpty()) {
			try {
				JSONObject jsonObj = new JSONObject(m_szTicketSetting);
				Iterator iterator = jsonObj.keys();
				String key = null;
				String value = null;
				while (iterator.hasNext()) {
					key = (String) iterator.next();
					value = jsonObj.getString(key);
					list.add(key + "," + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/** 初始化报名信息 */
	private void initMeetingDetil() {
		// For each spec, adds a label row then an EditText with id 1000+i; the separator line is
		// hidden on the first row.
		for (int i=0;i<m_nCount;i++) {
			View viewOther = LayoutInflater.from(getApplication()).inflate(R.layout.view_meeting_sign_up, null);
			TextView textTitle = (TextView) viewOther.findViewById(R.id.text_title);
			TextView textGrade = (TextView) viewOther.findViewById(R.id.text_grade);
			View viewLine = (View) viewOther.findViewById(R.id.view_line);
			if (i == 0) {
				viewLine.setVisibility(View.GONE);
			} else {
				viewLine.setVisibility(View.VISIBLE);
			}
			String szData = m_dataList.get(i);
			String []szGrade = szData.split(",");
			String szTitle = szGrade[0];
			textTitle.setText(szTitle);
			if (szGrade[1].equals("y")) {
				textGrade.setText("（必填）");
			} else {
				textGrade.setText("（选填）");
			}
			
			/** 添加到布局中 */
			m_layoutOther.addView(viewOther);

			/** 添加内容 */
			EditText editText = new EditText(this);
			editText.setId(i + 1000);
			editText.setTextSize(14f);
			editText.setBackgroundResource(R.color.white_color);
			editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			editText.setPadding(20, 10, 0, 0);
			// Prefill comes from the local user only when m_szMark is null; the phone is prefilled
			// only if it passes the mobile check.
			if(i == 0 && m_szMark == null)
				editText.setText(m_application.GetLocalUserInfo().m_szNickName);
			if(i == 1) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				if(m_szMark == null && CMTool.getIsMobile(m_application.GetLocalUserInfo().m_szMobile))
					editText.setText(m_application.GetLocalUserInfo().m_szMobile);
			}
			if(i == 2){
				editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				if(m_szMark == null)
					editText.setText(m_application.GetLocalUserInfo().m_szEmail);
			}
			editText.setHint("请填写" + szTitle);

			/** 添加到布局中 */
			m_layoutOther.addView(editText);

			// The verification row goes right after the phone field; its send button first checks
			// that a network is available.
			if(i == 1 && m_szMark == null) {
				/** 添加手机验证 */
				View viewVerify = LayoutInflater.from(getApplication()).inflate(R.layout.view_meeting_moblie_verify, null);
				m_editCode = (EditText) viewVerify.findViewById(R.id.edit_code);
				m_textSendCode = (TextView) viewVerify.findViewById(R.id.text_sendcode);

				/** 获取验证码 */
				m_textSendCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!CMTool.CheckNetwork(MeetingSignUpActivity.this)) {
							Toast toast = Toast.makeText(MeetingSignUpActivity.this, "当前网络不可用，请检查网络设置", Toast.LENGTH_SHORT);
							toast.show();
						} else {
							OnSendCode(SEND_CODE);
						}
					}
				});

				/** 添加到布局中 */
				m_layoutOther.addView(viewVerify);
			}
		}	
	}

	/**
	 * Description 获取验证码.
	 * @param szSendCode
	 */
	private void OnSendCode(String szSendCode) {
		// Always reads the main attendee's phone field (id 1001), whatever block is being edited.
		EditText editGrade = (EditText) m_layoutOther.findViewById(1001);
		m_szMobile = editGrade.getText().toString().trim();
		if (!CMTool.getIsMobile(m_szMobile)) {
			Toast toast = Toast.makeText(MeetingSignUpActivity.this, "", Toast.LENGTH_SHORT);
			toast.setText("请填写正确的手机号！");
			toast.show();
		} else if(m_application.m_IMCImpl.GetMeetingTicketMobile(m_ulMeetingID, m_szMobile)) {
			Toast toast = Toast.makeText(MeetingSignUpActivity.this, "该参会者的手机号码已经报名或提交审核，请填写其他手机号报名！", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// Remembered so the enter button can detect a phone change after sending.
			m_szMobileTemp = m_szMobile;
			// Uniform in 0 to 999999, zero padded to six digits, e.g. 4217 becomes "004217".
			m_szCode = String.format("%06d", new SecureRandom().nextInt(1000000));
			// The send runs on its own thread; CallSendCode reads m_szMobile and m_szCode, so both
			// must be set before start.
			m_futureTask = new FutureTask<Object>(new CallSendCode(szSendCode));
			Thread thread = new Thread(m_futureTask);
			thread.start();

			/** 开启倒计时 */
			m_textSendCode.setClickable(false);
			
			// Watcher thread: once the future is done it shows the outcome and either starts the
			// countdown or re-enables the send button.
			new Thread(){
				@Override
				public void run() {
					while(!m_futureTask.isDone()){
						// 空转等待发送完成
					}
					
					try {
						Looper.prepare();
						// get rethrows any exception from CallSendCode.call, which lands in the
						// catch below and re-enables the button.
						String szRes = (String) m_futureTask.get();
						boolean bRetResult = false;
						// Any result string containing "success" counts as sent; the "0" returned
						// when there is no response counts as failure.
						if (szRes.contains("success")) {
							bRetResult = true;
						}
						if (bRetResult) {
							Toast toast = Toast.makeText(MeetingSignUpActivity.this, "", Toast.LENGTH_SHORT);
							toast.setText("验证码已发送至您的手机，请注意查收");
							toast.show();
							// The minute-long countdown runs beside the app's other tasks, not ahead of them.
							new UpdateUITask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							Toast toast = Toast.makeText(MeetingSignUpActivity.this, "", Toast.LENGTH_SHORT);
							toast.setText("发送失败");
							toast.show();
							m_textSendCode.setClickable(true);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						Toast.makeText(MeetingSignUpActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
						m_textSendCode.setClickable(true);
					} finally {
						CMTool.LoopWhileShown(null);
					}
				}
			}.start();
		}
	}

	/**
	 * Description 给别人报名.
	 */
	private void initMeetingMore() {
		// Block id is the already-incremented click count (1, 2, ...), which the block loops in
		// the enter handler and FetchMeetingTicket look up.
		LinearLayout layoutView = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.view_meeting_sign_instead, null);
		layoutView.setId(m_nClickAddCount);
		// Background alternates with the parity of active extra attendees; the tag keeps the
		// colour id so the cancel handler can flip it.
		if (m_nInsteadSignUpCount % 2 != 0) {
			layoutView.setBackgroundResource(R.color.meeting_more_background);
			layoutView.setTag(R.color.meeting_more_background);
		} else {
			layoutView.setBackgroundResource(R.color.white_color);
			layoutView.setTag(R.color.white_color);
		}

		/** 隔断条 */
		View viewLine = LayoutInflater.from(getApplication()).inflate(R.layout.view_meeting_sign_up_line, null);
		layoutView.addView(viewLine);

		// Captured per block: nLocation is this block's id and nStart the first later block the
		// cancel handler recolours.
		final int nLocation = m_nClickAddCount;
		final int nStart = m_nClickAddCount + 1;

		for (int i = 0;i < m_nCount;i++) {
			View viewOther = LayoutInflater.from(getApplication()).inflate(R.layout.view_meeting_sign_up, null);
			TextView textTitle = (TextView) viewOther.findViewById(R.id.text_title);
			TextView textGrade = (TextView) viewOther.findViewById(R.id.text_grade);
			TextView textCancel = (TextView) viewOther.findViewById(R.id.text_cancel);
			View viewLineMore = (View) viewOther.findViewById(R.id.view_line);
			// Every row gets this listener, but only row 0 shows its cancel text. Cancel hides the
			// block, undoes both counts and swaps the colour of every later visible block so the
			// stripes keep alternating.
			textCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_nInsteadSignUpCount--;
					m_ulPeople--;
					m_layoutOther.findViewById(nLocation).setVisibility(View.GONE);
					for (int j = nStart; j <= m_nClickAddCount; j++) {
						if (m_layoutOther.findViewById(j).getVisibility() != View.GONE) {
							if(Integer.parseInt(m_layoutOther.findViewById(j).getTag().toString()) == R.color.white_color) {
								m_layoutOther.findViewById(j).setBackgroundResource(R.color.meeting_more_background);
								m_layoutOther.findViewById(j).setTag(R.color.meeting_more_background);
							} else {
								m_layoutOther.findViewById(j).setBackgroundResource(R.color.white_color);
								m_layoutOther.findViewById(j).setTag(R.color.white_color);
							}
						}
					}
				}
			});
			if (i == 0) {
				viewLineMore.setVisibility(View.GONE);
				textCancel.setVisibility(View.VISIBLE);
			} else {
				viewLineMore.setVisibility(View.VISIBLE);
				textCancel.setVisibility(View.GONE);
			}

			String szData = m_dataList.get(i);
			String []szGrade = szData.split(",");
			String szTitle = szGrade[0];
			textTitle.setText(szTitle);
			if (szGrade[1].equals("y")) {
				textGrade.setText("（必填）");
			} else {
				textGrade.setText("（选填）");
			}
			layoutView.addView(viewOther);

			/** 添加内容 */
			EditText editText = new EditText(this);
			// E.g. block 2, field 1 gives id 3001.
			editText.setId((nLocation + 1) * 1000 + i);
			editText.setTextSize(14f);
			editText.setBackgroundResource(R.color.transparent);
			if(i == 1) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			if(i == 2){
				editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			editText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			editText.setPadding(20, 10, 0, 0);
			editText.setHint("请填写" + szTitle);
			layoutView.addView(editText);
		}
		m_layoutOther.addView(layoutView);
	}

	/** 获得验证码 60秒倒计时 */
	private class UpdateUITask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Publishes 60 down to 1, one per second, then onPostExecute restores the send button.
			int nCount = 60;
			while (nCount != 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				publishProgress(String.valueOf(nCount));
				nCount--;
			}
			return null;
		}

		/**
		 * Description 结束倒计时.
		 * 
		 * @param result
		 */
		@Override
		protected void onPostExecute(String result) {
			// Runs after the countdown and makes the send button usable again.
			m_textSendCode.setClickable(true);
			m_textSendCode.setText("点击获取");
			m_layoutOther.invalidate();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			m_textSendCode.setText(String.format("重新获取(%s)", values[0]));
			if (values[0].equals("9")) {
				m_layoutOther.invalidate();
			}
			super.onProgressUpdate(values);
		}
	}

	/** 调用发送验证码服务的线程 */
	private class CallSendCode implements Callable<Object> {
		String m_szSendCode = "";
		public CallSendCode(String szSendCode) {
			m_szSendCode = szSendCode;
		}
		@Override
		public Object call() throws Exception {
			// Builds a JSON message with the recipient m_szMobile and content carrying m_szCode,
			// and sends it as the jsonString property of a SOAP 1.2 call whose method name is the
			// constructor argument.
			HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
			ht.debug = true;
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			
			String jsonStr = "";
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("UserType", 0);
				jsonObj.put("SendUserId", m_application.m_IMCImpl.GetLocalUserID());
				jsonObj.put("SendTime", "");
				jsonObj.put("ReceivePhoneNumber", m_szMobile);
				jsonObj.put("PlatForm", "Android");
				jsonObj.put("Content", "验证码" + m_szCode);			
				jsonStr = jsonObj.toString();

			} catch (JSONException e) {
				e.printStackTrace();
			}

			SoapObject user = new SoapObject(SERVICE_NS, m_szSendCode);
			user.addProperty("jsonString", jsonStr);
			envelope.bodyOut = user;
			// dotNet makes ksoap2 encode the body for a .NET-style service; the SOAP action is
			// namespace plus method name.
			envelope.dotNet = true;

			ht.call(SERVICE_NS + m_szSendCode, envelope);
			// Stays "0" when there is no response; otherwise it is the first property of the
			// response body as text.
			String szResult = "0";
			if (envelope.getResponse() != null) {
				SoapObject result = (SoapObject) envelope.bodyIn;
				szResult = result.getProperty(0).toString();
			}
			return szResult;
		}
	}

	/**
	 * Description 广播监听.
	 */
	public class SMSReceiver extends BroadcastReceiver {
		public static final String TAG = "SMSReceiver";
		/** 短信接收事件 */
		public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

		@Override
		public void onReceive(Context mContext, Intent intent) {
			// For each incoming SMS that contains the marker text, while the code field exists,
			// keeps only its digits and puts them in the code field, e.g. "验证码004217" gives
			// "004217".
			if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
				SmsMessage[] messages = getMessagesFromIntent(intent);
				for (SmsMessage message : messages) {
					String smsContent = message.getDisplayMessageBody();
					if (smsContent!=null && smsContent.contains("政和科技") && m_editCode!=null) {
						String regEx = "[^0-9]";  
						Pattern p = Pattern.compile(regEx);  
						Matcher m = p.matcher(smsContent);  
						String sms = m.replaceAll("").trim();
						m_editCode.setText(sms);
					}
				}
			}
		}

		/**
		 * Description 获取短信内容.
		 * 
		 * @param intent
		 * @return SmsMessage[]
		 */
		public final SmsMessage[] getMessagesFromIntent(Intent intent) {
			// The "pdus" extra holds one byte array per message part, each decoded with
			// createFromPdu.
			Object messages[] = (Object[]) intent.getSerializableExtra("pdus");
			byte[][] pduObjs = new byte[messages.length][];

			for (int i = 0; i < messages.length; i++) {
				pduObjs[i] = (byte[]) messages[i];
			}
			byte[][] pdus = new byte[pduObjs.length][];
			int pduCount = pdus.length;
			SmsMessage[] msgs = new SmsMessage[pduCount];
			for (int i = 0; i < pduCount; i++) {
				pdus[i] = pduObjs[i];
				msgs[i] = SmsMessage.createFromPdu(pdus[i]);
			}
			return msgs;
		}
	}


	@Override
	protected void onDestroy() 
	{
		// Undoes the three registrations made in onCreate.
		super.onDestroy();
		//注销短信广播
		unregisterReceiver(m_receiver);
		//取消Volley请求队列
		m_queue.cancelAll("meetingsignup");
		//移除通知
        m_application.m_responseSuccess.RemovePacketNotifyListener((IHttpRequest)this);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes with the slide-out animation, then default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			//finish
			this.finish();
			this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void OnC2SReceivedPacket( CmdPacket InCmdPacket )
	{
        // Only XNS_IM packets with the FETCH_MEETING_TICKET command are handled; any others are
        // ignored.
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();

        if (szXNS.equals("XNS_IM")) 
        {
            if (szCmd.equals("FETCH_MEETING_TICKET")) 
            {
            	FetchMeetingTicket( InCmdPacket );
            }
        }
	}
	
	private void FetchMeetingTicket(CmdPacket inCmdPacket)
	{
		// The ticket object is overwritten by each reply, so the success screen gets the last
		// ticket.
		m_application.m_IMCImpl.PopCmdPacketToImsMeetingTicket(inCmdPacket, m_ImsMeetingTicket);
		
		// The first reply supplies the ticket id, and the major ticket id too when none came from
		// the Intent.
		m_nAddCount = m_nAddCount + 1;
		
		/** 取得第一次添加的ticketID */
		if(m_nAddCount == 1){
			m_ulMeetingTicketID = m_ImsMeetingTicket.m_ulTicketID;
			if(m_ulMajorTicketID == 0)
				m_ulMajorTicketID = m_ulMeetingTicketID;
		}
		
		// More attendees remain: find and submit the next one.
		if(m_nAddCount + 1 <= m_nPeopleCount) //添加代报名人
		{
			// 跳过已取消的代报名人，找到下一位未报名的参会者
			int nVisible = 1;
			// nVisible counts the main attendee as 1 and adds one per visible block; the first
			// block where it passes the replies so far is next. For example, with block 1
			// cancelled and blocks 2 and 3 kept, reply 1 submits block 2 (ids 3000 and up) and
			// reply 2 submits block 3.
			for (int i = 2; i <= (m_nClickAddCount + 1); i++) {
				LinearLayout ll = null;
				if (i > 1) {
					ll = (LinearLayout) m_layoutOther.findViewById(i - 1);
				}
				if (ll.getVisibility() != View.GONE && ++nVisible > m_nAddCount) {
					/** 获取添加的其他信息 */
					JSONObject jsonObj = new JSONObject();
					int nID = i * 1000;
					for (int k = 3;k < m_nCount;k++) {
						String szData = m_dataList.get(k);
						String []szGrade = szData.split(",");
						String szTitle = szGrade[0];
						EditText editGrade = (EditText) m_layoutOther.findViewById(nID + k);
						try {
							jsonObj.put(szTitle, editGrade.getText().toString().trim());
						} catch (JSONException e) {
							e.printStackTrace();
						}   
					}

					/** 获取姓名,电话和邮箱 */
					EditText editName = (EditText) m_layoutOther.findViewById(nID);
					EditText editMoblie = (EditText) m_layoutOther.findViewById(nID + 1);
					EditText editEmail = (EditText) m_layoutOther.findViewById(nID + 2);
					String szName = editName.getText().toString().trim();
					String szMoblie = editMoblie.getText().toString().trim();
					String szEmail = editEmail.getText().toString().trim();
					String szOther = jsonObj.toString();
					/** 调用Http请求，加入会议 */
					JoinMeeting(szName, szMoblie, szEmail, szOther, m_ulMeetingID, m_ulMajorTicketID);
					return;
				}
			}
		}
		// Every attendee has a reply, so the success screen opens with the ticket and this screen
		// closes.
		if(m_nAddCount == m_nPeopleCount) //判断是否完成所有报名
		{
			/** 报名成功 */
			Intent intentSign = new Intent(MeetingSignUpActivity.this, MeetingSignOKActivity.class);
			//创建Bundle对象
			Bundle bundle = new Bundle();
			//将数据传入到Bundle当中
			bundle.putParcelable("meetingticket", m_ImsMeetingTicket);
			//将bundle对象传入到intentSign对象中
			intentSign.putExtras(bundle);
			//传递参数
			startActivity(intentSign);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
		}
	}

	/**
	 * Each array element is parsed into a CmdPacket and dispatched; a failure on one element is
	 * logged and the rest still run.
	 */
	@Override
	public void OnHttpRequestSuccess(JSONArray strJson)
	{
        /** 解析json串 */
		for( int i=0; i < strJson.length(); i++ )
    	{
    		CmdPacket otherCmdPacket;
			try {
				String strObj = strJson.getString(i);
				/** 生成CmdPacket */
				otherCmdPacket = new CmdPacket();
    			otherCmdPacket.SetString(strObj);
				
				OnC2SReceivedPacket(otherCmdPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}

	@Override
	public void OnHttpRequestError(String strError) {
		// Only a JSON error whose ret is "Already Join" shows a message; no further attendee is
		// submitted, since submission advances only on replies.
		try {
			JSONObject jsonObj = new JSONObject(strError);
			String szRet = jsonObj.getString("ret");
			if(szRet != null && szRet.equals("Already Join")) {
				Toast.makeText(MeetingSignUpActivity.this, "已报名", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
