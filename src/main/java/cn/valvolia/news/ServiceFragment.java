/*
 * Shows a paged, selectable list of servicers and lets the user address a notice to the selected
 * ones. Scrolling to the footer, or first becoming visible with no data, calls FetchServicerList,
 * which queues a Volley request; replies arrive in OnHttpRequestSuccess, are parsed into CmdPacket
 * objects, routed by OnC2SReceivedPacket and appended to m_data one entry per packet by
 * OnFetchServicer. The adapter reads m_data directly, and the selection kept in
 * m_listSelectMemberID and m_mapSelectMemberName becomes a JSON member list for
 * SendNoticeActivity.
 */
package cn.valvolia.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.ServicerViewActivity;
import cn.valvolia.data.ImsServicerInfo;
import cn.valvolia.main.Login;
import cn.valvolia.personal.SendNoticeActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceFragment   extends Fragment implements IHttpRequest{
	private MyApplication m_application;
	private RequestQueue m_queue;
	private MyServicerAdapter m_adapter;	
	private ListView m_listService;
	/**
	 * Backing list for the adapter. The handler's reset replaces it and OnFetchServicer appends to
	 * it; the adapter methods read the current field, not a captured reference.
	 */
	private List<ImsServicerInfo> m_data = new ArrayList<ImsServicerInfo>();	
	private View m_viewMore;
	private GifView m_viewLoad;
	private LinearLayout  m_layoutSned;
	/**
	 * Offset of the next page to request. FetchServicerList advances it by m_nRowCount as soon as
	 * the request is queued, not when the reply arrives.
	 */
	private int  m_nStartRow = 0;
	/**
	 * Page size. It starts at 7, but the handler's reset sets it to 8 for every later page.
	 */
	private int m_nRowCount = 7;
	private String m_szOrganizeType = "";
	private String m_szServiceName ="";
	
	
	/**
	 * Selected user IDs, without duplicates because a row click toggles membership.
	 * m_mapSelectMemberName holds the display name for each of these IDs and is updated in the
	 * same step.
	 */
	private ArrayList<Long> m_listSelectMemberID;
	private HashMap<Long , String > m_mapSelectMemberName;
	
	
	Handler m_Handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what )
			{
			case 0:
				// Resets paging to the first page of 8 rows and swaps in a fresh list before
				// requesting it; setting the adapter again makes the list redraw from the empty
				// m_data until replies arrive.
				m_nStartRow = 0; m_nRowCount = 8;
				m_data = new ArrayList<ImsServicerInfo>();
				FetchServicerList();
				m_listService.setAdapter(m_adapter);	
				break;
			}
			super.handleMessage(msg);
		}
	};
	public void onCreate(Bundle savedInstanceState) 
	{         
		super.onCreate(savedInstanceState);
		// The listener is registered here and removed in onDestroy, so replies still reach this
		// fragment after its view is recreated without a new onCreate.
		m_application = (MyApplication)this.getActivity().getApplication();
		m_queue = m_application.getmRequestQueue();	
		m_application.m_responseSuccess.AddPacketNotifyListener(this);				
		m_listSelectMemberID = new ArrayList<Long>();
		m_mapSelectMemberName = new HashMap<Long , String>();
		if(m_data ==null)
		{
			m_data = new ArrayList<ImsServicerInfo>();
		}
		m_adapter = new MyServicerAdapter();		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view= inflater.inflate(R.layout.fragment_service_list, container, false);
		m_listService = (ListView) view.findViewById(R.id.list_service);		
		m_viewMore = getActivity().getLayoutInflater().inflate(R.layout.get_more, null);
		m_viewLoad=(GifView) m_viewMore.findViewById(R.id.gif_load1);
		
		m_layoutSned = (LinearLayout) view.findViewById(R.id.layout_send);
		m_viewLoad.setGifImage(R.drawable.loading);
		m_listService.addFooterView(m_viewMore);
		m_adapter = new MyServicerAdapter();
		m_listService.setAdapter(m_adapter);
		m_listService.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
				{
					// getCount includes the footer, so this fires when scrolling stops with the
					// footer in view. For example, 7 rows plus the footer give a count of 8 and a
					// last visible position of 7, which loads the next page.
					if (view.getLastVisiblePosition() == view.getCount() - 1)
					{						
						m_viewMore.setVisibility(View.VISIBLE);
						FetchServicerList();
					}
					else
					{
						m_viewMore.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			}
		});
		m_listService.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{				
				// the footer view has no data item behind it
				if (position >= m_data.size())
				{
					return;
				}
				ImsServicerInfo servInfo = m_data.get(position);
				Intent intent = new Intent(ServiceFragment.this.getActivity(), ServicerViewActivity.class);
				intent.putExtra("userid", servInfo.m_ulUserID);
				intent.putExtra("servname", servInfo.m_szServName);
				
				startActivity(intent);
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		m_layoutSned.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Three outcomes: a user who is not logged in is sent to Login, an empty selection
				// only shows a toast, and otherwise a dialog asks to confirm the recipient count.
				if(!m_application.IsLogin())
				{
					Intent intent = new Intent(ServiceFragment.this.getActivity(), Login.class);
					startActivity(intent);
					getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					
				}else if(m_listSelectMemberID.size()==0)
				{
					Toast.makeText(ServiceFragment.this.getActivity(), "请选择要发送的收件人", Toast.LENGTH_SHORT).show();
					
				}else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ServiceFragment.this.getActivity());
					builder.setTitle("选择收件人");
					builder.setMessage("共发送给"+m_listSelectMemberID.size() + "位收件人？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
					{						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Builds one object per selected ID with the name stored when it was
							// selected, e.g. [{"userid":12,"username":"A"}], and passes it as the
							// member extra with empty title, intro and url.
							JSONArray jsonArray = new JSONArray();
							if(m_listSelectMemberID!=null)
							{
								for(Long ulUserID : m_listSelectMemberID)
								{
									try 
									{
										JSONObject person = new JSONObject();
										person.put("userid",ulUserID);
										person.put("username",m_mapSelectMemberName.get(ulUserID));
										jsonArray.put(person);
									} catch (JSONException e) 
									{
										e.printStackTrace();
									}
								}
							
							}
							Intent intent = new Intent(ServiceFragment.this.getActivity(), SendNoticeActivity.class);	
							intent.putExtra("member", jsonArray.toString());
							intent.putExtra("msgtitle", "");
							intent.putExtra("msgintro", "");
							intent.putExtra("url", "");
							startActivity(intent);
							getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
													
						}
					});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}
			}
		});
		return view;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// Loads the first page only when the page becomes visible and nothing has been loaded yet,
		// so returning to a filled page keeps its rows.
		if(isVisibleToUser && (m_data==null || m_data.size() ==0))
		{
			m_Handler.obtainMessage(0).sendToTarget();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	/**
	 * Requests m_nRowCount rows starting at m_nStartRow, using the session id, the name and type
	 * filters and a fixed city; the tag lets the queue cancel it by name.
	 */
	private void FetchServicerList() {
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest request ;
		request = this.m_application.m_responseSuccess.GetServicerList(m_nStartRow, m_nRowCount, szSSID, m_szServiceName, m_szOrganizeType, "天津市", "");
		// Because the offset advances before the reply, a second scroll while a page is still
		// loading asks for the following page instead of repeating this one. With start 0 and 8
		// rows, the next call begins at 8.
		m_nStartRow += m_nRowCount;
		request.setTag("servicelist");
		m_queue.add(request);
	}
	private void RefreshList()
	{
		m_nStartRow  = 0;      
		m_data.clear(); 
		m_adapter.notifyDataSetChanged();
		FetchServicerList();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		m_queue.cancelAll("news");
		m_queue.cancelAll("addfavorite");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	/**
	 * A reply whose ret attribute is empty means there are no more rows and removes the footer.
	 * Any other reply carries one servicer, which is copied into a new ImsServicerInfo and
	 * appended.
	 */
	private void OnFetchServicer(CmdPacket inCmdPacket)
	{			
		if( inCmdPacket.GetAttrib("ret").equals("empty"))
		{
			m_viewMore.setVisibility(View.GONE);
		}
		else
		{
			ImsServicerInfo imsServInfo = new ImsServicerInfo();
			m_application.m_IMCImpl.PopCmdPacketToImsServicerInfo(inCmdPacket, imsServInfo);
			
			m_data.add(imsServInfo);
			m_adapter.notifyDataSetChanged();
			// INVISIBLE hides the spinner but keeps the footer's space; GONE is used only when the
			// server reports no more rows.
			m_viewMore.setVisibility(View.INVISIBLE);
			
		}
	}
	
	/**
	 * Routes a packet by namespace and command. In XNS_IM, both the search command and the
	 * list-fetch command carry servicer data and share one handler; other packets are ignored.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{ 
		String szXNS = InCmdPacket.GetXns();
		
		String szCmd = InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_IM"))
		{
			
			if (szCmd.equals("SEARCH_SERVICER"))
			{
				OnFetchServicer(InCmdPacket); 
			}
			else if (szCmd.equals("FETCH_SERVICER_LIST"))
			{
				OnFetchServicer(InCmdPacket);	
			}	
		}		
	}
	

	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray)
	{
		// Each array element is read as a string and parsed as a separate packet. An exception
		// from one element is swallowed, so the remaining elements are still processed.
		for(int i = 0;i<jsonArray.length();i++)
		{
			try
			{
				String obj = jsonArray.getString(i);
					
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(obj);
				OnC2SReceivedPacket(cmdPacket);
					
			}catch(Exception e)
			{
					
			}
		}

	}
	@Override
	public void OnHttpRequestError(String szErrorMsg) 
	{
		try 
		{
			// The error text is treated as JSON. When its ret is Empty the footer is hidden; text
			// that is not JSON or has no ret is ignored.
			JSONObject jsonObj = new JSONObject(szErrorMsg);
			String szRet = jsonObj.getString("ret");
			if (szRet != null && szRet.equals("Empty"))
			{
				m_viewMore.setVisibility(View.GONE);
			}
		} catch (Exception e) 
		{
			
		}
	}
	
	private class MyServicerAdapter extends BaseAdapter 
	{

		@Override
		public int getCount() 
		{
			return m_data.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return m_data.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			
			// The row position serves as the id, so ids change when m_data is reset.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_servicer, null);
				holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
				holder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
				holder.m_textRegion = (TextView) convertView.findViewById(R.id.text_region);
				holder.m_textProduct = (TextView) convertView.findViewById(R.id.text_product);
				holder.m_layoutSelect = (LinearLayout)convertView.findViewById(R.id.layout_select);
				holder.m_cbSelect = (CheckBox)convertView.findViewById(R.id.cb_select);
				convertView.setTag(holder);
				
			}else
			{
				holder = (ViewHolder) convertView.getTag();
				
			}			
			final ImsServicerInfo servInfo = m_data.get(position);
			holder.m_textName.setText(servInfo.m_szServName);
			holder.m_textType.setText(servInfo.m_szServType);
			holder.m_textRegion.setText(servInfo.m_szProvince+servInfo.m_szCity);
			holder.m_textProduct.setText("服务产品："+servInfo.m_szServProduct);
			// Rows are recycled, so the checkbox is cleared first and then set from the selection
			// list; otherwise a reused row would keep the previous servicer's checked state.
			holder.m_cbSelect.setChecked(false);
			if(m_listSelectMemberID.contains(servInfo.m_ulUserID))
			{
				holder.m_cbSelect.setChecked(true);
			}
			// Hides the send bar once the last selection is removed. This works because each
			// toggle calls notifyDataSetChanged, which rebinds the visible rows; the bar is shown
			// again in the click handler.
			if(m_listSelectMemberID.size()==0)
			{
				m_layoutSned.setVisibility(View.GONE);
			}
			// Toggles this row's servicer in the selection. ulUserID is a long, so contains and
			// remove box it to Long and match by value, not by index.
			holder.m_layoutSelect.setOnClickListener(new View.OnClickListener()
			{		
				@Override
				public void onClick(View v)
				{
					if(servInfo!=null)
					{
						final long ulUserID = servInfo.m_ulUserID;
						final String szUserName = servInfo.m_szServName;
						if(m_listSelectMemberID.contains(ulUserID))
						{
							m_listSelectMemberID.remove(ulUserID);
							m_mapSelectMemberName.remove(ulUserID);
						}else
						{
							m_listSelectMemberID.add(ulUserID);
							m_mapSelectMemberName.put(ulUserID, szUserName);
							m_layoutSned.setVisibility(View.VISIBLE);
						}
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder 
		{
			public TextView m_textName;// 名称
			public TextView m_textType;// 类型			
			public TextView m_textRegion;// 地区
			public TextView m_textProduct;// 产品
			public LinearLayout m_layoutSelect;// 选择
			public CheckBox m_cbSelect;
			

		}

	}
	

	
	
}
