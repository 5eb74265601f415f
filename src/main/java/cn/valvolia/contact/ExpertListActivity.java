/*
 * Shows a paged list of experts, narrowed by a name search and a field-category popup, and lets
 * the user tick experts as recipients for a notice. FetchExpertist queues a Volley request built
 * from the current offset and filters, and refreshList resets the offset and the list before
 * fetching again. Each response element delivered to OnHttpRequestSuccess is parsed into a
 * CmdPacket and routed through OnC2SReceivedPacket to OnFetchExpert, which appends one
 * ImsExpertInfo per packet. The ticked ids and names live in two collections shared by the row
 * adapter and the send bar, which hands them to SendNoticeActivity as a JSON array.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsExpertInfo;
import cn.valvolia.personal.SendNoticeActivity;
import cn.valvolia.view.EditTextSearchDel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertListActivity extends BaseActivity implements IHttpRequest
{		
    
	private MyApplication m_application;
	private TextView m_editText,m_textSearch,m_textRegion;
	private Button m_btnBack;
	private EditTextSearchDel m_editSearch;
	private ListView m_listIndex,m_listRegion;
	private List<ImsExpertInfo>	m_data;
	private MyExpertAdapter m_adapter;
	private PopupWindow m_popupRegion;
	/**
	 * m_nStartRow is the offset of the next page to request. It advances by m_nRowCount as soon as
	 * a request is queued, not when results arrive, so successive fetches ask for rows 0, 7, 14
	 * and so on.
	 */
	private int  m_nStartRow=0,m_nRowCount=7;
	/**
	 * Filters sent with every request; choosing position 0 in the category popup or clearing the
	 * search box sets them back to empty.
	 */
	private String m_szOrganizeType = "",m_szExpertName="";
	private View m_viewMore;
	private LinearLayout m_expertRegion,m_layoutSned;
	/**
	 * True while the title is shown and the right-hand text acts as the search button; false while
	 * the search box is visible.
	 */
	private boolean m_bSearch = true;
	private RequestQueue m_queue;
	/**
	 * Holds the name for each ticked id so the recipient JSON can carry both; it is updated
	 * together with m_listSelectMemberID.
	 */
	private HashMap<Long, String> m_mapSelectMemberName;
	/**
	 * Ticked expert ids in the order they were ticked; its size is the count shown in the confirm
	 * dialog.
	 */
	private ArrayList<Long> m_listSelectMemberID;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expert_list);
		m_application = (MyApplication) getApplication();
		m_queue=m_application.getmRequestQueue();
		// Registered here and removed in onDestroy, so the activity stops receiving packets once
		// it is gone.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_data=new ArrayList<ImsExpertInfo>();
		m_listSelectMemberID = new ArrayList<Long>();
		m_mapSelectMemberName = new HashMap<Long, String>();
		m_editText=(TextView)findViewById(R.id.edit_text);
		m_textSearch=(TextView)findViewById(R.id.text_right);
		m_btnBack=(Button)findViewById(R.id.button_back);
		m_editSearch=(EditTextSearchDel)findViewById(R.id.edit_search);
		m_listIndex=(ListView)findViewById(R.id.list_expert);
		m_viewMore=(View)getLayoutInflater().inflate(R.layout.get_more, null);
		m_expertRegion=(LinearLayout)findViewById(R.id.text_expertregion);
		m_textRegion=(TextView)findViewById(R.id.text_region);
		m_layoutSned = (LinearLayout)findViewById(R.id.layout_send);
		
		// The footer is added before setAdapter, which older Android versions require. It takes
		// list position m_data.size(), which is why the item-click handler ignores positions at or
		// past the end of the data.
		m_listIndex.addFooterView(m_viewMore);
		m_adapter=new MyExpertAdapter();
		m_listIndex.setAdapter(m_adapter);
		
		m_editText.setText("专家");
		
		//返回键,自己完成
		m_btnBack.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View arg0)
			{
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_textSearch.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View arg0)
			{
				if(m_bSearch)
				{
					m_bSearch = false;
					m_textSearch.setText("返回");
					m_editText.setVisibility(View.GONE);
					m_editSearch.setVisibility(View.VISIBLE);
					m_editSearch.setFocusable(true);
					m_editSearch.requestFocus();
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// toggleSoftInput opens the keyboard for the search box that was just focused.
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);					
				}
				else
				{
					m_bSearch = true;
					m_textSearch.setText("搜索");
					m_editText.setVisibility(View.VISIBLE);
					m_editSearch.setVisibility(View.GONE);
					// Clearing the text fires onTextChanged, which empties m_szExpertName and
					// reloads the list, so leaving search mode brings back the unfiltered list.
					m_editSearch.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(m_editSearch.getWindowToken(), 0); //强制隐藏键盘
				}				
			}
		});
		
		//输入框输入
		m_editSearch.addTextChangedListener(new TextWatcher()
		{	
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{				
				// Every keystroke cancels any pending page and restarts from row 0 with the
				// trimmed text.
				m_szExpertName=m_editSearch.getText().toString().trim();
				refreshList();
			}			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { }
		});
		
		m_listIndex.setOnScrollListener(new AbsListView.OnScrollListener()
		{			
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					// getCount includes the footer, so the last visible position equals
					// getCount()-1 only when the footer is on screen. Each time scrolling stops
					// there, the next page is requested.
					if(view.getLastVisiblePosition()==(view.getCount()-1))//如果滚动到最后一行
					{
						m_viewMore.setVisibility(View.VISIBLE);	
						FetchExpertist();
					}
					else
					{
						m_viewMore.setVisibility(View.GONE);	
					}
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{					
			}
		});
		
		//列表点击
		m_listIndex.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				//点击的是底部"更多"视图
				if(position >= m_data.size())
					return;
				// Positions below m_data.size() map directly to data rows because no header views
				// are added.
				ImsExpertInfo servInfo=m_data.get(position);		
				Intent intent = new Intent(ExpertListActivity.this,ExpertViewActivity.class);
				intent.putExtra("userid", servInfo.m_ulUserID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);				
			}
		});
		
		//点击领域分类
		m_expertRegion.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View arg0)
			{
				// A second tap on the category bar closes the popup instead of opening it again.
				if(m_popupRegion.isShowing())
					m_popupRegion.dismiss();
				else
				{					
					m_popupRegion.setFocusable(true);
					m_popupRegion.showAsDropDown(m_expertRegion);
				}
			}
		});
		
		m_layoutSned.setOnClickListener(new View.OnClickListener()
		{			
			public void onClick(View arg0)
			{
				// With nothing ticked, only a toast is shown and no dialog opens.
				if(m_listSelectMemberID.size() == 0)
					Toast.makeText(ExpertListActivity.this, "请选择要发送的收件人", Toast.LENGTH_SHORT).show();
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ExpertListActivity.this);
					builder.setTitle("选择收件人");
					builder.setMessage("共发送给"+m_listSelectMemberID.size()+"位收件人？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {			
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							//收件人列表
							JSONArray jsonArray = new JSONArray();
							if(m_listSelectMemberID != null)
							{
								JSONObject person;
								// Each ticked id becomes an object with userid and username, in
								// tick order.
								for(Long ulUserID : m_listSelectMemberID)
								{									
									try
									{
										person = new JSONObject();
										person.put("userid", ulUserID);
										person.put("username", m_mapSelectMemberName.get(ulUserID));
										jsonArray.put(person);
									}
									catch (JSONException e)
									{
										e.printStackTrace();
									}									
								}
							}
							Intent intent =new Intent(ExpertListActivity.this, SendNoticeActivity.class);
			    			// Only the recipient list carries data; title, intro and url are
			    			// passed as empty strings.
			    			intent.putExtra("member", jsonArray.toString());
			    			intent.putExtra("msgtitle", "");
			    			intent.putExtra("msgintro", "");
			    			intent.putExtra("url", "");
							
							startActivity(intent);
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);									
						}
					});
					builder.setNegativeButton("取消", null);
					builder.create();
					builder.show();
				}				
			}
		});
		
		InitPopupWindow();
		FetchExpertist();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();		
		// Cancels every queued or in-flight page request by its shared tag, so no response is
		// appended to a destroyed activity.
		m_queue.cancelAll("expertlist");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	//返回键
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		 // Back finishes with the same slide animation as the on-screen back button and consumes
		 // the key.
		 if (keyCode == KeyEvent.KEYCODE_BACK) 
		 {			
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	        return true;
		}					 
		return super.onKeyDown(keyCode, event);
	}
	
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{			
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		// Only SEARCH_EXPERT packets in the XNS_IM namespace are handled; all others are ignored.
		if(szXNS.equals("XNS_IM") && szCmd.equals("SEARCH_EXPERT"))
		{
			OnFetchExpert(InCmdPacket);
		}
	}
	
	private void FetchExpertist()
	{
		// The request uses the offset before it is advanced, so the first call asks for rows 0 to
		// 6 and leaves m_nStartRow at 7.
		JsonArrayRequest request=m_application.m_responseSuccess.GetExpertList(m_nStartRow, m_nRowCount, m_szOrganizeType, m_szExpertName, "");
		m_nStartRow+=m_nRowCount;
		request.setTag("expertlist");
		m_queue.add(request);
	}
	
	private void refreshList()
	{
		//从新来过,所以变量都会重新赋值        			
		m_queue.cancelAll("expertlist");
		m_nStartRow = 0;
		m_data.clear();
		m_adapter.notifyDataSetChanged();
		FetchExpertist();
	}
			
	private void OnFetchExpert(CmdPacket inCmdPacket)
	{
		// A packet whose ret is "empty" ends paging and hides the footer. Any other packet counts
		// as exactly one expert.
		if(inCmdPacket.GetAttrib("ret").equals("empty") )
		{
			m_viewMore.setVisibility(View.GONE);
		}
		else
		{
			ImsExpertInfo imsExpertInfo = new ImsExpertInfo();			
			// Fills imsExpertInfo from the packet's attributes before it is added to the list.
			m_application.m_IMCImpl.PopCmdPacketToImsExpertInfo(inCmdPacket, imsExpertInfo);
			m_data.add(imsExpertInfo);
			m_adapter.notifyDataSetChanged();
			// INVISIBLE hides the footer but keeps its space, whereas the "empty" case removes it
			// with GONE.
			m_viewMore.setVisibility(View.INVISIBLE);
		}
	}
	
	private void InitPopupWindow()
	{		
		View viewExpert = getLayoutInflater().inflate(R.layout.index_news_place, null);
		m_popupRegion = new PopupWindow(viewExpert, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that setOutsideTouchable takes effect and a touch
		// outside closes the popup.
		m_popupRegion.setBackgroundDrawable(new BitmapDrawable());
		m_popupRegion.setOutsideTouchable(true);
		
		
		m_listRegion=(ListView)viewExpert.findViewById(R.id.list_place);		
		ListView listDepartment = (ListView)viewExpert.findViewById(R.id.list_department);
		// The shared layout holds two lists; only the place list is used here, for expert
		// categories.
		listDepartment.setVisibility(View.GONE);
		
		final MyExpertRegionAdapter adapterExpert = new MyExpertRegionAdapter(this);
		m_listRegion.setAdapter(adapterExpert);
		
		m_listRegion.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{			
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// The tapped row is highlighted at once; the branches below set the same position
				// again and reload.
				adapterExpert.setSelectedPos(position);
				adapterExpert.notifyDataSetInvalidated();
				//全部
				if(position==0)
				{
					m_szOrganizeType="";
					m_textRegion.setText("技术领域");
					m_popupRegion.dismiss();
					adapterExpert.setSelectedPos(0);	
					refreshList();
				}
				else
				{
					// The text of the chosen item becomes both the organize-type filter and the
					// category bar label.
					m_szOrganizeType = adapterExpert.getItem(position).toString();						
					m_textRegion.setText(m_szOrganizeType);
					m_popupRegion.dismiss();
					adapterExpert.setSelectedPos(position);
					refreshList();
				}
			}
		});	
	}

	/**
	 * Each array element is a packet string. A failure on one element is swallowed so the
	 * remaining elements are still processed.
	 */
	public void OnHttpRequestSuccess(JSONArray response)
	{
		for(int i = 0; i < response.length(); i++)
		{
			try
			{
				String szPacket = response.getString(i);		
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(szPacket);
				OnC2SReceivedPacket(cmdPacket);				
			}
			catch(Exception e)
			{
				
			}			
		}
	}

	/**
	 * The error text is parsed as JSON, and a ret of exactly "Empty" (compared case-sensitively)
	 * hides the footer. Text that is not JSON, or has no ret, is ignored.
	 */
	public void OnHttpRequestError(String szErrorMsg)
	{
		try
		{
			JSONObject jRet = new JSONObject(szErrorMsg);
			String szRet = jRet.getString("ret");
			if(szRet != null)
			{			
				if(szRet.equals("Empty"))
				{
					m_viewMore.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Binds one row per entry in m_data; the footer is supplied by the ListView, not counted here.
	 */
	private class MyExpertAdapter extends BaseAdapter
	{
		public int getCount()
		{			
			return m_data.size();
		}

		public Object getItem(int position)
		{			
			return m_data.get(position);
		}

		public long getItemId(int position)
		{			
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{			
			ViewHolder holder;
			// Inflated rows keep their looked-up child views in a ViewHolder tag, so recycled rows
			// skip the findViewById calls.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ExpertListActivity.this).inflate(R.layout.list_item_expert, null);
				holder.m_textName=(TextView)convertView.findViewById(R.id.text_name);
				holder.m_textType=(TextView)convertView.findViewById(R.id.text_type);
				holder.m_textProduct=(TextView)convertView.findViewById(R.id.text_product);
				holder.m_layoutSelect = (LinearLayout)convertView.findViewById(R.id.layout_select);
				holder.m_cbSelect = (CheckBox)convertView.findViewById(R.id.cb_select);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			final ImsExpertInfo servInfo = m_data.get(position);
			holder.m_textName.setText(servInfo.m_strExpertName);
			holder.m_textType.setText("职\t\t   称："+servInfo.m_strProfessionalTitle);
			holder.m_textProduct.setEllipsize(TextUtils.TruncateAt.END);
			holder.m_textProduct.setSingleLine();
			// When the second field is null or empty, only the first is shown; otherwise both are
			// joined, for example "A、B".
			if(servInfo.m_strField2==null || servInfo.m_strField2.equals(""))
				holder.m_textProduct.setText("擅长领域："+servInfo.m_strField1);
			else
				holder.m_textProduct.setText("擅长领域："+servInfo.m_strField1+"、"+servInfo.m_strField2);
			// The checkbox is reset before being set from the selection because rows are recycled.
			// Without the reset, a reused row would keep the previous expert's tick.
			holder.m_cbSelect.setChecked(false);
			if(m_listSelectMemberID.contains(servInfo.m_ulUserID))
				holder.m_cbSelect.setChecked(true);
			// Runs on every bind, so after the last expert is unticked and the list is redrawn,
			// the send bar hides.
			if(m_listSelectMemberID.size() == 0)
				m_layoutSned.setVisibility(View.GONE);
			
			// The listener is replaced on every bind so it captures the expert now shown in this
			// row, not the one it last displayed.
			holder.m_layoutSelect.setOnClickListener(new View.OnClickListener()
			{				
				public void onClick(View v)
				{
					if(servInfo != null)
					{
						long ulUserID = servInfo.m_ulUserID;
						String szUserName = servInfo.m_strExpertName;
						
						if(m_listSelectMemberID.contains(ulUserID))
						{
							// Long.valueOf makes this call remove(Object). Passing the primitive
							// long would not compile against List's remove(int index).
							m_listSelectMemberID.remove(Long.valueOf(ulUserID));
							m_mapSelectMemberName.remove(Long.valueOf(ulUserID));
						}
						else
						{
							m_listSelectMemberID.add(ulUserID);
							m_mapSelectMemberName.put(ulUserID, szUserName);
							m_layoutSned.setVisibility(View.VISIBLE);
						}
					}					
					// Redrawing the rows updates their checkboxes and, through getView, the send
					// bar visibility.
					notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		
		private class ViewHolder
		{
			public TextView m_textName,m_textType,m_textProduct;
			public LinearLayout m_layoutSelect;
			public CheckBox m_cbSelect;
		}
	}
}
