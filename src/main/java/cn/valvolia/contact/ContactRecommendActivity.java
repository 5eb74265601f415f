/*
 * Finds people in the phone's address book who are registered users and not yet friends.
 * GetPhoneTask reads mobile numbers off the main thread, normalises them into digit strings,
 * records each number's contact name in m_mapName, and sends the numbers to the server in batches
 * of at most 30. Each FETCH_ADDRESS_BOOK_FRIEND reply carries one user, which is converted to an
 * ImsUserInfo and added to m_listUserInfo if that user is not already a friend.
 * RecommendResultAdapter shows these users with the matching contact name, and tapping a row opens
 * UserInfoActivity marked as a stranger. A progress bar replaces the list while the numbers are
 * being read.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactRecommendActivity extends BaseActivity implements IPacketNotify {
	private TextView							m_editText;
	private Button								m_btnBack;
	private View								m_viewHeaderAdd;
	private ListView							m_listView;
	private ProgressBar							m_probar;
	private RecommendResultAdapter				m_adapter;
	private MyApplication						m_application;
	private List<ImsUserInfo>					m_listUserInfo;
	/**
	 * Maps a normalised number to its address-book display name. getView looks it up by the
	 * server's m_szMobile, so a name appears only when that string equals the normalised number
	 * exactly.
	 */
	private Map<String, String>					m_mapName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_recommend);

		m_editText = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_listView = (ListView)findViewById(R.id.listView);
		m_probar = (ProgressBar)findViewById(R.id.progress_wait);
		m_viewHeaderAdd = getLayoutInflater().inflate(R.layout.activity_header_add, null);

		m_editText.setText("通讯录好友");
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_application = (MyApplication)getApplication();
		m_application.AddPacketNotifyListener(this);
		
		m_listUserInfo = new ArrayList<ImsUserInfo>();
		// The header takes position 0 and is not selectable, hence the position - 1 at 488.
		m_listView.addHeaderView(m_viewHeaderAdd, null, false);

		m_adapter = new RecommendResultAdapter();
		m_listView.setAdapter(m_adapter);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ContactRecommendActivity.this, UserInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("cn.ctpenghe.ImsUserInfo", (ImsUserInfo)m_adapter.getItem(position - 1));
				intent.putExtras(bundle);
				// Adds a "stranger" extra alongside the user record.
				intent.putExtra("stranger", "stranger");
				ContactRecommendActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		// onPreExecute hides the list and shows the progress bar before any contacts are read.
		new GetPhoneTask().execute();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		MyApplication application = (MyApplication)getApplication();
		application.RemovePacketNotifyListener(this);
	}
	
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS	= InCmdPacket.GetXns();
		String szCmd	= InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_ADDRESS_BOOK_FRIEND")) {
				OnFetchAddressBookFriend(InCmdPacket);
			}
		}
	}
	
	private void OnFetchAddressBookFriend(CmdPacket inCmdPacket) {
		// Each reply shows the list and hides the progress bar, whatever state the task left them
		// in.
		m_listView.setVisibility(View.VISIBLE);
		m_probar.setVisibility(View.GONE);

		ImsUserInfo userInfo = new ImsUserInfo();
		// Fills the new record from the reply packet's fields.
		m_application.m_IMCImpl.PopCmdPacketToUserInfo(inCmdPacket, userInfo);
		//	剔除已经是好友的
		if (m_application.m_IMCImpl.IsMyFriend(userInfo.m_ulUserID) == false) {
			m_listUserInfo.add(userInfo);
			m_adapter.notifyDataSetChanged();
		}
	}
	
	private class GetPhoneTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			m_listView.setVisibility(View.GONE);
			m_probar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The map is recreated at the start of each task run.
			m_mapName = new HashMap<String, String>();

			String ContactName = null;
			String ContactPhoneNumber = null;
			int numCnt = 0;
			StringBuilder sb = new StringBuilder();

			// Column 0 of the projection is the display name and column 1 is the number; the
			// selection keeps only phone rows of mobile type.
			Cursor cur = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.TYPE + "=" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					ContactPhoneNumber = cur.getString(1);
					if (ContactPhoneNumber.equals("")) {
						continue;
					}

					// Strips whitespace, dashes and parentheses. Example: "+86 (10) 1234-5678"
					// becomes "+861012345678", and the next step drops the "+86" to give
					// "1012345678".
					ContactPhoneNumber = ContactPhoneNumber.replaceAll("[\\s\\-()]", "");

					if (ContactPhoneNumber.startsWith("+86")) {
						ContactPhoneNumber = ContactPhoneNumber.substring(3);
					}

					// Spaces, dashes and brackets are removed above; numbers with other non-digits
					// are skipped.
					if (ContactPhoneNumber.matches("^\\d+$") == false) {
						continue;
					}

					ContactName = cur.getString(0);
					// A number that appears twice keeps the later contact's name in the map and is
					// appended to a batch again.
					m_mapName.put(ContactPhoneNumber, ContactName);
					// Each number is wrapped in single quotes and followed by a comma, giving the
					// form 'n1','n2', until the trailing comma is removed before sending.
					sb.append("'")
							.append(ContactPhoneNumber)
							.append("'").append(",");
					numCnt++;

					// 每凑满30个号码发送一次查询
					if (numCnt >= 30) {
						sb.deleteCharAt(sb.length() - 1);
						String res = sb.toString();
						m_application.m_IMCImpl.FetchAddressBookFriend(res);
						numCnt = 0;
						sb = new StringBuilder();
					}
				}
				// Sends the last partial batch. When no number passed the filters, the builder is
				// empty and nothing is sent.
				if (sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
					String res = sb.toString();
					m_application.m_IMCImpl.FetchAddressBookFriend(res);
				}
				cur.close();
				return "ok";
			}
			// A null cursor, for example when contacts cannot be read, returns "error" and no
			// query is sent.
			return "error";
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread and shows the list whatever the result, even though results
			// may still be arriving as replies.
			if (result.equals("error")) {
			}
			m_listView.setVisibility(View.VISIBLE);
			m_probar.setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Rows come from m_listUserInfo; each item's ID is the user's ID.
	 */
	private class RecommendResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_listUserInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listUserInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (m_listUserInfo.get(position)).m_ulUserID;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout and caches its views in a ViewHolder tag; a recycled
			// row reuses the cached views.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_contact_recommend, null);
				
				holder = new ViewHolder();
				holder.m_header = (UserHeaderView)convertView.findViewById(R.id.view_header);
				holder.m_textNickname = (TextView)convertView.findViewById(R.id.text_nickname);
				holder.m_textUsername = (TextView)convertView.findViewById(R.id.text_username);
				holder.m_textPhone = (TextView)convertView.findViewById(R.id.text_phonenumber);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			ImsUserInfo userInfo = m_listUserInfo.get(position);
			holder.m_header.setHeader(userInfo.m_ulUserHeader);
			holder.m_textNickname.setText(userInfo.m_szNickName);
			
			String contactName = m_mapName.get(userInfo.m_szMobile);
			// Visibility is set on both branches because a recycled row keeps whatever state its
			// previous user left.
			if (contactName != null) {
				holder.m_textUsername.setVisibility(View.VISIBLE);
				holder.m_textUsername.setText(String.format("手机联系人: %s", contactName));
			} else {
				holder.m_textUsername.setVisibility(View.GONE);
			}
			holder.m_textPhone.setText(userInfo.m_szMobile);
			
			return convertView;
		}
		
		/**
		 * Caches a row's four views so getView does not search for them again on reuse.
		 */
		private final class ViewHolder {
			public UserHeaderView	m_header;
			public TextView		m_textNickname;
			public TextView		m_textUsername;
			public TextView		m_textPhone;
		}
	}
}
