/*
 * Shows a service provider's profile for the user id passed in the launching intent, with dial,
 * SMS, chat and map actions. onCreate binds the views and registers this activity as a packet
 * listener on the application and on its response helper. It then queues a tagged HTTP request for
 * the profile. Replies come either as packets or as a JSON array of packet strings, and both
 * routes end in OnC2SReceivedPacket. OnFetchServInfo fills the shared m_servInfo, which the click
 * handlers read later, and onDestroy undoes the registrations and cancels the tagged request.
 */
package cn.valvolia.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsServicerInfo;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.view.imagebrowser.ShowWebImageActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class ServicerViewActivity extends BaseActivity implements
		IPacketNotify, IHttpRequest {

	/**
	 * Bridge exposed to page script under the name "imagelistener". openImage passes the image
	 * list string and the tapped index to the image browser and starts it with the slide-in
	 * animation. The stored context is used only to build the intent; startActivity and the
	 * transition belong to the outer activity.
	 */
	public class JavascriptInterface {
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		@android.webkit.JavascriptInterface
		public void openImage(String object, int position) {
			Intent intent = new Intent();
			intent.putExtra("image_urls", object);
			intent.putExtra("position", position);
			intent.setClass(context, ShowWebImageActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	private MyApplication m_application;
	private RequestQueue m_queue;

	private TextView m_editText;
	private Button m_btnBack;
	private TextView m_textServName;
	private TextView m_textServType;
	private TextView m_textServCertify;
	private TextView m_textServScope;
	private TextView m_textServProduct;
	private TextView m_textContactName;
	private TextView m_textContactTelephone;
	private TextView m_textContactMobile;
	private TextView m_textContactEmail;
	private TextView m_textContactAddress;
	private LinearLayout m_layoutCall;
	private LinearLayout m_layoutSMS;
	private LinearLayout m_layoutIM;
	private LinearLayout m_layoutMAP;
	private WebView m_webBrief;

	/**
	 * Profile being shown. It is created here with only the user id set, filled in by
	 * OnFetchServInfo, and read by the click handlers.
	 */
	private ImsServicerInfo m_servInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servicer_view);

		m_application = (MyApplication) getApplication();
		m_application.AddPacketNotifyListener(this);
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		m_servInfo = new ImsServicerInfo();

		Intent intent = this.getIntent();
		// Defaults to 0 when the extra is absent. Both the request in GetServicerInfo and the
		// reply filter in OnFetchServInfo use this id.
		m_servInfo.m_ulUserID = intent.getLongExtra("userid", 0);

		m_editText = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);

		m_textServName = (TextView) findViewById(R.id.text_name);
		m_textServType = (TextView) findViewById(R.id.text_type);
		m_textServCertify = (TextView) findViewById(R.id.text_certify);
		m_textServScope = (TextView) findViewById(R.id.text_scope);
		m_textServProduct = (TextView) findViewById(R.id.text_product);

		m_textContactName = (TextView) findViewById(R.id.text_contactname);
		m_textContactTelephone = (TextView) findViewById(R.id.text_telephone);
		m_textContactMobile = (TextView) findViewById(R.id.text_mobile);
		m_textContactEmail = (TextView) findViewById(R.id.text_email);
		m_textContactAddress = (TextView) findViewById(R.id.text_address);

		m_layoutCall = (LinearLayout) findViewById(R.id.layout_call);
		m_layoutSMS = (LinearLayout) findViewById(R.id.layout_sms);
		m_layoutIM = (LinearLayout) findViewById(R.id.layout_im);
		m_layoutMAP = (LinearLayout) findViewById(R.id.layout_map);
		m_webBrief = (WebView) findViewById(R.id.web_brief);

		// JavaScript must be enabled for the script injected by addImageClickListener and for the
		// bridge registered below to run.
		m_webBrief.getSettings().setJavaScriptEnabled(true);

		m_webBrief.addJavascriptInterface(new JavascriptInterface(this),
				"imagelistener");

		// onLoadResource fires for each resource the page loads, so the script from
		// addImageClickListener runs again after every resource, not just once.
		m_webBrief.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				addImageClickListener();
			}
		});

		m_editText.setText("服务机构");

		// The name from the launching screen is shown at once, and OnFetchServInfo overwrites it
		// when the profile arrives.
		String szServname = intent.getStringExtra("servname");
		if (szServname != null) {
			m_textServName.setText(szServname);
		}

		// set Button Listen
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				ServicerViewActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_layoutCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Telephone is preferred over mobile; with telephone "" and a mobile number set,
				// the mobile is dialled. ACTION_DIAL opens the dialer with the number filled in
				// rather than placing the call.
				if (!m_servInfo.m_szTelephone.equals("")
						|| !m_servInfo.m_szMobile.equals("")) {
					String szDialNum = "";
					if (!m_servInfo.m_szTelephone.equals("")) {
						szDialNum = m_servInfo.m_szTelephone;
					} else if (!m_servInfo.m_szMobile.equals("")) {
						szDialNum = m_servInfo.m_szMobile;
					}

					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + szDialNum));
					startActivity(intent);
					ServicerViewActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		m_layoutSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// SMS uses the mobile number only; the telephone field plays no part here.
				if (!m_servInfo.m_szMobile.equals("")) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.putExtra("sms_body", "");
					it.putExtra("address", m_servInfo.m_szMobile);
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);
					ServicerViewActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		m_layoutIM.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long ulUserID = m_servInfo.m_ulUserID;
				if (ulUserID == m_application.GetLocalUserID())
					return; // 不能和自己聊天

				// If the user is known locally, the chat opens at once. Otherwise AddTempFriend is
				// sent, and the chat opens in OnAddTempFriend when the ADD_TEMP_FRIEND packet is
				// handled.
				ImsUserInfo userInfo = m_application.GetUserInfo(ulUserID);
				if (userInfo != null) {
					Intent intent = new Intent(ServicerViewActivity.this,
							UserChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cn.ctpenghe.ImsUserInfo", userInfo);
					intent.putExtras(bundle);
					startActivity(intent);
					ServicerViewActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				} else {
					m_application.m_IMCImpl.AddTempFriend(ulUserID);
				}
			}
		});

		m_layoutMAP.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map needs a registered address. OnFetchServInfo blanks it for users who are
				// not friends, so for them this tap does nothing.
				if (m_servInfo != null && m_servInfo.m_szRegAddress != null
						&& !m_servInfo.m_szRegAddress.equals("")) {
					Intent intent = new Intent(ServicerViewActivity.this,
							LocationActivity.class);
					intent.putExtra("address", m_servInfo.m_szRegAddress);
					intent.putExtra("city", m_servInfo.m_szCity);
					startActivity(intent);
					ServicerViewActivity.this.overridePendingTransition(
							R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});

		this.GetServicerInfo();
	}

	private void GetServicerInfo() {
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess
				.GetServicerInfo(m_servInfo.m_ulUserID,
						m_application.m_szSessionId);
		// The tag is what lets onDestroy cancel this request through cancelAll.
		jsonArrayRequest.setTag("servicerview");
		m_queue.add(jsonArrayRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Without these removals the finished activity would stay registered and go on receiving
		// packets.
		m_application.RemovePacketNotifyListener(this);
		m_queue.cancelAll("servicerview");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		switch (keyCode) {
		// Back is handled here so that leaving uses the slide-back animation, and returning true
		// consumes the key.
		case KeyEvent.KEYCODE_BACK:
			finish();
			this.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		// Only XNS_IM packets with these two commands are acted on; anything else is ignored.
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_USER_SERVICERINFO")) {
				this.OnFetchServInfo(InCmdPacket);
			} else if (szCmd.equals("ADD_TEMP_FRIEND")) {
				this.OnAddTempFriend(InCmdPacket);
			}
		}
	}

	private void OnFetchServInfo(CmdPacket inCmdPacket) {
		// Every open servicer page hears the reply; only the one for this page's user applies it.
		if (inCmdPacket.GetAttribUL("userid") != m_servInfo.m_ulUserID) return;
		m_application.m_IMCImpl.PopCmdPacketToImsServicerInfo(inCmdPacket,
				m_servInfo);
		// Contact fields are cleared for users who are not friends. With both numbers and the
		// address empty, the call, SMS and map handlers find empty strings and do nothing.
		if (m_application.m_IMCImpl.IsMyFriend(m_servInfo.m_ulUserID) == false) {
			m_servInfo.m_szContactName = "";
			m_servInfo.m_szTelephone = "";
			m_servInfo.m_szMobile = "";
			m_servInfo.m_szEmail = "";
			m_servInfo.m_szRegAddress = "";
		}

		m_textServName.setText(m_servInfo.m_szServName);
		m_textServType.setText(m_servInfo.m_szServType);
		m_textServCertify.setText(m_servInfo.m_szServCertify);
		m_textServScope.setText(m_servInfo.m_szServScope);
		m_textServProduct.setText(m_servInfo.m_szServProduct);

		m_textContactName.setText(m_servInfo.m_szContactName);
		m_textContactTelephone.setText(m_servInfo.m_szTelephone);
		m_textContactMobile.setText(m_servInfo.m_szMobile);
		m_textContactEmail.setText(m_servInfo.m_szEmail);
		m_textContactAddress.setText(m_servInfo.m_szRegAddress);

		// The brief HTML is adapted to the narrow view. Images get max-width 100% with auto
		// height, tables span the full width, the text is wrapped in a span with 180% line height
		// and break-all, and newlines become br tags. For example, "<img src=a>\nx" becomes the
		// span holding the styled img followed by "<br/>x".
		String szBrief = m_servInfo.m_szServBrief.trim();
		szBrief = szBrief.replace("<img",
				"<img style=\"max-width:100%;height:auto;\"");
		szBrief = szBrief.replace("<table", "<table width=\"100%\"");
		szBrief = "<span style=\"line-height:180%;word-break:break-all;\">"
				+ szBrief + "</span>";
		szBrief = szBrief.replace("\n", "<br/>");
		m_webBrief.loadDataWithBaseURL(null, szBrief, "text/html", "UTF-8", null);
		m_webBrief.getSettings().setDefaultFontSize(14);
	}

	private void addImageClickListener() {
		// The asset text is passed straight to loadUrl. An empty result, as returned on a read
		// error, skips the call.
		String imageloadJS = getFromAssets("imageload.js");
		if (!TextUtils.isEmpty(imageloadJS)) {
			m_webBrief.loadUrl(imageloadJS);
		}
	}

	private String getFromAssets(String fileName) {
		try {

			InputStreamReader inputReader = new InputStreamReader(getResources()
					.getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			String Result = "";

			// readLine strips line ends, and the lines are joined with nothing between them.
			while ((line = bufReader.readLine()) != null)
				Result += line;

			return Result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception while opening or reading yields an empty string, which
		// addImageClickListener treats as nothing to run.
		return "";
	}

	private void OnAddTempFriend(CmdPacket inCmdPacket) {
		// Looks up the friend just added; if the info is still unknown, no chat opens.
		long ulFriendID = inCmdPacket.GetAttribUL("friendid");
		ImsUserInfo userInfo = m_application.GetUserInfo(ulFriendID);
		if (userInfo != null) {
			Intent intent = new Intent(ServicerViewActivity.this,
					UserChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.ctpenghe.ImsUserInfo", userInfo);
			intent.putExtras(bundle);
			startActivity(intent);
			ServicerViewActivity.this.overridePendingTransition(
					R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each array element is a serialized packet. It is parsed and routed through
		// OnC2SReceivedPacket like a packet from the connection. An element that throws is skipped
		// without stopping the rest of the loop.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String szCmdPack = jsonArray.getString(i);

				CmdPacket InCmdPacket = new CmdPacket();
				InCmdPacket.SetString(szCmdPack);

				this.OnC2SReceivedPacket(InCmdPacket);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
	}
}
