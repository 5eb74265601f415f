/*
 * Shows the groups tied to a meeting and lets the user open or join them. Group IDs come from the
 * "groupid" and "grouplist" intent extras. StringToJson packs them into one string, which is sent
 * as a single request tagged "meetingaddgroup". OnHttpRequestSuccess turns each response element
 * into a CmdPacket and passes it to OnC2SReceivedPacket. Group base-info replies are added to
 * m_dataResult, which the adapter shows below a header view. The packet listener registered in
 * onCreate and the tagged request are both released in onDestroy.
 */
package cn.valvolia.meeting;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.GroupChatActivity;
import cn.valvolia.contact.SearchGroupInfoActivity;
import cn.valvolia.contact.UserHeaderView;
import cn.valvolia.data.ImsGroupInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingAddGroupActivity extends BaseActivity implements IHttpRequest 
{
	private MyApplication	m_app;
    private Button      	m_btnBack;
	private ListView		m_list;
	private TextView		m_textHeaderTitle;
	
	private long			m_ulGroupID;
	private String			m_szGroupList;
	/**
	 * IDs to fetch, in order: the nonzero "groupid" extra first, then the values found in
	 * "grouplist".
	 */
	private List<Long>		m_groupIDList = new ArrayList<Long>();
	/**
	 * Groups received so far, unique by m_ulGroupID; the adapter reads this list directly.
	 */
	private List<ImsGroupInfo>	m_dataResult = new ArrayList<ImsGroupInfo>();	
	private SearchResultAdapter	m_adapter;  
	private RequestQueue 			m_queue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_meeting_add_group);

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_list = (ListView)findViewById(R.id.list_result);
		m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
		
		m_textHeaderTitle.setText("会议群");
		m_app = (MyApplication) getApplication();
		m_queue = m_app.getmRequestQueue();
		// Paired with RemovePacketNotifyListener in onDestroy, so this activity gets no callbacks
		// after it is destroyed.
		m_app.m_responseSuccess.AddPacketNotifyListener(this);
		
		initGroupDetil();
		
		View viewHeader = getLayoutInflater().inflate(R.layout.activity_header_add , null);
		m_list.addHeaderView(viewHeader);
		
		m_adapter = new SearchResultAdapter();	
		m_list.setAdapter(m_adapter);
		
		// 返回键监听
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				MeetingAddGroupActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}		
		});

		//设置查找结果的监听器
		m_list.setOnItemClickListener(new						
		AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) 
			{ 	
				// Position 0 is the header view added in onCreate, so list positions are shifted
				// by one against m_dataResult. A tap on the header is ignored.
				if (arg2 < 1)
					return;
				ImsGroupInfo imsGroupInfo = (ImsGroupInfo)m_adapter .getItem(arg2-1);
				Intent intent = null;
				// A group that m_GroupMgrImpl already holds opens the chat by ID; any other group
				// opens the search-info page with the whole ImsGroupInfo as a parcelable.
				if (m_app.m_GroupMgrImpl.GetGroupInfo(imsGroupInfo.m_ulGroupID) == null)			//	非我的群组
				{					
					intent = new Intent(MeetingAddGroupActivity.this, SearchGroupInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("cn.ctpenghe.ImsGroupInfo", imsGroupInfo);
					intent.putExtras(bundle);		
				}
				else																//	我的群组
				{
					intent = new Intent(MeetingAddGroupActivity.this, GroupChatActivity.class); 
					intent.putExtra("groupid", imsGroupInfo.m_ulGroupID);
				}												
				startActivity(intent);	
				MeetingAddGroupActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}				
		});
	}
	
	/**
	 * Precondition: the "grouplist" extra must be present, because isEmpty is called on it
	 * unguarded. Example: groupid 5 and grouplist {"a":"7","b":""} give the list [5, 7], which is
	 * sent as "{0:5,1:7}".
	 */
	private void initGroupDetil() {
		m_ulGroupID = getIntent().getLongExtra("groupid", 0);
		
		m_szGroupList = getIntent().getStringExtra("grouplist");
		
		// 0 is the default from getLongExtra, so it means no single group was passed.
		if (m_ulGroupID != 0)
			m_groupIDList.add(m_ulGroupID);
			
		if (!m_szGroupList.isEmpty()) {
		    try {
                JSONObject json = new JSONObject(m_szGroupList);
                Iterator<String> iterator = json.keys();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    String str = json.getString(key);
                    // Empty values are skipped. Any other value must be a decimal string, because
                    // Long.valueOf throws NumberFormatException, which the JSONException catch
                    // below does not handle.
                    if (!str.isEmpty()) {
                        long groupid = Long.valueOf(str);
                        m_groupIDList.add(groupid);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
		
		JsonArrayRequest jsonArrayRequest = m_app.m_responseSuccess.GetMeetingGroup(StringToJson(m_groupIDList));
		// The tag lets onDestroy cancel this request if it is still pending.
		jsonArrayRequest.setTag("meetingaddgroup");
		m_queue.add(jsonArrayRequest);
	}

	
	@Override  
    protected void onDestroy() 
	{  
        super.onDestroy();  
        m_queue.cancelAll("meetingaddgroup");
        m_app.m_responseSuccess.RemovePacketNotifyListener(this); 
    }  

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the screen with the same reverse slide as the back button, then the key
		// still goes on to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK)	
		{ 
			finish();
			MeetingAddGroupActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
		}	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray response) {
		// A failing element is dropped silently and the loop goes on with the next one, so one bad
		// packet does not hide the other groups.
		for (int i = 0; i < response.length(); i++) {
		    try {
	            String str = response.getString(i);
	            CmdPacket cmdPacket = new CmdPacket();
	            cmdPacket.SetString(str);
	            OnC2SReceivedPacket(cmdPacket);
		    } catch (Exception e) {
		        
		    }
		}
	}
	
    public void OnC2SReceivedPacket( CmdPacket InCmdPacket)
    {
        /* 首先，先取出XNS，CMD来进行判断 */
        String     szXNS = InCmdPacket.GetXns();
        String     szCmd = InCmdPacket.GetCmd();

        // Only XNS_GROUP / FETCH_GROUP_BASEINFO packets are handled; every other packet is
        // ignored.
        if(szXNS.equals("XNS_GROUP"))
        {
            if(szCmd.equals("FETCH_GROUP_BASEINFO"))							// 取组基本信息回应
                FetchGroupBaseinfo(InCmdPacket);
        }
    }
	
	//	取群基本信息（GROUP）
	private void FetchGroupBaseinfo(CmdPacket inCmdPacket) 
	{
		ImsGroupInfo imsGroupInfo = new ImsGroupInfo();
		m_app.m_GroupMgrImpl.PopCmdPacketToImsGroupInfo(inCmdPacket, imsGroupInfo);
		
		// If the same ID arrives twice, for example when "groupid" is also in "grouplist", only
		// the first reply is kept and the list is not refreshed.
		for (ImsGroupInfo groupInfo: m_dataResult) {
		    if (groupInfo.m_ulGroupID == imsGroupInfo.m_ulGroupID) {
		        return;
		    }
		}
		m_dataResult.add(imsGroupInfo);
		m_adapter.notifyDataSetChanged();
	}

	private class SearchResultAdapter extends BaseAdapter 
	{
		public SearchResultAdapter()		// 构造函数
		{

		}

		@Override
		public int getCount() 
		{			
			// The count leaves out the header view; the ListView adds that row itself.
			return m_dataResult.size();
		}

		@Override
		public Object getItem(int position) 
		{			
			return m_dataResult.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// The row ID is the group ID, not the position.
			return m_dataResult.get(position).m_ulGroupID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			// A recycled row already carries its ViewHolder in its tag, so the views are looked up
			// only when the row is first inflated.
			ViewHolder holder = null;
			
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.searchgroup_list_item,null);
				holder = new ViewHolder();	
				holder.m_textGroupName = (TextView) convertView.findViewById(R.id.text_groupname);
				holder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
				holder.m_btnAddGroup = (Button)convertView.findViewById(R.id.button_add_group);
				holder.m_imageIcon = (ImageView)convertView.findViewById(R.id.image_icon);

				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}	
			
			final ImsGroupInfo groupInfo = m_dataResult.get(position);			
			holder.m_textGroupName.setText(groupInfo.m_szGroupName);
			holder.m_textType.setText(CMTool.getGroupType(groupInfo.m_ulGroupType));
			
			
			String imageID = null;
			// The header number is padded to two digits: 3 gives "group03", 12 gives "group12".
			if(groupInfo.m_ulGroupHeader > 9)
				imageID = "group"+groupInfo.m_ulGroupHeader;
			else
				imageID = "group0"+groupInfo.m_ulGroupHeader;

			// If no drawable matches, the ID is 0, decodeResource returns null, and the next line
			// throws.
			int resImgRsc = getResources().getIdentifier(imageID, "drawable", "cn.valvolia");

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resImgRsc);
			Bitmap roundBitmap = UserHeaderView.createRoundConerImage(bitmap, bitmap.getWidth());

			holder.m_imageIcon.setImageBitmap(roundBitmap);
			
			
			// Rows are recycled, so the button's visibility and listener are set again on every
			// bind to match the group now shown.
			if (m_app.m_GroupMgrImpl.GetGroupInfo(groupInfo.m_ulGroupID) == null)	//	非我的群组
			{
				holder.m_btnAddGroup.setVisibility(View.VISIBLE);
				holder.m_btnAddGroup.setText("添加");
				holder.m_btnAddGroup.setOnClickListener(
						new View.OnClickListener() 
						{
							public void onClick(View v) 
							{			
								// The dialog only says that the join request was sent; the list is
								// not updated here.
								m_app.m_GroupMgrImpl.JoinGroup(groupInfo.m_ulGroupID, groupInfo.m_ulCreatorID);

								AlertDialog.Builder mybuild = new AlertDialog.Builder(MeetingAddGroupActivity.this);
								mybuild.setMessage("已发送请求");
								mybuild.setPositiveButton("确认", null);
								mybuild.create();
								mybuild.show();
							}
						});	
			}
			else
			{
				holder.m_btnAddGroup.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
			
	private final class ViewHolder
	{
		public TextView 	m_textGroupName;

		public TextView 	m_textType;
		
		public Button		m_btnAddGroup;
		
		public ImageView	m_imageIcon;		
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
	}
	
	//将groupid转成JSon，
    public String StringToJson(List<Long> GroupIDList) {
        StringBuffer stringBuffer = new StringBuffer("{");
        for (int i = 0; i < GroupIDList.size(); i++) {
            // Only the last entry is written without a trailing comma, so the closing brace
            // follows it directly.
            if (i == (GroupIDList.size() - 1))
                stringBuffer = stringBuffer.append(String.format("%d:%s",i,GroupIDList.get(i)));
            else
                stringBuffer = stringBuffer.append(String.format("%d:%s,",i,GroupIDList.get(i)));
        }
        stringBuffer.append("}");
        return stringBuffer.toString();
    }
}
