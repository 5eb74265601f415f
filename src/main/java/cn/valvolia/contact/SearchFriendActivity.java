/*
 * Lists contacts from the application's m_IMCImpl whose nickname or user name contains the search
 * text, and opens UserChatActivity for a tapped row. The result list m_dataResult is shared by the
 * search methods, the adapter and the click handler. onCreate runs one search while the field is
 * still empty, so the screen starts with every contact; the search button clears, refills and
 * redraws the list.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends BaseActivity {
	
	private List<ImsUserInfo> m_dataResult;
	private Button m_btnBack;
	private EditText m_editSearch;
	private TextView m_textHeaderTitle;
	private Button m_btnSearch;
	private ListView m_list;
	private SearchResultAdapter m_adapter;
	
	private MyApplication m_app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		m_app = (MyApplication) getApplication();
		m_dataResult = new ArrayList<ImsUserInfo>();
		
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_list = (ListView) findViewById(R.id.list_result);
		m_editSearch = (EditText) findViewById(R.id.edit_search);
		m_btnSearch = (Button) findViewById(R.id.btn_search);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("搜索好友");
		
		//查询出结果
		OnSearchFriend();
		
		// The adapter reads the m_dataResult field on every call, so it still sees the list after
		// OnSearchFriend replaces it with a new one.
		m_adapter = new SearchResultAdapter();
		m_list.setAdapter(m_adapter);
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Mirrors the slide used when this screen opens the chat, so the exit moves the
				// other way.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchFriend();
			}
		});
		
		//获取用户信息，跳转到用户聊天页面
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The row position indexes m_dataResult directly, since the adapter shows that
				// list in order and no header rows are added.
				ImsUserInfo imsUserInfo = m_dataResult.get(arg2);
				Intent intent = new Intent(SearchFriendActivity.this,UserChatActivity.class);
				Bundle mBundle = new Bundle();
				// The chosen contact is handed to the chat screen as a Parcelable inside the
				// intent's extras bundle.
				mBundle.putParcelable("cn.ctpenghe.ImsUserInfo", imsUserInfo);
				intent.putExtras(mBundle);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same slide-back animation as the back button, and the
		// event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * An empty query makes m_dataResult the whole contact list, as the new list that
	 * getImsUserInfoList builds on each call; any other query appends matches to the current
	 * m_dataResult.
	 */
	private void OnSearchFriend(){
		// A null contact list leaves m_dataResult as it was, which after SearchFriend's clear
		// means an empty result.
		if (m_app.m_IMCImpl.getImsUserInfoList() != null){
			  String szNickName = m_editSearch.getText().toString().trim();
			  if (szNickName.equals("")){
				  m_dataResult = m_app.m_IMCImpl.getImsUserInfoList();
			  }else {
				  for(ImsUserInfo imsUserInfo : m_app.m_IMCImpl.getImsUserInfoList()){
					  // String.contains is case-sensitive; the || means a contact matching both
					  // fields is still added only once.
					  if(imsUserInfo.m_szNickName.contains(szNickName) || imsUserInfo.m_szUserName.contains(szNickName)){
						  m_dataResult.add(imsUserInfo);
					  }
				  }
			  }
	   }
	}
	
	private void SearchFriend() {
		// Clearing is needed because OnSearchFriend appends; after an empty search it clears that
		// search's own copy, not the contacts that getImsUserInfoList reads.
		m_dataResult.clear();
		OnSearchFriend();
		m_adapter.notifyDataSetChanged();
	}
	
	// 联系人搜索结果适配器
	private class SearchResultAdapter extends BaseAdapter{

		public SearchResultAdapter()
		{
		}
		
		@Override
		public int getCount() {
			return m_dataResult.size();
		}

		@Override
		public Object getItem(int position) {
			return m_dataResult.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the contacts' user IDs rather than positions.
			return m_dataResult.get(position).m_ulUserID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.searchfriend_list_item, null);
				holder = new ViewHolder();
				holder.m_userHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
				holder.m_textNickName = (TextView) convertView.findViewById(R.id.text_nickname);
				holder.m_textStatus = (TextView) convertView.findViewById(R.id.text_status);
				holder.m_textRegion = (TextView) convertView.findViewById(R.id.text_region);
				holder.m_textGender = (TextView) convertView.findViewById(R.id.text_gender);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			ImsUserInfo userInfo = m_dataResult.get(position);
			// The first line reads as the nickname followed by the user name in parentheses.
			holder.m_textNickName.setText(String.format("%s (%s)", userInfo.m_szNickName, userInfo.m_szUserName));
			holder.m_userHeader.setHeader(userInfo.m_ulUserHeader);
			// CMTool.getOnlineStatus turns the numeric status into text, shown inside square
			// brackets.
			holder.m_textStatus.setText(String.format("[%s]", CMTool.getOnlineStatus(userInfo.m_usStatus)));
			// Gender 0 shows 男; every other value shows 女.
			holder.m_textGender.setText(userInfo.m_usGender==0? "男":"女");
			return convertView;
		}
		
		private final class ViewHolder{
			public UserHeaderView m_userHeader;
			public TextView m_textNickName;
			public TextView m_textStatus;
			public TextView m_textRegion;
			public TextView m_textGender;
		}
		
	}
	
}
