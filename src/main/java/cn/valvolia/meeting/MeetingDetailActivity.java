/*
 * Shows one meeting's details, fetched by the ID in the launching intent, and sends the user on to
 * the sign-up, ticket, map, group, image viewer and chat screens. onCreate binds the views,
 * registers this activity as a packet listener with the application and with its response helper,
 * and wires the click handlers. onResume queues a tagged Volley request each time the screen comes
 * to the front. Replies reach OnHttpRequestSuccess, which turns each array element into a
 * CmdPacket and hands it to OnC2SReceivedPacket, the same dispatcher the application calls.
 * OnFetchMeeting fills the shared m_imsMeeting and sets m_ulMajorTicketID, which the sign-up
 * button reads later; onDestroy cancels the tag and removes both listeners.
 */
package cn.valvolia.meeting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.LocationActivity;
import cn.valvolia.contact.UserChatActivity;
import cn.valvolia.contact.UserHeaderView;
import cn.valvolia.data.ImsMeeting;
import cn.valvolia.data.ImsMeetingTicket;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.main.Login;
import cn.valvolia.view.AsyncImageLoader;
import cn.valvolia.view.ProgressWheel;
import cn.valvolia.view.imagebrowser.ShowWebImageActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;

/**
 * Implements IHttpRequest to receive Volley results and IPacketNotify to receive command packets.
 */
