/*
 * Searches users by the typed text and shows the results, fetched a page of 10 rows at a time.
 * Requests go out through m_IMCImpl.SearchFriend. Replies arrive later as packets through
 * IPacketNotify: each XNS_IM/SEARCH_FRIEND packet carries one user, or a "ret" of "empty". The
 * activity registers as listener in onCreate and removes itself in onDestroy. A footer with a
 * loading GIF triggers the next page when the list settles at its bottom. A new search clears the
 * results and hides the list until a first result arrives.
 */
package cn.valvolia.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity implements IPacketNotify {
	
	private Button					m_btnBack;
	private Button			        m_btnSearch;
	private TextView		        m_textHeaderTitle;
	private EditText		        m_editSearch;
	private ListView                m_list;
	
	private MyApplication           m_app;
	private SearchResultAdapter     m_adapter;
	
	private GifView                    		m_viewLoad;
	private View					        m_viewMore;
	/**
	 * Offset of the next page to request; OnSearchFriend advances it by m_nRowCount after each
	 * request, and SearchFriend resets it to 0.
	 */
	private int                             m_nStartRow = 0;
	private int                             m_nRowCount = 10;
	
	private List<ImsUserInfo>     			m_dataResult = new ArrayList<ImsUserInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		
		m_btnBack  = (Button)findViewById(R.id.button_back);
		m_list  = (ListView)findViewById(R.id.list_result);
		m_editSearch  = (EditText)findViewById(R.id.edit_search);
		m_btnSearch = (Button)findViewById(R.id.btn_search);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text); 
		
		m_textHeaderTitle.setText("添加好友");
		
		m_app = (MyApplication) getApplication();
		
		// Must be paired with the removal in onDestroy, or the application would keep notifying
		// this activity after it is gone.
		m_app.AddPacketNotifyListener(this);
		
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		m_viewLoad = (GifView)m_viewMore.findViewById(R.id.gif_load1);
		m_viewLoad.setGifImage(R.drawable.loading);
		// The footer is part of the list, so getCount on the list is one more than the result
		// count and the footer is the last position.
		m_list.addFooterView(m_viewMore);
		
		m_adapter = new SearchResultAdapter();
		m_list.setAdapter(m_adapter);
		m_list.setVisibility(View.GONE);
		m_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The last position is the footer, so settling with it in view shows the
					// loading GIF and requests the next page from m_nStartRow.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						m_viewMore.setVisibility(View.VISIBLE);
						OnSearchFriend();
					}
					else {
						m_viewMore.setVisibility(View.INVISIBLE);
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});	
		
		m_editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                // Returns true for every editor action, so the action is consumed even when the
                // text is empty and no search starts.
                if (!m_editSearch.getText().toString().equals("")) {  
                    SearchFriend();
                    m_list.setVisibility(View.GONE);
                }  
                return true;
            }  
        });  
		
		m_btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!m_editSearch.getText().toString().equals("")) {  
                    SearchFriend();
                    m_list.setVisibility(View.GONE);
                }  
			}
		});	
		
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// A position at or past the adapter count is the footer, which has no user behind
				// it.
				if (arg2 >= m_adapter.getCount()) {
					return;
				}
				Intent intent = new Intent(AddFriendActivity.this, UserInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("cn.ctpenghe.ImsUserInfo", (ImsUserInfo)m_adapter.getItem(arg2));
				intent.putExtras(bundle);
				intent.putExtra("stranger", "stranger");
				startActivity(intent);

				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		 });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication app = (MyApplication) this.getApplication();
		app.RemovePacketNotifyListener(this);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	finish();
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Every registered packet reaches this method; only XNS_IM packets with command
		// SEARCH_FRIEND are handled, and all others are ignored.
		String szXns = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if(szXns.equals("XNS_IM") && szCmd.equals("SEARCH_FRIEND")) {
			OnFetchSearchResult(InCmdPacket);
		}
	}
	
	/**
	 * Each reply adds at most one user. A "ret" of "empty" only hides the footer. A user whose ID
	 * is already listed is dropped and leaves the list and footer as they were. A new user is
	 * appended, the list is shown and the footer hidden.
	 */
	private void OnFetchSearchResult(CmdPacket inCmdPacket) {
		String retValue = inCmdPacket.GetAttrib("ret");
		if(!retValue.equals("empty")) {
			ImsUserInfo newMemberInfo = new ImsUserInfo();
			m_app.m_IMCImpl.PopCmdPacketToUserInfo(inCmdPacket, newMemberInfo);
			boolean bFind = false;
			// Linear scan on user ID, so duplicate replies across overlapping pages do not add a
			// second row.
			for(ImsUserInfo memberInfo : m_dataResult) {
				if(memberInfo.m_ulUserID == newMemberInfo.m_ulUserID) {
					bFind = true;
					break;
				}
			}
			
			if(!bFind) {
				m_dataResult.add(newMemberInfo);
				m_adapter.notifyDataSetChanged();

				m_list.setVisibility(View.VISIBLE);
				m_viewMore.setVisibility(View.INVISIBLE);
			}
		}
		else {
			m_viewMore.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Sends the request before advancing the offset: a new search asks for rows 0..9 and leaves
	 * 10, and the next scroll asks from 10 and leaves 20.
	 */
	private void OnSearchFriend() {
		m_app.m_IMCImpl.SearchFriend(m_editSearch.getText().toString(), m_nStartRow, m_nRowCount);
		m_nStartRow += m_nRowCount;
	}
	
	/**
	 * Clears the old results and resets the offset before the first request, so replies to the new
	 * query start from row 0 in an empty list.
	 */
	private void SearchFriend() {
		m_dataResult.clear();
		m_adapter.notifyDataSetChanged();
		m_nStartRow = 0;
		OnSearchFriend();
	}
	
	private class SearchResultAdapter extends BaseAdapter {

		public SearchResultAdapter() {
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
			// Uses the user ID as the row ID.
			return m_dataResult.get(position).m_ulUserID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates and looks up child views only for a new row; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.searchfriend_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.m_userHeader = (UserHeaderView) convertView.findViewById(R.id.view_header);
				viewHolder.m_textNickName = (TextView) convertView.findViewById(R.id.text_nickname);
				viewHolder.m_textStatus = (TextView) convertView.findViewById(R.id.text_status);
				viewHolder.m_textRegion = (TextView) convertView.findViewById(R.id.text_region);
				viewHolder.m_textGender = (TextView) convertView.findViewById(R.id.text_gender);
				convertView.setTag(viewHolder);
			} 
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The name line reads "nickname (username)"; gender 0 shows the first label and any
			// other value shows the second.
			ImsUserInfo memberInfo = m_dataResult.get(position);
			viewHolder.m_textNickName.setText(String.format("%s (%s)",  memberInfo.m_szNickName, memberInfo.m_szUserName));
			// Set Header
			viewHolder.m_userHeader.setHeader(memberInfo.m_ulUserHeader);
			// Set User Status
			viewHolder.m_textStatus.setText(String.format("[%s]", CMTool.getOnlineStatus(memberInfo.m_usStatus)));
			// Set User Gender
			viewHolder.m_textGender.setText(memberInfo.m_usGender==0?"男":"女");
			return convertView;
		}

		private final class ViewHolder {
			public UserHeaderView m_userHeader;
			
			public TextView m_textNickName;
			
			public TextView m_textStatus;
			
			public TextView m_textRegion;
			
			public TextView m_textGender;
		}
	}
}
