/*
 * Lets a user edit an existing meeting registration: it loads the ticket whose id comes in the
 * intent, fills in the name, mobile and email fields, and builds one input row for each extra
 * field declared in the meeting's ticket-setting JSON. m_dataList holds the "key,flag" strings in
 * setting order, and m_hashMap maps each row index to that row's current text. AddData,
 * AddOtherData and initMeetingDetil must run in that order, because each one reads what the one
 * before it filled. Submitting validates the input and queues a request, and a successful
 * FETCH_MEETING_TICKET reply puts the updated ticket at the front of the application's ticket list
 * and returns it to the caller.
 */
package cn.valvolia.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议报名修改
 */
public class MeetingEditActivity extends BaseActivity implements IHttpRequest  {

	private MyApplication m_application;
	private TextView m_editTitle;
	private TextView m_textMeetingName;// 会议名称
	private TextView m_textTicketPrice;// 会议费
	private TextView m_textSellTime;// 报名截止时间
	private EditText m_editName;
	private EditText m_editMobile;
	private EditText m_editEmail;
	
	private LinearLayout m_layoutOther;
	
	private Button m_btnBack;
	private Button m_btnEnter;
	
	/**
	 * Read from the intent extra, which defaults to 0. A successful reply replaces it with the
	 * ticket id that the server returns.
	 */
	private long m_ulMeetingTicketID;
	private long m_ulMeetingID;
	private String m_szMeetingName;
	private String m_szTicketPrice;
	private long m_ulTicketSellTime;
	/**
	 * JSON object whose keys are the extra field names and whose values are flags. The flag "y"
	 * marks a field as required.
	 */
	private String m_szTicketSetting;
	private String m_szTicketOther;
	private ImsMeetingTicket m_ImsMeetingTicket;
	
	/**
	 * Row index to current text for each extra field. It has keys 0 to n-1 only when the setting
	 * JSON is non-empty.
	 */
	private HashMap<Integer, String> m_hashMap;
	/**
	 * Each entry is "key,flag". Its index is both the row's position in m_layoutOther and its key
	 * in m_hashMap.
	 */
	private List<String> m_dataList; 
	private List<String> m_dataOtherList;
	
