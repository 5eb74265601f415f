/*
 * A menu screen whose rows each open another contact screen: add friend, add group, create group,
 * create user group, scan, and contact recommendations. Most rows slide the new screen in from the
 * right, and back slides this one out to the right. Creating a group is capped by counting the
 * groups in MyApplication whose creator is the local user. The two create screens are opened with
 * the "badd" extra set to true. Just before either is launched, the public static instance field
 * is pointed at this activity.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;

import java.util.ArrayList;
import java.util.List;

public class AddContactActivity extends BaseActivity {
	
	/**
	 * Set only just before GroupCreateActivity or UserGroupCreateActivity is launched and never
	 * reset by this class, so it can point at a finished activity.
	 */
	public static AddContactActivity instance = null;
	
	private Button					m_btnBack;
	private TextView		        m_editTitle;
	private RelativeLayout          m_layoutAddFriend;
	private RelativeLayout          m_layoutAddGroup;
	private RelativeLayout          m_layoutCreateGroup;
	private RelativeLayout                m_lauoutAddContact;
	private RelativeLayout                m_layoutCreateUserGroup;
	private RelativeLayout                m_layoutScan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		
		m_editTitle = (TextView)findViewById(R.id.edit_text); 
		m_btnBack  = (Button)findViewById(R.id.button_back);
		
		m_layoutAddFriend = (RelativeLayout)findViewById(R.id.layout_add_friend);
		m_layoutAddGroup = (RelativeLayout)findViewById(R.id.layout_add_group);
		m_layoutCreateGroup = (RelativeLayout)findViewById(R.id.layout_create_group);
		m_layoutCreateUserGroup = (RelativeLayout)findViewById(R.id.layout_create_user_group);
		m_layoutScan = (RelativeLayout)findViewById(R.id.layout_scan);
		m_lauoutAddContact = (RelativeLayout)findViewById(R.id.layout_contact_recommend);

		m_editTitle.setText("添加联系人");
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_layoutAddFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddContactActivity.this, AddFriendActivity.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutAddGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddContactActivity.this, AddGroupActivity.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutCreateGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MyApplication myapp = (MyApplication)getApplication();
				List<ImsGroupInfo> listMyGroup = new ArrayList<ImsGroupInfo>();
				List<ImsGroupInfo> listAll = myapp.GetGroupItem();
				// Counts only groups whose creator ID equals the local user ID; groups the user
				// merely belongs to are not counted toward the limit.
				for(ImsGroupInfo groupInfo : listAll) {
					if(groupInfo.m_ulCreatorID == myapp.GetLocalUserID())
						listMyGroup.add(groupInfo);
				}

				// More than 4 own groups blocks creation: with 5 own groups the toast shows and
				// nothing opens, while with 4 the screen opens and a fifth may be made.
				if(listMyGroup.size() > 4) {
					Toast toast = Toast.makeText(AddContactActivity.this, "最多只能创建5个群", Toast.LENGTH_SHORT);
			        toast.show();
				}
				else {
					instance = AddContactActivity.this;
					
					Intent intent = new Intent(AddContactActivity.this, GroupCreateActivity.class);
					intent.putExtra("badd", true);
					startActivity(intent);
					
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
		
		m_layoutCreateUserGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				instance = AddContactActivity.this;
				
				Intent intent = new Intent(AddContactActivity.this, UserGroupCreateActivity.class);
				intent.putExtra("badd", true);
				startActivity(intent);
				
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_layoutScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other rows, no overridePendingTransition follows, so this screen
				// opens with the default animation.
				Intent intent = new Intent(AddContactActivity.this, QRGroupActivity.class);
				startActivity(intent);
			}
		});
		
		m_lauoutAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddContactActivity.this, ContactRecommendActivity.class);
				startActivity(intent);
				
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed here, returning true without calling super; every other key goes to the
    	// superclass and its answer is returned.
    	boolean bResult = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
    		finish();
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    		bResult = true;
        }
        else
        	bResult = super.onKeyDown(keyCode, event);
        return bResult;
    }
}
