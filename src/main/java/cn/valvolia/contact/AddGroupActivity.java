/*
 * Lets the user browse a paged ranking of groups or search groups by keyword, and send a request
 * to join one. Requests go out through the application's group manager. Replies arrive later
 * through OnC2SReceivedPacket, one group per packet, and are appended to m_dataResult, which
 * SearchResultAdapter renders. Scrolling to the footer asks for the next page of whichever kind of
 * request last answered, using the shared offset m_nStartRow. The listener registered in onCreate
 * is removed in onDestroy.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsGroupInfo;

import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.List;

public class AddGroupActivity extends BaseActivity implements IPacketNotify {

	private MyApplication m_app;
	private Button m_btnBack;
	private EditText m_editSearch;
	private Button m_btnSearch;
	private TextView m_textHeaderTitle;
	private ListView m_list;
	private SearchResultAdapter m_adapter;
	private View m_viewMore;
	private GifView m_viewLoad;
	/**
	 * Offset of the next page to request. It advances by m_nRowCount when each request is sent,
	 * not when its replies arrive, and only SearchGroup resets it to 0. With the default of 15,
	 * the first fetch asks for rows 0 to 14 and leaves 15 here, so the next fetch asks for rows 15
	 * to 29.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 15;
	/**
	 * True after a group-rank reply and false after a search reply; it decides which request the
	 * footer's load-more sends.
	 */
	private boolean m_flag;
	/**
	 * Groups shown in the list, in arrival order, with no two entries sharing a group ID.
	 */
	private List<ImsGroupInfo> m_dataResult = new ArrayList<ImsGroupInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_group);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_list = (ListView)findViewById(R.id.list_result);
		m_editSearch = (EditText)findViewById(R.id.edit_search);
		m_btnSearch = (Button)findViewById(R.id.btn_search);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("添加群");
		
		m_app = (MyApplication)getApplication();
		// Registers for packet callbacks; this must stay paired with the removal in onDestroy.
		m_app.AddPacketNotifyListener(this);
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		m_viewLoad = (GifView) m_viewMore.findViewById(R.id.gif_load1);
        m_viewLoad.setGifImage(R.drawable.loading);
        // The footer is added before setAdapter and counts in the list's item count, which is why
        // the scroll and click handlers compare against the adapter count.
        m_list.addFooterView(m_viewMore);
		m_adapter = new SearchResultAdapter();
		m_list.setAdapter(m_adapter);
		// The list stays hidden until a reply adds a row.
		m_list.setVisibility(View.GONE);
		
		m_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    //列表显示到最后一项
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						m_viewMore.setVisibility(view.VISIBLE);
						if(m_flag)
							onFetchGroupRank();
						else
							OnSearchGroup();
					}
					else {
						m_viewMore.setVisibility(view.INVISIBLE);
					}
				}	
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AddGroupActivity.this.finish();
				AddGroupActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
        	
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Empty text is ignored, but the action is still consumed by returning true.
				if (!m_editSearch.getText().toString().equals("")) {
					SearchGroup();
					// The list is hidden until replies for the new search arrive.
					m_list.setVisibility(View.GONE);
				}
				
				return true;
			}
        });
		
		m_btnSearch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (!m_editSearch.getText().toString().equals("")) {
					SearchGroup();
					m_list.setVisibility(View.GONE);
				}
			}
		});
		
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The footer sits at position getCount(), so tapping it opens nothing.
				if (arg2 >= m_adapter.getCount())
					return;
				Intent intent = new Intent(AddGroupActivity.this, SearchGroupInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("cn.ctpenghe.ImsGroupInfo", (ImsGroupInfo)m_adapter.getItem(arg2));
				intent.putExtras(bundle);
				AddGroupActivity.this.startActivity(intent);
				AddGroupActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		// The first contents are the first page of the group ranking; m_flag is still false here
		// and becomes true once a rank reply arrives.
		onFetchGroupRank();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication app = (MyApplication)getApplication();
		app.RemovePacketNotifyListener(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The activity finishes with a slide animation, and the key is still passed on to the base
		// class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();			
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);  
        }
		
		return super.onKeyDown(keyCode, event);
		
	}	
	
	/**
	 * Only XNS_GROUP packets with SEARCH_GROUP or FETCH_GROUP_RANK are handled; each one carries
	 * one group and also records which kind of request answered.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXns = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXns.equals("XNS_GROUP"))
		{
			if (szCmd.equals("SEARCH_GROUP")) {
				m_flag = false;
				OnFetchSearchResult(InCmdPacket);
			} else if(szCmd.equals("FETCH_GROUP_RANK")) {
				m_flag = true;
				OnFetchSearchResult(InCmdPacket);
			}
		}
	}
	
	private void OnFetchSearchResult(CmdPacket inCmdPacket) {
		// A ret of "empty" means the page has no more groups, so the loading footer is hidden and
		// the list is left unchanged.
		if (inCmdPacket.GetAttrib("ret").equals("empty")) {
			m_viewMore.setVisibility(android.view.View.INVISIBLE);
		} else {
			ImsGroupInfo group = new ImsGroupInfo();
			m_app.m_GroupMgrImpl.PopCmdPacketToImsGroupInfo(inCmdPacket, group);
			// A group that is already listed ends handling early, without refreshing the list.
			for (ImsGroupInfo groupInfo:m_dataResult) {
				if (groupInfo.m_ulGroupID == group.m_ulGroupID)
					return;
			}
			// Groups the group manager already knows (GetGroupInfo returns non-null) are left out
			// of the results, but the list is still refreshed and shown.
			if (m_app.m_GroupMgrImpl.GetGroupInfo(group.m_ulGroupID) == null)
				m_dataResult.add(group);
			
			m_adapter.notifyDataSetChanged();
			m_list.setVisibility(View.VISIBLE);
			m_viewMore.setVisibility(android.view.View.INVISIBLE);
		}
	}
	
	private void OnSearchGroup() {
		m_app.m_GroupMgrImpl.SearchGroup(m_editSearch.getText().toString(), m_nStartRow, m_nRowCount);	
		m_nStartRow += m_nRowCount;
	} 
	
	private void onFetchGroupRank() {
		m_app.m_GroupMgrImpl.FetchGroupRank(m_nStartRow, m_nRowCount);
		m_nStartRow += m_nRowCount;
	}
	
	/**
	 * Starts a new keyword search: it clears the old results and rewinds the offset, so the first
	 * page, rows 0 to 14 by default, is requested.
	 */
	private void SearchGroup() {
		m_dataResult.clear();
		m_adapter.notifyDataSetChanged();
		m_nStartRow = 0;
		OnSearchGroup();
	}
	
	private class SearchResultAdapter extends BaseAdapter {
		public SearchResultAdapter() {
		}
		 public int getCount() {
			 return m_dataResult.size();
		}

		 public Object getItem(int position) {
			 return m_dataResult.get(position);
		}

		 public long getItemId(int position) {
			 // Item IDs are the group IDs.
			 return m_dataResult.get(position).m_ulGroupID;
		}
		 
		 public View getView(final int position, View convertView, ViewGroup parent)  {
			 
			 ViewHolder holder; 
	         // Rows are recycled: child views are looked up once per inflated row and cached in a
	         // ViewHolder tag.
	         if (convertView == null) {
	        	 convertView = getLayoutInflater().inflate(R.layout.searchgroup_list_item, null);
	        	 
	        	 holder = new ViewHolder();  
	             holder.m_textGroupName = (TextView)convertView.findViewById(R.id.text_groupname);
	             holder.m_textType = (TextView)convertView.findViewById(R.id.text_type);
	             holder.m_btnAddGroup = (Button)convertView.findViewById(R.id.button_add_group);
	             holder.m_imageIcon = (ImageView)convertView.findViewById(R.id.image_icon);
	             convertView.setTag(holder);  
	         } else {
	        	 
	             holder = (ViewHolder)convertView.getTag();  
	         }	 
	         final ImsGroupInfo groupInfo = m_dataResult.get(position); 
	         holder.m_textGroupName.setText(groupInfo.m_szGroupName);
	         holder.m_textType.setText(CMTool.getGroupType(groupInfo.m_ulGroupType));
	         holder.m_btnAddGroup.setText("添加");
	         Resources res_g = getResources();
	         String num = "";
	         // Builds a drawable name from the header number padded to two digits: header 5 gives
	         // group05 and header 12 gives group12.
	         if (groupInfo.m_ulGroupHeader > 9) 
	        	 num = "group" + groupInfo.m_ulGroupHeader;
	         else 
	        	 num = "group0" + groupInfo.m_ulGroupHeader;
	         // The drawable is resolved by name in the cn.valvolia package.
	         int resID_g = res_g.getIdentifier(num, "drawable", "cn.valvolia");
	         Bitmap bmp_g = BitmapFactory.decodeResource(res_g,resID_g);
	         Bitmap bitmap_g = UserHeaderView.createRoundConerImage(bmp_g, bmp_g.getWidth());
	         holder.m_imageIcon.setImageBitmap(bitmap_g);
	         // A new listener is set on every bind, so a recycled button joins the group now shown
	         // in its row.
	         holder.m_btnAddGroup.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The dialog only confirms that the request was sent; the outcome is not
					// awaited here.
					m_app.m_GroupMgrImpl.JoinGroup(groupInfo.m_ulGroupID, groupInfo.m_ulCreatorID);
					AlertDialog.Builder builder = new AlertDialog.Builder(AddGroupActivity.this);
					builder.setMessage("已发送请求");
					builder.setPositiveButton("确认", null);	
					builder.create();
					builder.show();
				}
	         });
	         
	         return convertView;
		}
		 private final class ViewHolder {
			   public TextView m_textGroupName;
			   public TextView m_textType;
			   public Button m_btnAddGroup;
			   public ImageView m_imageIcon;
		}
	}

	
}
