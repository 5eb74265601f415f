/*
 * Lets the user move one friend, whose ID arrives in the "userid" intent extra, into another of
 * their groups. onCreate copies the application's user groups into m_data, leaving out those with
 * ID -1 or 1. m_data backs both the inner adapter's rows and the click handler. The list also
 * carries a header row, so list positions run one ahead of m_data indices. Tapping a group calls
 * UpdateFriendGroup on the application's m_IMCImpl and closes the screen; the back button and the
 * hardware Back key close it with the same slide-out animation.
 */
package cn.valvolia.contact;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 转移好友至某个分组
 */
public class UpdateFriendGroupActivity extends BaseActivity
{
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_friend_group);
		
		m_application = (MyApplication) getApplication();
		m_data = new ArrayList<ImsGroupItem>();
 		// Only these filtered groups become choices, so groups with ID -1 or 1 can never be picked
 		// as a target.
 		for (ImsGroupItem imsToChooseGroupItem : m_application.GetUserGroupItem())
 		{
 			if (imsToChooseGroupItem.m_ulGroupID != (long)-1 && imsToChooseGroupItem.m_ulGroupID != (long)1)
 			{
 				m_data.add(imsToChooseGroupItem);
 			}
 		}
 		// Falls back to 0 when the extra is absent.
 		m_ulUserID = getIntent().getLongExtra("userid", 0);
		
		m_listUserGroup = (ListView)findViewById(R.id.list_user_group);
		m_textTitle = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		
		m_textTitle.setText("选择分组");
		
		m_viewHeader = getLayoutInflater().inflate(R.layout.activity_header_add, null);
		// The false isSelectable argument makes the header unclickable, so position 0 never
		// reaches the click listener below.
		m_listUserGroup.addHeaderView(m_viewHeader, null, false);
		m_adapter = new MyAdapter(this);
		m_listUserGroup.setAdapter(m_adapter);
		
		
		
		//监听分组
		m_listUserGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Subtracts one for the header row: tapping the first group row gives position 1,
				// which maps to m_data index 0.
				ImsGroupItem imsToChooseGroupItem = m_data.get(position - 1);
				
				if (imsToChooseGroupItem != null) {
					m_application.m_IMCImpl.UpdateFriendGroup(m_ulUserID, imsToChooseGroupItem.m_ulGroupID);
					Toast.makeText(UpdateFriendGroupActivity.this, "转移好友成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UpdateFriendGroupActivity.this, "您要转移的分组不存在", Toast.LENGTH_SHORT).show();
				}
				
				// Both branches close the screen, so one tap always ends the move.
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				
			}
			
		});
		
		//设置退出按钮事件处理
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}



	//转到上一页
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
 		// Back is consumed here and returns true, so the default handling never runs; other keys
 		// go to the superclass.
 		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
 			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			return bRet;
		}

	    bRet = super.onKeyDown(keyCode, event);
	    return bRet;
	}
	
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ViewHolder holder = null;
		
		public MyAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			// Counts only m_data; ListView adds the header row itself.
			return m_data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View contentValue, ViewGroup parent) {
			// holder is a field but is reassigned on every call, so it only carries the current
			// row's views.
			holder = null;
			if (contentValue == null) {
				holder = new ViewHolder();
				contentValue = mInflater.inflate(R.layout.view_update_friend_group, null);
				holder.m_textUserGroupName = (TextView)contentValue.findViewById(R.id.text_user_group_name);
				holder.m_imageStatus = (ImageView)contentValue.findViewById(R.id.image_status);
				
				contentValue.setTag(holder);
			} else {
				holder = (ViewHolder)contentValue.getTag();
			}
			
			ImsGroupItem imsToChooseGroupItem = m_data.get(position);
			holder.m_textUserGroupName.setText(imsToChooseGroupItem.m_szGroupName);
			// The arrow is set on every bind because a recycled row may still show the accept icon
			// from the group it showed before.
			holder.m_imageStatus.setImageResource(R.drawable.navigation_next);
			
			long ulToChooseGroupID;
			
			// The friend's current group gets the accept icon; if GetUserItem returns null, every
			// row keeps the arrow.
			if (m_application.m_IMCImpl.GetUserItem(m_ulUserID) != null) {
				ulToChooseGroupID = m_application.m_IMCImpl.GetUserItem(m_ulUserID).m_ulGroupID;
				if (ulToChooseGroupID == imsToChooseGroupItem.m_ulGroupID) {
					holder.m_imageStatus.setImageResource(R.drawable.accept);
				}
			}
			
			
			
			return contentValue;
		}

		private class ViewHolder
		{
			public TextView m_textUserGroupName;
			public ImageView m_imageStatus;
		}
	}
	
	private ListView m_listUserGroup;
	private View m_viewHeader;
	private MyAdapter m_adapter;
	private TextView m_textTitle;
	private Button m_btnBack;
	private List<ImsGroupItem> m_data;
	private MyApplication m_application;
	private Long m_ulUserID;
}