	private RequestQueue m_queue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_meeting_edit);
		
		m_editTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnEnter = (Button) findViewById(R.id.button_enter);
		m_textMeetingName = (TextView) findViewById(R.id.text_meeting_name);
		m_textTicketPrice = (TextView) findViewById(R.id.text_ticket_price);
		m_textSellTime = (TextView) findViewById(R.id.text_sell_time);
		m_editName = (EditText) findViewById(R.id.edit_name);
		m_editMobile = (EditText) findViewById(R.id.edit_mobile);
		m_editEmail = (EditText) findViewById(R.id.edit_email);
		m_layoutOther = (LinearLayout) findViewById(R.id.layout_other);
		m_editTitle.setText("修改报名信息");
		
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		// Paired with RemovePacketNotifyListener in onDestroy.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_ImsMeetingTicket = new ImsMeetingTicket();
		m_dataList = new ArrayList<String>();
		m_dataOtherList = new ArrayList<String>();
		m_hashMap = new HashMap<Integer, String>();
		
		m_ulMeetingTicketID = getIntent().getLongExtra("meetingticketid", 0);
		// The meeting's name, price, sell time and field settings come from the ticket's nested
		// meeting, and the saved answers come from the ticket itself.
		ImsMeetingTicket imsTicket = m_application.m_IMCImpl.GetMeetingTicketInfo(m_ulMeetingTicketID);
		m_ulMeetingID = imsTicket.m_imsMeeting.m_ulMeetingID;
		m_szMeetingName = imsTicket.m_imsMeeting.m_szName;
		m_szTicketPrice = imsTicket.m_imsMeeting.m_szTicketPrice;
		m_ulTicketSellTime = imsTicket.m_imsMeeting.m_ulTicketSellTime;
		m_szTicketSetting = imsTicket.m_imsMeeting.m_szTicketSetting;
		m_szTicketOther = imsTicket.m_szOther;
		
		m_textMeetingName.setText(m_szMeetingName);
		m_textTicketPrice.setText(m_szTicketPrice);
		m_textSellTime.setText(CMTool.getAllTime(m_ulTicketSellTime));
		
		m_editMobile.setInputType(InputType.TYPE_CLASS_PHONE);
		// The text class is combined with the email variation.
		m_editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		m_editName.setText(imsTicket.m_szName);
		m_editMobile.setText(imsTicket.m_szMobile);
		m_editEmail.setText(imsTicket.m_szEmail);
		
		// 获取会议扩展字段
		m_dataList = AddData();
		// 获取已填写的扩展字段
		m_dataOtherList = AddOtherData();
		
		// 初始化动态扩展字段
		initMeetingDetil();
		
		// 返回
		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// 提交修改
		m_btnEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				// The inputs are trimmed, so whitespace-only input fails the empty checks below.
				String szName = m_editName.getText().toString().trim();//姓名
				String szMoblie = m_editMobile.getText().toString().trim();//手机号
				String szEmail = m_editEmail.getText().toString().trim();//邮箱

				// 姓名
				if (szName.equals("")) {
					Toast toast = Toast.makeText(MeetingEditActivity.this, "姓名不能为空，请填写", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				// 手机
				if (szMoblie.equals("")) {
					Toast toast = Toast.makeText(MeetingEditActivity.this, "手机号不能为空，请填写", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				// 邮箱
				if (szEmail.equals("")) {
					Toast toast = Toast.makeText(MeetingEditActivity.this, "邮箱不能为空，请填写", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				JSONObject otherObject = new JSONObject();
				String szhashMap = m_hashMap.toString();
				// 必填校验
				Iterator<Map.Entry<Integer, String>> iter = m_hashMap.entrySet().iterator();
				// The first required row with empty text stops the submission with a toast naming
				// its key, so nothing is sent. Every other row, including an empty optional one,
				// goes into otherObject under its key. For example, settings
				// {"Company":"y","Title":"n"} with Company "Acme" and Title empty give
				// {"Company":"Acme","Title":""}.
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					int m_textKey = (Integer) entry.getKey();
					String m_hashValue = entry.getValue().toString();
					//键名
					String m_szKey = m_dataList.get(m_textKey);
					String[] szSplit = m_szKey.split(",");
					String szKey = szSplit[0];
					if (szSplit[1].equals("y") && m_hashValue.isEmpty()) {
						Toast toast = Toast.makeText(MeetingEditActivity.this, szKey + "不能为空，请填写", Toast.LENGTH_SHORT);
						toast.show();
						return;
					}else {
						try {
							otherObject.put(szKey, m_hashValue);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// With no extra fields this is "{}".
				String szOther = otherObject.toString();
				// 修改会议报名
				RejoinMeeting(m_ulMeetingTicketID, szName, szMoblie, szEmail, szOther, m_ulMeetingID);
			}
		});
	}
	
	/**
	 * 修改会议报名
	 */
	private void RejoinMeeting(long ulMeetingTicketID, String szName,String szMobile, String szEmail, String szOther,long ulMeetingID) {
		// The request is built from the current session id together with the form values and the
		// meeting id.
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest jrequest = m_application.m_responseSuccess.RejoinMeeting(szSSID, szName, szMobile, szEmail, szOther, ulMeetingID);
		// This tag is the one onDestroy cancels, so a pending edit request is dropped when the
		// screen goes away.
		jrequest.setTag("meetingedit");
		m_queue.add(jrequest);
	}
	/**
	 * 添加会议扩展字段
	 */
	private List<String> AddData() {
		List<String> dataList = new ArrayList<String>();
		// An empty setting string leaves the list and m_hashMap empty, so no extra rows are built.
		if (!m_szTicketSetting.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(m_szTicketSetting);
				Iterator<String> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = jsonObject.getString(key);
					// For example, key "Company" with value "y" is stored as "Company,y". The part
					// before the comma is the label and the part after it is the required flag.
					dataList.add(key + "," + value);
					
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Seeds every row with "" so that an untouched row still reaches the required check on
			// submit.
			for(int i = 0; i < dataList.size(); i++){
				m_hashMap.put(i, "");
			}
		}
		return dataList;
	}
	
	/**
	 * 添加已填写的扩展字段
	 */
	private List<String> AddOtherData() {
		// This must run after AddData. It overwrites the "" slots by key, so a saved value
		// lands in the slot of the setting field with the same key.
		List<String> dataList = new ArrayList<String>();
		// When nothing was saved, the "" seeds from AddData stay in place.
		if (!m_szTicketOther.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(m_szTicketOther);
				Iterator<String> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = jsonObject.getString(key);
					dataList.add(key + "," + value);
					// The pairing is by key, so the order of keys in either JSON object does
					// not matter. Saved keys with no setting field are not given a slot.
					for (int i = 0; i < m_dataList.size(); i++) {
						if (m_dataList.get(i).split(",")[0].equals(key)) {
							m_hashMap.put(i, value);
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dataList;
	}

	/**
	 * 初始化会议详情
	 */
	private void initMeetingDetil() {
		// 会议扩展字段
		int nOtherCount = m_dataList.size();
		// One inflated row per setting entry, in m_dataList order. n is a final copy of the index,
		// captured by the watcher so that each row writes only its own slot.
		for (int i = 0; i < nOtherCount; i++) {
			final int n = i;
			View viewOther = LayoutInflater.from(MeetingEditActivity.this.getApplication()).inflate(R.layout.view_meeting_sign_up_other, null);
			TextView textTitle = (TextView) viewOther.findViewById(R.id.text_title);
			TextView textGrade = (TextView) viewOther.findViewById(R.id.text_grade);
			EditText editText = (EditText) viewOther.findViewById(R.id.edit_title);
			//键名
			String m_szKey = m_dataList.get(i);
			String[] szSplit = m_szKey.split(",");
			String szKey = szSplit[0];
			textTitle.setText(szKey);
			// Only the exact flag "y" shows the required label. Any other flag shows the optional
			// one.
			if (szSplit[1].equals("y")) {
				textGrade.setText("（必填）");
			}else {
				textGrade.setText("（选填）");
			}
			//键值
			if (i < m_dataOtherList.size()) {
				// When a saved value exists at this index, the list is read at the same index
				// as the settings.
				String m_szValue = m_dataOtherList.get(i);
				String[] szValue = m_szValue.split(",");
				if (szValue.length > 1) {
					String szValueText = szValue[1];
					if (!szValueText.equals("")) {
						editText.setText(szValueText);
					}else {
						editText.setHint("请填写"+szKey);
					}
				}else {
					editText.setHint("请填写"+szKey);
				}
			}
			// The watcher is attached before the setText below, so that call also runs
			// afterTextChanged and stores the same text back into its slot.
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					
				}
				@Override
				public void afterTextChanged(Editable s) {
					m_hashMap.put(n, s.toString());
				}
			});
			// When settings exist, each slot holds at least "", so this always runs. Its
			// key-matched value replaces any text set above from m_dataOtherList by position, and
			// a slot with no saved value leaves the field empty.
			if (m_hashMap.get(n) != null) {
				editText.setText(m_hashMap.get(n));
			}
			// 添加到容器上
			m_layoutOther.addView(viewOther);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending requests tagged "meetingedit" are cancelled, so their replies are not delivered
		// to this destroyed activity.
		m_queue.cancelAll("meetingedit");
		m_application.m_responseSuccess.RemovePacketNotifyListener(MeetingEditActivity.this);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the back button, closing with the reverse slide, and the key event is
		// still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Only FETCH_MEETING_TICKET in the XNS_IM namespace is handled here. Other packets are
		// ignored.
		if (szXNS.equals("XNS_IM")&&szCmd.equals("FETCH_MEETING_TICKET")) {
			FetchMeetingTicket(InCmdPacket);
		}
	}

	/**
	 * 报名返回
	 */
	private void FetchMeetingTicket(CmdPacket inCmdPacket) {
		// The reply is copied into m_ImsMeetingTicket before "ret" is checked. When ret is not
		// "ok", nothing else happens and the screen stays open.
		m_application.m_IMCImpl.PopCmdPacketToImsMeetingTicket(inCmdPacket,m_ImsMeetingTicket);
		String ret = inCmdPacket.GetAttrib("ret");
		if (ret.equals("ok")) {
			m_ulMeetingTicketID = m_ImsMeetingTicket.m_ulTicketID;
			List<ImsMeetingTicket> meetingTickets = m_application.m_IMCImpl.GetMeetingTicket();
			// The loop finds the entry with the same ticket id, removes it and inserts the new
			// ticket at index 0. The break is needed because changing the list inside a for-each
			// would make the next iteration throw ConcurrentModificationException. If no entry
			// matches, the list is left unchanged.
			for (ImsMeetingTicket meetingTicket : meetingTickets) {
				if (meetingTicket.m_ulTicketID == m_ulMeetingTicketID) {
					// 存入用户报名的会议信息列表&删掉以前的，放到最前
					m_application.m_IMCImpl.GetMeetingTicket().remove(meetingTicket);
					m_application.m_IMCImpl.GetMeetingTicket().add(0, m_ImsMeetingTicket);
					break;
				}
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The caller receives the updated ticket under the key "meetingticket" together with
			// RESULT_OK.
			bundle.putParcelable("meetingticket", m_ImsMeetingTicket);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
		}
	}
	@Override
	public void OnHttpRequestSuccess(JSONArray arry) {
		// Each array element is one raw packet string. A failure on one element is logged, and the
		// remaining elements are still processed.
		for (int i = 0; i < arry.length(); i++) {
			try {
				String szInData = arry.getString(i);
				CmdPacket packet = new CmdPacket();
				packet.SetString(szInData);
				OnC2SReceivedPacket(packet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Request errors are ignored, so the user gets no message and the screen stays as it is.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}

}
