/*
 * Shows a paged, filterable list of service providers and lets the user check several of them and
 * pass them on as notice recipients. FetchServicerList asks m_responseSuccess for one page using
 * the current name, organize-type, province and city filters. The HTTP reply reaches
 * OnHttpRequestSuccess, which parses each array element into a CmdPacket and routes it through
 * OnC2SReceivedPacket to OnFetchServicer, appending one ImsServicerInfo per packet to m_data.
 * Every filter change goes through RefreshList, which cancels pending "servicelist" requests and
 * restarts from row 0. Checked rows are tracked by user ID in m_listSelectMemberID and
 * m_mapSelectMemberName, which feed the send dialog.
 */
package cn.valvolia.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsServicerInfo;
import cn.valvolia.news.MyNewsCityAdapter;
import cn.valvolia.news.MyNewsProvinceAdapter;
import cn.valvolia.personal.SendNoticeActivity;
import cn.valvolia.view.EditTextSearchDel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceListActivity extends BaseActivity implements IHttpRequest
{

  private ArrayList<Long> m_listSelectMemberID;              // 选中多个对象
  /**
   * Maps each selected user ID to the service name shown on its row; kept in step with
   * m_listSelectMemberID and read when the recipient JSON is built.
   */
  private HashMap<Long, String> m_mapSelectMemberName;

  private TextView m_textSearch;
  private TextView m_textServiceType;
  private TextView m_textRegion;

  private TextView m_editText;
  private EditTextSearchDel m_editSearch;
  private Button m_btnBack;

  private ListView m_listService;
  private MyServicerAdapter m_adapter;
  /**
   * Backing list for MyServicerAdapter, grown one record per received packet and emptied only by
   * RefreshList.
   */
  private List<ImsServicerInfo> m_data = new ArrayList<ImsServicerInfo>();
  private View m_viewMore;                        // 加载更多
  private GifView m_viewLoad;                     // 耗时对话框

  private RelativeLayout m_layoutServiceType;
  private RelativeLayout m_layoutRegion;
  private LinearLayout m_layoutSned;
  private PopupWindow m_popupType;
  private ListView m_listOrganize;
  private ListView m_listType;
  private PopupWindow m_popupRegion;
  private ListView m_listProvince;
  private ListView m_listCity;
  /**
   * Offset of the next page to request; it advances as soon as a request is queued, so successive
   * fetches ask for rows 0, 7, 14 and so on.
   */
  private int m_nStartRow = 0;
  /**
   * Page size sent with every request.
   */
  private int m_nRowCount = 7;
  private MyApplication m_application;
  private RequestQueue m_queue;
  /**
   * True while the title is shown, false while the search box is shown; the right-hand text
   * toggles it.
   */
  private boolean m_bSearch = true;

  private String m_szOrganizeType = "";
  private String m_szProvince = "";
  private String m_szCity = "";
  private String m_szServiceName = "";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service_list);

    m_application = (MyApplication)getApplication();
    m_queue = m_application.getmRequestQueue();
    m_application.m_responseSuccess.AddPacketNotifyListener(this);
    m_listSelectMemberID = new ArrayList<Long>();
    m_mapSelectMemberName = new HashMap<Long, String>();
    m_editText = (TextView)findViewById(R.id.edit_text); 
    m_textSearch = (TextView)findViewById(R.id.text_right);
    m_btnBack = (Button)findViewById(R.id.button_back);
    m_editSearch = (EditTextSearchDel)findViewById(R.id.edit_search);
    m_listService = (ListView)findViewById(R.id.list_service);
    m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
    m_viewLoad = (GifView)m_viewMore.findViewById(R.id.gif_load1);
    m_layoutServiceType = (RelativeLayout)findViewById(R.id.layout_servicetype);
    m_layoutRegion = (RelativeLayout)findViewById(R.id.layout_region);
    m_textServiceType = (TextView)findViewById(R.id.text_servicetype);
    m_textRegion = (TextView)findViewById(R.id.text_region);
    m_layoutSned = (LinearLayout)findViewById(R.id.layout_send);
    m_editText.setText("服务通");
    // The first fetch is already filtered to this province, while the region label keeps its
    // layout text.
    m_szProvince = "天津市";
    
    // 耗时对话框设置图片
    m_viewLoad.setGifImage(R.drawable.loading);
    // 使用尾部刷新
    m_listService.addFooterView(m_viewMore);
    // 实例化适配器
    m_adapter = new MyServicerAdapter();
    // 设置适配器
    m_listService.setAdapter(m_adapter);
    
    // 返回监听
    m_btnBack.setOnClickListener(new View.OnClickListener()
    {     
      @Override
      public void onClick(View v) 
      {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
      }
    });

    // 搜索监听
    m_textSearch.setOnClickListener(new View.OnClickListener()
    {     
      @Override
      public void onClick(View v) 
      {
        // Entering search mode swaps the title for the search box, focuses it and toggles the soft
        // keyboard open.
        if(m_bSearch)
        {
          m_bSearch = false;
          m_textSearch.setText("返回");
          m_editText.setVisibility(View.GONE);
          m_editSearch.setVisibility(View.VISIBLE); 
          m_editSearch.setFocusable(true);
          m_editSearch.requestFocus();
          InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
          imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
        }
        else
        {
          m_bSearch = true;
          InputMethodManager imm;
          m_textSearch.setText("搜索");
          m_editText.setVisibility(View.VISIBLE);
          m_editSearch.setVisibility(View.GONE); 
          // Clearing the box runs the TextWatcher, which empties m_szServiceName and reloads the
          // unfiltered list.
          m_editSearch.setText("");
          imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(m_editSearch.getWindowToken(), 0); 
        }        
      }
    });

    m_editSearch.addTextChangedListener(new TextWatcher()
    {    
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) 
      {
        // Each keystroke restarts the list from row 0 with the trimmed text as the name filter.
        m_szServiceName = m_editSearch.getText().toString().trim();
        RefreshList();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,int after) 
      {

      }

      @Override
      public void afterTextChanged(Editable s)
      {

      }
    });

    // 监听列表滚动状态
    m_listService.setOnScrollListener(new AbsListView.OnScrollListener() 
    {
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {
        // Only acts once scrolling stops; getCount includes the footer, so with 7 records the
        // count is 8 and the last index 7 is the footer itself.
        if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {             
          //索引值 注意索引是从0开始的，而Count是从1开始的 所以需要减1
          if(view.getLastVisiblePosition() == view.getCount()-1)
          {
            m_viewMore.setVisibility(View.VISIBLE); 
            // Each time the list comes to rest at the footer another page is requested, even if
            // the previous one has not arrived yet.
            FetchServicerList();
          }
          else
          {
            m_viewMore.setVisibility(View.GONE);
          }
        }
      }
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) 
      {

      }
    });

    // 详细信息
    m_listService.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
      {
        // 点击尾部加载视图时不处理
        if(position >= m_data.size())
        {
          return;
        }
        // The position maps straight into m_data because the list has no header views.
        ImsServicerInfo servInfo = m_data.get(position); 
        Intent intent = new Intent(ServiceListActivity.this,ServicerViewActivity.class);
        intent.putExtra("userid", servInfo.m_ulUserID);
        intent.putExtra("servname", servInfo.m_szServName);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
      }
    });

    m_layoutServiceType.setOnClickListener(new View.OnClickListener() 
    {  
      @Override
      public void onClick(View arg0) 
      {
        // Tapping the type bar while its popup is open closes it; otherwise the popup opens below
        // the type label.
        if(m_popupType.isShowing())
        {
          m_popupType.dismiss();
          return ;
        }
        m_popupType.setFocusable(true);
        m_popupType.showAsDropDown(m_textServiceType);
      }
    });

    m_layoutRegion.setOnClickListener(new View.OnClickListener() 
    {  
      @Override
      public void onClick(View arg0) 
      {
        if(m_popupRegion.isShowing())
        {
          m_popupRegion.dismiss();
          return ;
        }
        m_popupRegion.setFocusable(true);
        m_popupRegion.showAsDropDown(m_textRegion);
      }
    });

    m_layoutSned.setOnClickListener(new View.OnClickListener() 
    {  
      @Override
      public void onClick(View arg0) 
      {
        // With nothing selected only a toast is shown; otherwise a confirmation dialog states how
        // many recipients will be sent.
        if(m_listSelectMemberID.size() == 0)
        {
          Toast.makeText(ServiceListActivity.this, "请选择要发送的收件人", Toast.LENGTH_SHORT).show(); 
        }
        else
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(ServiceListActivity.this);
          builder.setTitle("选择收件人");
          builder.setMessage("共发送给"+ m_listSelectMemberID.size() + "位收件人？");  
          builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
          {   
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Builds one {userid, username} object per selected ID, in the order the rows were
              // checked, and passes the array as a string extra.
              JSONArray jsonArray = new JSONArray();
              if(m_listSelectMemberID != null)
              for (Long ulUserID : m_listSelectMemberID) 
              {
                try 
                {
                  JSONObject person = new JSONObject();
                  person.put("userid", ulUserID);
                  person.put("username", m_mapSelectMemberName.get(ulUserID));
                  jsonArray.put(person);
                } 
                catch (JSONException e)
                {
                  e.printStackTrace();
                }
              }  
              Intent intent = new Intent(ServiceListActivity.this,SendNoticeActivity.class);
              intent.putExtra("member", jsonArray.toString());
              // The notice screen opens with empty title, intro and URL extras; only the recipient
              // list is filled in.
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
    FetchServicerList();
  }
  
  @Override
  protected void onDestroy() 
  {
    super.onDestroy();
    // Drops any page request still in flight and unregisters from m_responseSuccess, so no reply
    // lands in this activity after it is destroyed.
    m_queue.cancelAll("servicelist");
    m_application.m_responseSuccess.RemovePacketNotifyListener(this);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The back key gets the same reverse slide animation as the back button and is consumed here.
    if(keyCode ==KeyEvent.KEYCODE_BACK)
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

    // Only the XNS_IM namespace is handled; a search reply and a list reply are appended the same
    // way, and other commands are ignored.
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
  
  // 获取服务通
  private void FetchServicerList()
  {
    // Sends the current filters and session ID, with the offset read before it is advanced by one
    // page.
    String szSSID = m_application.m_szSessionId;
    JsonArrayRequest request;
    request = m_application.m_responseSuccess.GetServicerList(m_nStartRow,m_nRowCount,szSSID,m_szServiceName,m_szOrganizeType,m_szProvince,m_szCity);
    m_nStartRow += m_nRowCount;
    request.setTag("servicelist");
    m_queue.add(request);
  }
  
  private void RefreshList()
  {
    // Cancelling first keeps late replies for the old filters out of the list that is cleared
    // next.
    m_queue.cancelAll("servicelist");
    m_nStartRow = 0;
    m_data.clear();
    m_adapter.notifyDataSetChanged();
    FetchServicerList();
  }
  
  private void OnFetchServicer(CmdPacket inCmdPacket)
  {
    // An "empty" ret means no more rows, so the footer is removed; each other packet carries one
    // record, after which the footer is hidden but keeps its space.
    if(inCmdPacket.GetAttrib("ret").equals("empty"))
    {
      m_viewMore.setVisibility(View.GONE); 
    }
    else
    {
      ImsServicerInfo imsServInfo = new ImsServicerInfo();
      m_application.m_IMCImpl.PopCmdPacketToImsServicerInfo(inCmdPacket, imsServInfo);
      m_data.add(imsServInfo);
      m_adapter.notifyDataSetChanged();
      m_viewMore.setVisibility(View.INVISIBLE); 
    }
  }

  private void InitPopupWindow()
  {
    // 类型区域
    View viewPlace = getLayoutInflater().inflate(R.layout.index_news_place, null);
    // 创建一个PopupWindow 参数2与3 指的是PopupWindow的宽度和高度
    m_popupType = new PopupWindow(viewPlace, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Gives the popup a background, which PopupWindow needs before outside touches and the back
    // key can dismiss it.
    m_popupType.setBackgroundDrawable(new BitmapDrawable());
    // 设置点击窗口外边窗口消失 
    m_popupType.setOutsideTouchable(true);
    // 获取布局控件
    m_listOrganize = (ListView)viewPlace.findViewById(R.id.list_place); 
    final MyServiceOrganizeTypeAdapter adapterPlace = new MyServiceOrganizeTypeAdapter(this); 
    m_listOrganize.setAdapter(adapterPlace);
    m_listType = (ListView)viewPlace.findViewById(R.id.list_department);
    // The organize-type popup reuses the news place layout but shows only its first list.
    m_listType.setVisibility(View.GONE);
    
    // 地域区域
    View viewRegion = getLayoutInflater().inflate(R.layout.index_news_region, null);
    m_popupRegion = new PopupWindow(viewRegion, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);   
    m_popupRegion.setBackgroundDrawable(new BitmapDrawable());
    // 设置点击窗口外边窗口消失 
    m_popupRegion.setOutsideTouchable(true); 
    // 获取布局控件
    m_listProvince = (ListView)viewRegion.findViewById(R.id.list_province);
    final MyNewsProvinceAdapter adapterProvince = new MyNewsProvinceAdapter(this); 
    m_listProvince.setAdapter(adapterProvince);
    m_listCity = (ListView)viewRegion.findViewById(R.id.list_city);
    final MyNewsCityAdapter adapterCity = new MyNewsCityAdapter(this); 
    m_listCity.setAdapter(adapterCity);
    
    // 设置ListView单击事件监听器
    m_listOrganize.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,int position, long id)
      {
        adapterPlace.setSelectedPos(position);
        adapterPlace.notifyDataSetInvalidated(); 
        // Row 0 clears the organize-type filter and resets the label; any other row uses that
        // row's text as the filter; either way the list reloads.
        if(position == 0)
        {
          m_szOrganizeType = "";
          m_textServiceType.setText("类型");
          m_popupType.dismiss();
          RefreshList();
        }
        else
        {
          m_szOrganizeType = adapterPlace.getItem(position).toString();
          m_textServiceType.setText(m_szOrganizeType);
          m_popupType.dismiss();
          RefreshList();
        }
      }
    });
    
    // 设置ListView单击事件监听器
    m_listProvince.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,int position, long id)
      {
        adapterProvince.setSelectedPos(position);
        adapterProvince.notifyDataSetInvalidated(); 
        // Row 0 clears both region filters at once; any other province only loads its cities and
        // keeps the popup open, so the filter changes only when a city is picked.
        if(position == 0)
        {
          m_szProvince = "";
          m_szCity = "";
          m_textRegion.setText("地域");
          adapterCity.setEmptyCity();
          m_popupRegion.dismiss();
          RefreshList();
        }
        else
        {
          adapterCity.setCity(adapterProvince.getItem(position).toString());
          adapterCity.notifyDataSetInvalidated();
          // Clears the city highlight, since the city list now belongs to a different province.
          adapterCity.setSelectedPos(-1);
        }
      }
    });
    
    // 设置ListView单击事件监听器
    m_listCity.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,int position, long id)
      {
        adapterCity.setSelectedPos(position);
        // The province comes from the province adapter's highlighted row, so it stays valid only
        // while a province other than row 0 was picked before the city.
        String szProvince = adapterProvince.getItem(adapterProvince.getSelectedPos()).toString(); 
        String szCity = adapterCity.getItem(position).toString();
        m_szProvince = szProvince;
        // City row 0 means the whole province: with province P and row 0, m_szCity is "" and the
        // label reads "P " with a trailing space.
        m_szCity = (position== 0)?"":szCity;
        m_textRegion.setText(String.format("%s %s", m_szProvince,m_szCity));
        m_popupRegion.dismiss();
        RefreshList();
      }
    });
  }
  
  @Override
  public void OnHttpRequestSuccess(JSONArray jsonArray) 
  {
    // Each element is a packet string; a bad element throws inside the try, so only that element
    // is skipped and the loop goes on with the rest.
    for(int i = 0; i < jsonArray.length(); i++)
    {
      try 
      {  
        String obj = jsonArray.getString(i);
        CmdPacket cmdPacket;
        cmdPacket = new CmdPacket();
        cmdPacket.SetString(obj);
        OnC2SReceivedPacket(cmdPacket);
      } 
      catch (Exception e) 
      {

      }
    }
  }
  
  @Override
  public void OnHttpRequestError(String szErrorMsg) 
  {
    try 
    {
      // Only a JSON error body whose ret is exactly "Empty" hides the footer; other errors and
      // unparsable bodies change nothing.
      JSONObject jsonObj = new JSONObject(szErrorMsg);
      String szRet = jsonObj.getString("ret");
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
      // Row IDs are just positions, because records have no stable ID inside this adapter.
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;
      if(convertView == null) 
      {
        holder = new ViewHolder(); 
        // 查找出res对象
        convertView = LayoutInflater.from(ServiceListActivity.this).inflate(R.layout.list_item_servicer, null); 
        holder.m_textName = (TextView) convertView.findViewById(R.id.text_name);
        holder.m_textType = (TextView) convertView.findViewById(R.id.text_type);
        holder.m_textRegion = (TextView) convertView.findViewById(R.id.text_region);
        holder.m_textProduct = (TextView) convertView.findViewById(R.id.text_product);
        holder.m_layoutSelect = (LinearLayout) convertView.findViewById(R.id.layout_select);
        holder.m_cbSelect = (CheckBox)convertView.findViewById(R.id.cb_select);
        convertView.setTag(holder);
      }
      else 
      {
        holder = (ViewHolder) convertView.getTag();
      }
      
      final ImsServicerInfo servInfo = m_data.get(position); 
      holder.m_textName.setText(servInfo.m_szServName);
      holder.m_textType.setText(servInfo.m_szServType);
      holder.m_textRegion.setText(servInfo.m_szProvince + servInfo.m_szCity);
      holder.m_textProduct.setText("服务产品：" + servInfo.m_szServProduct);
      // Recycled rows keep their old check state, so each bind resets it and then checks the box
      // only if this record's user ID is selected.
      holder.m_cbSelect.setChecked(false);
      if(m_listSelectMemberID.contains(servInfo.m_ulUserID))
      {
        holder.m_cbSelect.setChecked(true);
      }

      // Runs on every row bind, so after the last member is unchecked the rebuild from
      // notifyDataSetChanged hides the send bar.
      if(m_listSelectMemberID.size() == 0)
      {
        m_layoutSned.setVisibility(View.GONE);
      }

      // The listener is set on every bind so it closes over the record now shown in this recycled
      // row.
      holder.m_layoutSelect.setOnClickListener(new View.OnClickListener() 
      {  
        @Override
        public void onClick(View arg0) 
        { 
          if(servInfo != null)
          {  
            long ulUserID = servInfo.m_ulUserID;
            String szUserName = servInfo.m_szServName;
            if(m_listSelectMemberID.contains(ulUserID))
            {
              // The long is boxed to Long, so ArrayList.remove(Object) runs and the matching ID is
              // removed, not an index.
              m_listSelectMemberID.remove(ulUserID); 
              m_mapSelectMemberName.remove(ulUserID); 
            }
            else
            {
              m_listSelectMemberID.add(ulUserID); 
              m_mapSelectMemberName.put(ulUserID, szUserName);
              m_layoutSned.setVisibility(View.VISIBLE);
            }
          }
          // Rebinds all rows so checkboxes and the send bar reflect the new selection.
          notifyDataSetChanged();
        }
      });
      return convertView;
    } 
    
    /**
     * Caches one row's child views in the row's tag so rebinding a recycled row skips
     * findViewById.
     */
    private class ViewHolder
    {
      public TextView m_textName;
      public TextView m_textType;
      public TextView m_textRegion;
      public TextView m_textProduct;
      public LinearLayout m_layoutSelect;
      public CheckBox m_cbSelect;
    }
  }
}