public class MeetingDetailActivity extends BaseActivity implements
		IHttpRequest, IPacketNotify {

	private ImageView m_imageBander;//背景图片

	private UserHeaderView m_headerView;//创建者头像
	private LinearLayout m_layoutAddress, m_layoutGroup;//地址、群组选择
	private Button m_btnMessage, m_btnBack, m_btnEnter;//发送消息、返回、报名
	private WebView m_webBrief;//描述
	private RelativeLayout m_layoutCheck, m_layoutSignupState;//查看门票、已报名
	private TextView m_editTitle, m_textTitle, m_textCreatTime, m_textLoad, m_textCreater,//会议名称
			m_textAddress, m_textSponsor, m_textOrganizer, 
			m_textStartTime, m_textEndTime;//会议开始时间、结束时间、主办方、
										   //承办方、会议地址、创建时间

	private RequestQueue m_queue;
	/**
	 * Created once in onCreate and filled in place by each FETCH_MEETING packet, so click handlers
	 * that run before the first reply read default field values.
	 */
	private ImsMeeting m_imsMeeting;

	private RelativeLayout m_progress;
	private ProgressWheel m_progressWheel;
	private AsyncImageLoader m_imageLoader;
	private MyApplication m_application;
	/**
	 * m_ulMeetingID comes from the intent, or 0 if the extra is missing. m_ulMajorTicketID stays 0
	 * until OnFetchMeeting finds a ticket the user already holds; a non-zero value switches
	 * sign-up into "continue" mode.
	 */
	private long m_ulMeetingID, m_ulMajorTicketID = 0;// 主票ID
	private ImageView m_imageLogo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_meeting_detail);
		
		m_editTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnEnter = (Button) findViewById(R.id.button_enter);
		m_imageBander = (ImageView) findViewById(R.id.image_bander);
		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textCreatTime = (TextView) findViewById(R.id.text_create_time);
		m_layoutSignupState = (RelativeLayout) findViewById(R.id.layout_signup_state);
		m_layoutCheck = (RelativeLayout) findViewById(R.id.layout_check);
		m_textStartTime = (TextView) findViewById(R.id.text_start_time);
		m_textEndTime = (TextView) findViewById(R.id.text_end_time);
		m_layoutAddress = (LinearLayout) findViewById(R.id.layout_address);
		m_layoutGroup = (LinearLayout) findViewById(R.id.layout_group);
		m_textAddress = (TextView) findViewById(R.id.text_address);
		m_headerView = (UserHeaderView) findViewById(R.id.view_header);
		m_textCreater = (TextView) findViewById(R.id.text_creater);
		m_btnMessage = (Button) findViewById(R.id.btn_message);
		m_textSponsor = (TextView) findViewById(R.id.text_sponsor);
		m_textOrganizer = (TextView) findViewById(R.id.text_organizer);
		m_webBrief = (WebView) findViewById(R.id.web_brief);
		
		// JavaScript must be on for the injected imageload.js to run and to reach the
		// "imagelistener" bridge registered on the next line.
		m_webBrief.getSettings().setJavaScriptEnabled(true);
		m_webBrief.addJavascriptInterface(new JavascriptInterface(this), "imagelistener");
		// onLoadResource fires for every resource the page loads, so the image script is injected
		// again on each one, not just once per page.
		m_webBrief.setWebViewClient(new WebViewClient(){
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				addImageClickListener();
			}
		});
		
		m_progress = (RelativeLayout) findViewById(R.id.progress);
		m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
		m_textLoad = (TextView) findViewById(R.id.text_load);
		m_imageLogo = (ImageView) findViewById(R.id.image_logo);

		m_editTitle.setText("会议详情");
		// The spinner runs until OnFetchMeeting hides it together with the other loading views.
		m_progressWheel.resetCount();
		m_progressWheel.spin();
		m_application = (MyApplication) getApplication();
		// Registered here and again on m_responseSuccess; onDestroy removes both, and they must
		// stay paired or a destroyed activity keeps getting packets.
		m_application.AddPacketNotifyListener(this);

		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		m_imageLoader = new AsyncImageLoader(this);
		m_imsMeeting = new ImsMeeting();

		m_ulMeetingID = getIntent().getLongExtra("meetingid", 0);

		m_btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});

		m_layoutCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeetingDetailActivity.this,
						MeetingTicketActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		// Not logged in opens Login with mark "login". Otherwise, if the creator's user info is
		// known, the chat opens at once. If it is not, a temp-friend request is sent, and
		// OnAddTempFriend opens the chat when the ADD_TEMP_FRIEND reply arrives.
		m_headerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!m_application.IsLogin()) {
					Intent intent = new Intent(MeetingDetailActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					ImsUserInfo imsUserInfo = m_application
							.GetUserInfo(m_imsMeeting.m_ulCreatorID);
					if (imsUserInfo != null) {
						Intent userInfoIntent = new Intent(
								MeetingDetailActivity.this,
								UserChatActivity.class);
						Bundle mBundle = new Bundle();
						mBundle.putParcelable("cn.ctpenghe.ImsUserInfo",
								imsUserInfo);
						userInfoIntent.putExtras(mBundle);
						startActivity(userInfoIntent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					} else {

						m_application.m_IMCImpl
								.AddTempFriend(m_imsMeeting.m_ulCreatorID);
					}
				}
			}
		});
		// Same login, chat or temp-friend flow as the header click.
		m_textCreater.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!m_application.IsLogin()) {
					Intent intent = new Intent(MeetingDetailActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					ImsUserInfo imsUserInfo = m_application
							.GetUserInfo(m_imsMeeting.m_ulCreatorID);
					if (imsUserInfo != null) {
						Intent userInfoIntent = new Intent(
								MeetingDetailActivity.this,
								UserChatActivity.class);
						Bundle mBundle = new Bundle();
						mBundle.putParcelable("cn.ctpenghe.ImsUserInfo",
								imsUserInfo);
						userInfoIntent.putExtras(mBundle);
						startActivity(userInfoIntent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					} else {

						m_application.m_IMCImpl
								.AddTempFriend(m_imsMeeting.m_ulCreatorID);
					}
				}
			}
		});

		// Same login, chat or temp-friend flow as the header click.
		m_btnMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!m_application.IsLogin()) {
					Intent intent = new Intent(MeetingDetailActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					ImsUserInfo imsUserInfo = m_application
							.GetUserInfo(m_imsMeeting.m_ulCreatorID);
					if (imsUserInfo != null) {
						Intent userInfoIntent = new Intent(
								MeetingDetailActivity.this,
								UserChatActivity.class);
						Bundle mBundle = new Bundle();
						mBundle.putParcelable("cn.ctpenghe.ImsUserInfo",
								imsUserInfo);
						userInfoIntent.putExtras(mBundle);
						startActivity(userInfoIntent);
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					} else {

						m_application.m_IMCImpl
								.AddTempFriend(m_imsMeeting.m_ulCreatorID);
					}
				}
			}
		});
		m_layoutAddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeetingDetailActivity.this,
						LocationActivity.class);
				intent.putExtra("address", m_imsMeeting.m_szAddress);
				// City and region are joined with no separator; for example, city "A" and region
				// "B" give "AB".
				intent.putExtra("city", m_imsMeeting.m_szCity
						+ m_imsMeeting.m_szRegion);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		m_layoutGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeetingDetailActivity.this,
						MeetingAddGroupActivity.class);
				intent.putExtra("groupid", m_imsMeeting.m_ulGroupID);
				intent.putExtra("grouplist", m_imsMeeting.m_szGroupList);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
		// Sign-up opens only when CMTool.getCompareToTime says the ticket deadline has not passed
		// and seats remain. For example, quota 100 with 100 people does nothing, while 100 with 99
		// people opens MeetingSignUpActivity.
		m_btnEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_imsMeeting == null) {

				} else {
					boolean isOver = CMTool
							.getCompareToTime(m_imsMeeting.m_ulTicketOverTime);
					if (!isOver) {

						if (m_imsMeeting.m_ulQuota > m_imsMeeting.m_ulPeople) {
							Intent intent = new Intent(
									MeetingDetailActivity.this,
									MeetingSignUpActivity.class);
							intent.putExtra("meetingid",
									m_imsMeeting.m_ulMeetingID);
							intent.putExtra("meeting_name", m_imsMeeting.m_szName);
							intent.putExtra("quota", m_imsMeeting.m_ulQuota);
							intent.putExtra("people", m_imsMeeting.m_ulPeople);
							intent.putExtra("ticket_price",
									m_imsMeeting.m_szTicketPrice);
							intent.putExtra("ticket_overtime",
									m_imsMeeting.m_ulTicketOverTime);
							intent.putExtra("ticket_setting",
									m_imsMeeting.m_szTicketSetting);
							// A ticket the user already holds turns this into a continued sign-up
							// tied to the major ticket chosen in OnFetchMeeting.
							if (m_ulMajorTicketID != 0) {
								intent.putExtra("mark", "continue");
								intent.putExtra("ticket_majorticketid",
										m_ulMajorTicketID);
							}
							startActivity(intent);
							overridePendingTransition(R.anim.in_from_right,
									R.anim.out_to_left);
						}
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from sign-up reloads the people count and the
		// ticket state.
		FetchMeeting();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tag matches the one set in FetchMeeting, so a request still pending cannot deliver
		// to this activity after it is gone.
		m_queue.cancelAll("meetingdetail");
		m_application.RemovePacketNotifyListener(this);
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	/**
	 * The back key finishes with the reverse slide animation, and the event still goes on to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void FetchMeeting() {
		JsonArrayRequest jsonArrayRequest;
		jsonArrayRequest = m_application.m_responseSuccess
				.GetMeetingDetail(m_ulMeetingID);
		// This tag is what onDestroy cancels by.
		jsonArrayRequest.setTag("meetingdetail");
		m_queue.add(jsonArrayRequest);
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray array) {
		// Each element is read as a string and parsed by CmdPacket.SetString. If one element
		// fails, its error is printed and the loop goes on to the rest.
		for (int i = 0; i < array.length(); i++) {
			try {
				String object = array.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(object);
				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {

	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Only the XNS_IM namespace is handled, and each command is matched by exact name; other
		// packets are ignored.
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_MEETING"))
				OnFetchMeeting(InCmdPacket);
			if (szCmd.equals("FETCH_USER_BASEINFO"))
				OnFetchUserBaseInfo(InCmdPacket);
			if (szCmd.equals("ADD_TEMP_FRIEND"))
				OnAddTempFriend(InCmdPacket);
		}

	}

	private void OnFetchMeeting(CmdPacket inCmdPacket) {// 拉取会议详情
		// The loading views are hidden before parsing, even if the activity is finishing.
		m_progress.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);

		m_application.m_IMCImpl.PopCmdPacketToImsMeeting(inCmdPacket,
				m_imsMeeting);
		// When the activity is finishing, the packet is still parsed into m_imsMeeting but no
		// views are updated.
		if (!isFinishing()) {

			String szBanner = m_imsMeeting.m_szBanner;
			// The view is tagged with the banner URL before loading, and whatever bitmap loadImage
			// returns is set at once.
			m_imageBander.setTag(szBanner);
			Bitmap bitmap = m_imageLoader
					.loadImage(m_imageBander, szBanner);
			m_imageBander.setImageBitmap(bitmap);
			m_textTitle.setText(m_imsMeeting.m_szName);
			m_textCreatTime.setText(CMTool
					.getDayTime(m_imsMeeting.m_ulAddTime));
			m_textStartTime.setText(CMTool
					.getDayTime(m_imsMeeting.m_ulStartTime));
			m_textEndTime
					.setText(CMTool.getDayTime(m_imsMeeting.m_ulEndTime));
			m_textAddress.setText(m_imsMeeting.m_szAddress);
			m_textSponsor.setText(m_imsMeeting.m_szSponsor);
			m_textOrganizer.setText(m_imsMeeting.m_szOrganizer);
			
			// Fits the brief to the view width. Each "<img" gains an inline max-width style, so
			// "<img src=a>" becomes "<img style=\"max-width:100%;height:auto;\" src=a>", and each
			// "<table" gains width 100%.
			String data = m_imsMeeting.m_szBrief.trim().replace("<img", "<img style=\"max-width:100%;height:auto;\"").replace("<table", "<table width=\"100%\"");
			data = "<span style=\"line-height:180%;word-break:break-all;\">"+data+"</span>";
			// Newlines become <br/> after wrapping, so plain-text line breaks in the brief still
			// show in HTML.
			data = data.replace("\n", "<br/>");
			// With a null base URL, relative links in the brief have no base to resolve against.
			m_webBrief.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
			m_webBrief.getSettings().setDefaultFontSize(14);
			
			// Looks up a ticket the user already holds for this meeting; null means none.
			ImsMeetingTicket imsMeetingTicket = m_application.m_IMCImpl
					.GetMeetingTicketExist(m_imsMeeting.m_ulMeetingID);
			// The join button shows only when the flag equals 1; any other value hides it.
			if (m_imsMeeting.m_ulIsShowJoinBtn == 1) {

				if (imsMeetingTicket != null) {

					m_layoutSignupState.setVisibility(View.VISIBLE);
					m_btnEnter.setText("    继   续   报   名    ");

					// A ticket whose major ID is 0 is itself the major ticket. For example, ticket
					// 57 with major 0 gives 57, and ticket 58 with major 57 also gives 57.
					if (imsMeetingTicket.m_ulMajorTicketID == 0) {
						m_ulMajorTicketID = imsMeetingTicket.m_ulTicketID;
					} else {
						m_ulMajorTicketID = imsMeetingTicket.m_ulMajorTicketID;
					}
				}
				// The deadline check runs after the held-ticket branch, so "ended" or "full"
				// replaces the "continue" label. The full state applies only while the deadline is
				// still open.
				boolean isOver = CMTool
						.getCompareToTime((m_imsMeeting.m_ulTicketOverTime));
				if (isOver == true) {
					m_btnEnter.setText("    报   名   结   束    ");
					m_btnEnter
							.setBackgroundResource(R.drawable.shape_next_btn_ban);
				} else {

					if (m_imsMeeting.m_ulQuota <= m_imsMeeting.m_ulPeople) {
						m_btnEnter.setText("    报   名   已   满    ");
						m_btnEnter
								.setBackgroundResource(R.drawable.shape_next_btn_ban);
					}
				}
			} else
				m_btnEnter.setVisibility(View.GONE);
		}
	}

	/** 注入js函数监听 */  
    private void addImageClickListener() {  
          
        // If the asset is missing or unreadable, getFromAssets returns empty and nothing is
        // injected.
        String imageloadJS = getFromAssets("imageload.js");  
        if (!TextUtils.isEmpty(imageloadJS)) {  
            m_webBrief.loadUrl(imageloadJS);  
        }  
    }  
      
    // 本地读取js代码  
    private String getFromAssets(String fileName ) {  
        // Lines are joined with no separator, so the script text loses all of its line breaks.
        try {  
            InputStreamReader inputReader = new InputStreamReader(  
                    getResources().getAssets().open(fileName));  
            BufferedReader bufReader = new BufferedReader(inputReader);  
            String line = "";  
            String Result = "";  
            while ((line = bufReader.readLine()) != null)  
                Result += line;  
            return Result;  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        // Any read error yields an empty string, which addImageClickListener treats as "no
        // script".
        return "";  
    }  
	/**
	 * Shows the creator's header image and nickname from a FETCH_USER_BASEINFO packet; the
	 * packet's user is not checked against m_imsMeeting.m_ulCreatorID.
	 */
	private void OnFetchUserBaseInfo(CmdPacket inCmdPacket) {// 拉取用户基本信息
		ImsUserInfo imsUserInfo = new ImsUserInfo();
		m_application.m_IMCImpl.PopCmdPacketToUserInfo(inCmdPacket, imsUserInfo);
		m_headerView.setHeader(imsUserInfo.m_ulUserHeader);
		m_textCreater.setText(imsUserInfo.m_szNickName);
	}

	private void OnAddTempFriend(CmdPacket InCmdPacket) {// 添加临时好友返回id
		// Reads the new friend's ID from the reply. If no user info is found for it, nothing
		// opens.
		long ulFriendID = InCmdPacket.GetAttribUL("friendid");
		ImsUserInfo imsUserInfo = m_application.GetUserInfo(ulFriendID);
		if (imsUserInfo != null) {
			Intent userInfoIntent = new Intent(MeetingDetailActivity.this,
					UserChatActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
			userInfoIntent.putExtras(mBundle);
			startActivity(userInfoIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	public class JavascriptInterface {  
        
        private Context context;  
          
        public JavascriptInterface(Context context) {  
            this.context = context;  
        }  
         
        // 在js中调用window.imagelistener.openImage就是调用的该方法 
        @android.webkit.JavascriptInterface
        public void openImage(String img, int position) {  
              
            // The image URLs go on as a single string along with the tapped index. The stored
            // context is used only for setClass, while the outer activity starts the screen and
            // sets its animation.
            Intent intent = new Intent();  
            intent.putExtra("image_urls", img);  
            intent.putExtra("position", position);  
            intent.setClass(context, ShowWebImageActivity.class);  
            startActivity(intent); 
    		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }  
		
    }  

}
