/*
 * Shows the organisation's departments as an expandable list whose rows come from MyDepartAdapter,
 * which is built on the application's department manager. onCreate registers this activity for
 * server packets, wires the list and then calls GetDepartRoot, which asks the server for the root
 * department's sub-departments and members only when none are loaded yet. Each DEPART_ITEM reply
 * triggers a member fetch for that department and a list refresh. Tapping a department toggles its
 * expansion; tapping a member opens a chat when the user's info is known, or requests a temporary
 * friend first and opens the chat when the ADD_TEMP_FRIEND reply arrives. The packet listener is
 * removed in onDestroy.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsDepartItem;
import cn.valvolia.data.ImsDepartMember;
import cn.valvolia.data.ImsUserInfo;

import java.util.List;

public class ContactDepartActivity extends BaseActivity implements IPacketNotify {
	private Button									m_btnBack;
	private TextView								m_textHeaderTitle;
	private View									m_viewHeadAdd;
	private MyDepartAdapter							m_adapterDepart;
	private MyApplication 							m_application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_depart);
		
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		// The header is added at 51 as not selectable, so list position 0 is the header and every
		// real row sits one position lower than its adapter index.
		m_viewHeadAdd = getLayoutInflater().inflate(R.layout.activity_header_add, null);
		
		ListView listDepart = (ListView)findViewById(R.id.list_depart);
		m_textHeaderTitle.setText("部门");
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		// On older platform versions a header must be added before setAdapter is called, so this
		// line must stay above 56.
		listDepart.addHeaderView(m_viewHeadAdd, null, false);
		m_application	= (MyApplication)getApplication();
		// Registers for OnC2SReceivedPacket callbacks; onDestroy removes the registration.
		m_application.AddPacketNotifyListener(this);
		
		m_adapterDepart	= new MyDepartAdapter((MyApplication)getApplication(), this);
		listDepart.setAdapter(m_adapterDepart);
		m_adapterDepart.notifyDataSetChanged();
		
		listDepart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Subtracts one for the header row: the first row under the header has position 1
				// and adapter index 0.
				Object obj = m_adapterDepart.GetDepartItem(arg2 - 1);
				
				if (obj instanceof ImsDepartItem) {
					ImsDepartItem item = (ImsDepartItem)obj;
					
					// Flips the department's m_bExpand flag either way and redraws the list.
					if (item.m_bExpand == false) {
						item.m_bExpand = true;
						m_adapterDepart.notifyDataSetChanged();
					} else {
						item.m_bExpand = false;
						m_adapterDepart.notifyDataSetChanged();
					}
				} else if (obj instanceof ImsDepartMember) {
					ImsDepartMember member	= (ImsDepartMember)obj;
					MyApplication application	= (MyApplication)getApplication();
					// Looks up the member's full user record by ID. A null result means the
					// application has no record for this user yet.
					ImsUserInfo user = application.GetUserInfo(member.m_ImsUserInfo.m_ulUserID);
					if(user != null){
						Intent i = new Intent(ContactDepartActivity.this,UserChatActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("cn.ctpenghe.ImsUserInfo", user);
						i.putExtras(bundle);
						startActivity(i);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else{
						// The server's ADD_TEMP_FRIEND reply reaches OnAddTempFriend, which opens
						// the chat once the user record exists.
						m_application.m_IMCImpl.AddTempFriend(member.m_ImsUserInfo.m_ulUserID);
					}	
				}
			}
		});
		
		// Runs last, after the listener and adapter are set, so replies arriving from these
		// fetches can refresh the list.
		GetDepartRoot();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the slide-out animation and reports the key as handled; any
		// other key is passed to the base class.
		boolean bKeyDown	= false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

			bKeyDown	= true;
		} else {
			bKeyDown	= super.onKeyDown(keyCode, event);
		}

		return bKeyDown;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_application.RemovePacketNotifyListener(this);
	}

	/**
	 * Treats the first department in the list as the root. It fetches only when that root has
	 * parent ID 0 and has no child departments and no members, so a root that is already loaded is
	 * not fetched again.
	 */
	protected void GetDepartRoot() {
		List<ImsDepartItem> listItem	= m_application.m_DepartMgrImpl.GetImsDepartItem();
		
		if (listItem != null && listItem.isEmpty() == false) {
			ImsDepartItem rootItem	= listItem.get(0);
			
			if (rootItem != null) {
				if (rootItem.m_ulParentID == 0 && rootItem.m_listChildDepart.size() == 0 && rootItem.m_listChildMember.size() == 0) {
					m_application.m_DepartMgrImpl.FetchDepartItem(rootItem.m_ulDepartID);
					m_application.m_DepartMgrImpl.FetchDepartMemberItem(rootItem.m_ulDepartID);
				}
			}
		}
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Dispatches on namespace, then command; any other combination is ignored.
		String szXNS	= InCmdPacket.GetXns();
		String szCmd	= InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_DEPART")) {
			if (szCmd.equals("DEPART_ITEM")) {
				OnDepartItem(InCmdPacket);
			} else if (szCmd.equals("DEPART_MEMBER_ITEM")) {
				OnDepartMemberItem(InCmdPacket);
			}
		} else if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("ADD_TEMP_FRIEND")) {
				OnAddTempFriend(InCmdPacket);
			}
		}
	}
	
	private void OnDepartItem(CmdPacket InCmdPacket) {
		// Each department reply starts a member fetch for that department, so members of the
		// sub-departments are loaded as well as the root's.
		long			ulDepartID		= InCmdPacket.GetAttribUL("departid");
		
		m_application.m_DepartMgrImpl.FetchDepartMemberItem(ulDepartID);
		m_adapterDepart.notifyDataSetChanged();
	}
	
	private void OnDepartMemberItem(CmdPacket InCmdPacket) {
		m_adapterDepart.notifyDataSetChanged();
	}
	
	private void OnAddTempFriend(CmdPacket InCmdPacket) {
		long lFriendID = InCmdPacket.GetAttribUL("friendid");
		
		// If the user record is still null, no chat is opened.
		ImsUserInfo friend = m_application.GetUserInfo(lFriendID);
		if(friend != null)
		{
			Intent i = new Intent(ContactDepartActivity.this,UserChatActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("cn.ctpenghe.ImsUserInfo", friend);
			i.putExtras(bundle);
			startActivity(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
		
	}
}
