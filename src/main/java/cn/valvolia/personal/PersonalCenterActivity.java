/*
 * Shows the signed-in user's personal center: avatar, nickname, presence status, a system-notice
 * count and a meeting-ticket count, plus rows that open other screens. Row clicks go through the
 * parent activity and, for most rows, divert to the login screen when no one is signed in.
 * Displayed data is refreshed in onResume, and afterwards by command packets from the application,
 * which arrive either directly or as JSON strings from Volley responses that OnHttpRequestSuccess
 * turns back into packets. Both listener registrations made in onCreate and the tagged requests
 * queued in onResume are released in onDestroy.
 */
package cn.valvolia.personal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import cn.valvolia.contact.UserHeaderView;
import cn.valvolia.data.ImsSysMsgItem;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.main.Login;
import cn.valvolia.meeting.MeetingTicketActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.zxing.WriterException;

import java.io.File;

import org.json.JSONArray;

public class PersonalCenterActivity extends BaseActivity implements IPacketNotify,
		OnClickListener, IHttpRequest {
	public static final String IMAGE_PATH = CMTool.PIC_DIR;
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	/**
	 * Resolves to external storage, then CMTool.PIC_DIR, then images/screenshots.
	 */
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");
	private UserHeaderView m_headerView;
	private TextView m_textUserName;
	private TextView m_statusText;
	private TextView m_textNoticeCount;
	private TextView m_textTicketCount;
	private RelativeLayout m_layoutSendNotice;
	private RelativeLayout m_layoutVote;
	private RelativeLayout m_layoutSet;
	private RelativeLayout m_layoutAddOutLog;// 外勤日志
	private LinearLayout m_layoutNotice;
	private LinearLayout m_layoutMeeting;
	private ImageView m_imageScan;
	private ImageView m_imageStatus;
	private MyApplication m_app;
	private ImsUserInfo m_userInfo;
	private RequestQueue m_queue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);

		m_headerView = (UserHeaderView) findViewById(R.id.view_header);
		m_textUserName = (TextView) findViewById(R.id.text_username);
		m_statusText = (TextView) findViewById(R.id.set_status_text);
		m_textNoticeCount = (TextView) findViewById(R.id.text_notice_count);
		m_textTicketCount = (TextView) findViewById(R.id.text_meeting_count);
		m_layoutSendNotice = (RelativeLayout) findViewById(R.id.layout_send_notice);
		m_layoutVote = (RelativeLayout) findViewById(R.id.layout_vote);
		m_layoutSet = (RelativeLayout) findViewById(R.id.layout_set);
		m_layoutAddOutLog = (RelativeLayout) findViewById(R.id.layout_addoutlog);
		m_layoutNotice = (LinearLayout) findViewById(R.id.personal_notice);
		m_layoutMeeting = (LinearLayout) findViewById(R.id.personal_meeting);
		m_imageScan = (ImageView) findViewById(R.id.image_scan);
		m_imageStatus = (ImageView)findViewById(R.id.image_status);
		m_app = (MyApplication) getApplication();
		// Registered here for direct packets and below for HTTP-derived ones; onDestroy removes
		// both, so the pair must stay in step.
		m_app.AddPacketNotifyListener(this);
		m_queue = m_app.getmRequestQueue();

		m_app.m_responseSuccess.AddPacketNotifyListener(this);
		m_layoutNotice.setOnClickListener(this);
		m_layoutMeeting.setOnClickListener(this);
		findViewById(R.id.layout_user_status).setOnClickListener(this);
		findViewById(R.id.layout_history).setOnClickListener(this);
		findViewById(R.id.layout_wechat).setOnClickListener(this);
		// Launches use getParent(), so this screen must run embedded in a host activity; the slide
		// animation is applied to that host.
		m_headerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									SetUserInfoActivity.class));
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}

			}
		});

		m_textUserName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									SetUserInfoActivity.class));
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}

			}
		});

		m_layoutSendNotice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									SendMsgListActivity.class));
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}

			}
		});

		m_layoutVote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (m_app.IsLogin()) {
					getParent().startActivity(
							new Intent(PersonalCenterActivity.this,
									VoteActivity.class));
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} else {
					Intent intent = new Intent(PersonalCenterActivity.this,
							Login.class);
					intent.putExtra("mark", "login");
					getParent().startActivity(intent);
					getParent().overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}
		});

		m_layoutSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(PersonalCenterActivity.this,
						SetSystemActivity.class);
				// Started from this activity, not the parent, with request code 20 so that
				// onActivityResult receives the settings screen's result code.
				startActivityForResult(intent, 20);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutAddOutLog.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				StartSignedIn(AddOutPlanLogActivity.class);
			}
		});

		// Shows a card dialog with the user's QR code, generating and caching the code image on
		// first use.
		m_imageScan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View viewScan = LayoutInflater.from(PersonalCenterActivity.this).inflate(R.layout.scan_dialog, null);
				ImageView imageView = (ImageView)viewScan.findViewById(R.id.image_scan);
				UserHeaderView userHeaderView = (UserHeaderView)viewScan.findViewById(R.id.view_header);
				TextView textNickName = (TextView)viewScan.findViewById(R.id.text_username);
				TextView textUserName = (TextView)viewScan.findViewById(R.id.text_user_name);
				
				// Fills the dialog from the local user; with no local user the method returns and
				// no dialog is shown.
				m_userInfo = m_app.GetLocalUserInfo();
				if (m_userInfo != null) {
					userHeaderView.setHeader(m_userInfo.m_ulUserHeader);
					textNickName.setText(m_userInfo.m_szNickName);
					textUserName.setText(m_userInfo.m_szUserName);				
				}
				if (m_userInfo == null)
					return;
				// The cache path is built from CMTool.PIC_DIR alone; for user ID 42 it ends in
				// "/user/42-scan.bmp".
				String path = String.format(CMTool.PIC_DIR + "/%s/%s-%s.bmp", "user", m_userInfo.m_ulUserID, "scan");
				File file = new File(path);
				
				Bitmap bitmap;
				// A cached file is decoded and reused; otherwise a code for a URL carrying the
				// user ID is created and saved.
				if (file.exists()) {
					bitmap = BitmapFactory.decodeFile(path);
					
					imageView.setImageBitmap(bitmap);				
				} else {
					try {
						bitmap = CMTool.Create2DCode(PersonalCenterActivity.this, "http://qr.example/site_app/edm.aspx?id=41&userid=" + m_userInfo.m_ulUserID);
						CMTool.saveUserBitmap(bitmap, m_userInfo.m_ulUserID);
						imageView.setImageBitmap(bitmap);
					} catch (WriterException e) {
						e.printStackTrace();
					}

				}

				// The content view is set after show(), because AlertDialog installs its own
				// layout when first shown and would replace a view set earlier.
				Dialog cardDLG = new AlertDialog.Builder(PersonalCenterActivity.this).create();
				cardDLG.show();
				cardDLG.getWindow().setContentView(viewScan);
			}
		});

		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counts and profile are fetched only for a signed-in user; the scan icon is hidden
		// otherwise.
		if (m_app.IsLogin()) {
			UpdateUserInfo();
			GetMeetingTicketCount();
			GetFavouriteCount();
			m_imageScan.setVisibility(View.VISIBLE);
		} else {
			m_imageScan.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests are built with the session ID and tagged so that onDestroy can cancel them by tag.
	 */
	private void GetFavouriteCount(){
		JsonArrayRequest request = m_app.m_responseSuccess.GetFavouriteCount(m_app.m_szSessionId);
		request.setTag("favoritecount");
		m_queue.add(request);
	}
	private void GetMeetingTicketCount(){
		JsonArrayRequest request = m_app.m_responseSuccess.GetMeetingCount(m_app.m_szSessionId);
		request.setTag("meetingcount");
		m_queue.add(request);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only the XNS_IM namespace is handled, and unknown commands are ignored; HTTP responses
		// reach this method too, through OnHttpRequestSuccess.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("SET_USERINFO"))
				OnSetUserInfo(InCmdPacket);
			else if (szCmd.equals("SET_PICTURE"))
				m_headerView.setHeader(InCmdPacket.GetAttribUL("userheader"));
			else if (szCmd.equals("UPDATE_USER_STATUS")) {
				OnUpdateUserStatus(InCmdPacket);
			}
			else if (szCmd.equals("FETCH_NEW_SYSMSG"))
				OnFetchNewSysMsg(InCmdPacket);
			else if (szCmd.equals("FETCH_MEETING_TICKET_COUNT")){
				OnFetchMeetingTicketCount(InCmdPacket);
			}

		}
	}

	private void OnFetchMeetingTicketCount(CmdPacket inCmdPacket) {
		// The count string is shown exactly as received, with no cap or parsing.
		String strCount = inCmdPacket.GetAttrib("count");
		m_textTicketCount.setText(strCount);
		
	}

	/**
	 * The packet body is not read; the count comes from the shared system-message item. Unlike
	 * UpdateUserInfo, there is no 99 cap and no visibility change.
	 */
	private void OnFetchNewSysMsg(CmdPacket InCmdPacket) {
		ImsSysMsgItem imsSysMsgItem = m_app.m_IMCImpl.GetSysMsgItem();
		if(imsSysMsgItem.m_nMsgCount > 0)
			m_textNoticeCount.setText(new StringBuilder().append(imsSysMsgItem.m_nMsgCount).toString());
		else
			m_textNoticeCount.setText("0");
	}

	private void OnSetUserInfo(CmdPacket InCmdPacket) {

		ImsUserInfo imsUserInfo = new ImsUserInfo();
		// The packet is decoded into a fresh object, and the view refreshes only when it describes
		// the local user; updates about other users are dropped.
		m_app.m_IMCImpl.PopCmdPacketToUserInfo(InCmdPacket, imsUserInfo);

		if (imsUserInfo.m_ulUserID == m_app.GetLocalUserID())
			UpdateUserInfo();
	}

	private void UpdateUserInfo() {
		// The profile fields are set only when a local user exists, but the notice count is always
		// refreshed.
		m_userInfo = m_app.GetLocalUserInfo();
		if (m_userInfo != null) {

			m_headerView.setHeader(m_userInfo.m_ulUserHeader);
			m_textUserName.setText(m_userInfo.m_szNickName);
			SetUserStatus(m_userInfo.m_usStatus);
		}
		ImsSysMsgItem imsSysMsgItem = m_app.m_IMCImpl.GetSysMsgItem();
		if(imsSysMsgItem.m_nMsgCount > 0){
			m_textNoticeCount.setVisibility(View.VISIBLE);
			// The badge is capped: a count of 150 shows "99", and 7 shows "7". A count of zero or
			// below shows "0" without changing the badge's visibility.
			if(imsSysMsgItem.m_nMsgCount > 99)
				m_textNoticeCount.setText("99");
			else
				m_textNoticeCount.setText(new StringBuilder().append(imsSysMsgItem.m_nMsgCount).toString());
		}
		else
			m_textNoticeCount.setText("0");
	}
	/**
	 * Maps status codes 0 to 4 to a label and an icon; codes 0 and 3 share the leave icon. Any
	 * other code leaves the previous label and icon in place.
	 */
	private void SetUserStatus(short usStatus) {
		switch (usStatus) {
		case 0: // offline
			m_statusText.setText("离线");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_leave);
			break;
		case 1: // online
			m_statusText.setText("在线");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_online);
			break;

		case 2: // busy
			m_statusText.setText("忙碌");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_busy);
			break;

		case 3: // leave
			m_statusText.setText("离开");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_leave);
			break;

		case 4: // hide
			m_statusText.setText("隐身");
			m_imageStatus.setBackgroundResource(R.drawable.loginwnd_status_option_hide);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication application = (MyApplication) getApplication();
		application.RemovePacketNotifyListener(this);
		// Cancels only the two tagged requests queued by this screen, so their responses are not
		// delivered after the screen is gone.
		m_queue.cancelAll("meetingcount");
		m_queue.cancelAll("favoritecount");
		application.m_responseSuccess.RemovePacketNotifyListener(this);

	}

	@Override
	public void onClick(View v) {
		// Handles the views registered with this listener in onCreate, identified by ID.
		switch (v.getId()) {
		case R.id.personal_notice:
			if (m_app.IsLogin()) {
				getParent().startActivity(
						new Intent(PersonalCenterActivity.this,
								SysMsgListActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} else {
				Intent intent = new Intent(PersonalCenterActivity.this,
						Login.class);
				intent.putExtra("mark", "login");
				getParent().startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			break;
		case R.id.layout_user_status:
			// When signed out, the status row does nothing rather than opening the login screen.
			if (m_app.IsLogin()) {
				getParent().startActivity(
						new Intent(PersonalCenterActivity.this,
								SetStatusActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			break;
		case R.id.layout_history:
			StartSignedIn(NewsHistoryActivity.class);
			break;
		case R.id.layout_wechat:
			// 未登录时只显示按钮, 微信新闻列表在登录后拉取 (WeixinActivity.onResume)
			getParent().startActivity(
					new Intent(PersonalCenterActivity.this,
							WeixinActivity.class));
			getParent().overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			break;
		case R.id.personal_meeting:
			if (m_app.IsLogin()) {
				getParent().startActivity(
						new Intent(PersonalCenterActivity.this,
								MeetingTicketActivity.class));
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			} else {
				Intent intent = new Intent(PersonalCenterActivity.this,
						Login.class);
				intent.putExtra("mark", "login");
				getParent().startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

			break;
		}

	}
	
	// 已登录时打开给定画面, 未登录时先打开登录画面
	private void StartSignedIn(Class<?> cls) {
		Intent intent = new Intent(PersonalCenterActivity.this, cls);
		// When signed out, the target intent is discarded and the login screen opens with the
		// "mark" extra set to "login", as the other login fallbacks do.
		if (!m_app.IsLogin()) {
			intent = new Intent(PersonalCenterActivity.this, Login.class);
			intent.putExtra("mark", "login");
		}
		getParent().startActivity(intent);
		getParent().overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

	private void OnUpdateUserStatus(CmdPacket InCmdPacket) {
		// The sender's ID decides the case: only a status change from the local user triggers a
		// refresh.
		long ulUserID = InCmdPacket.GetFromUID();
		if (ulUserID == m_app.GetLocalUserID())
			UpdateUserInfo();

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 from the settings screen re-runs onCreate, rebuilding the layout and
		// binding all views and listeners again.
		if (resultCode == 100) {
			onCreate(null);

		}
	};

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each array element is read as a packet string and dispatched like a direct packet; a
		// failing element is skipped, and the rest are still handled.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String obj = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(obj);
				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * HTTP errors are ignored, so the counters keep their previous text.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {

	}

}
