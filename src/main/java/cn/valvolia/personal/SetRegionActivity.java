/*
 * Lets the user pick a province, a city and a district from three cascading pop-up lists, then
 * confirm. The three choices are kept in shared string fields, which are first filled from the
 * launching intent's extras. Each level's pop-up is built on its first tap and is backed by its
 * own adapter. Picking an entry resets the levels below it and reloads the next adapter. Every
 * list starts with '全部' at position 0, which means no choice and is stored as an empty string.
 * UpdateUI copies the fields into the labels, and OK calls SetUserInfo only when all three are
 * non-empty.
 */
package cn.valvolia.personal;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.PoliticalMap;
import cn.valvolia.data.ImsUserInfo;

import java.util.List;

public class SetRegionActivity extends BaseActivity {

	private MyApplication m_application;
	
	private ImsUserInfo    m_userInfo;                    // 用户信息
	private MyRegionAdapter    m_adapterProvince;             // Province适配器
	private MyRegionAdapter    m_adapterCity;                 // City适配器
	private MyRegionAdapter    m_adapterDistrict;             // District适配器
	
	private Button          m_btnBack;                     // 返回
	private Button          m_btnOK;                       // OK
	
	private TextView        m_textHeaderTitle;               // Header的Title
	private TextView        m_textProvince;                 // Province文本
	private TextView        m_textCity;            // City文本
    private TextView        m_textDistrict;            // District文本
    
    private RelativeLayout  m_layoutProvince;        // Province布局
    private RelativeLayout  m_layoutCity;        // City布局
    private RelativeLayout  m_layoutDistrict;        // District布局

	private PopupWindow     m_popupProvince;                // Province对话框
	private PopupWindow     m_popupCity;           // City对话框
	private PopupWindow     m_popupDistrict;           // District对话框
	
	/**
	 * An empty string means nothing is chosen at that level. UpdateUI shows '全部' for it and the OK
	 * handler refuses it. The intent extras may overwrite these initial values.
	 */
	private String          m_szProvince = "";              // 所在省
	private String          m_szCity = "";         // 所在市
	private String          m_szDistrict = "";         // 所在区

	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_set_region);
	    
	    m_application = (MyApplication)getApplication();
	    m_userInfo = m_application.GetLocalUserInfo();
	    
	    // 实例化控件
	    m_btnBack = (Button)findViewById(R.id.button_back);
	    m_btnOK = (Button)findViewById(R.id.btn_ok);
	    
	    m_layoutProvince = (RelativeLayout)findViewById(R.id.layout_province);
	    m_layoutCity = (RelativeLayout)findViewById(R.id.layout_city);
	    m_layoutDistrict = (RelativeLayout)findViewById(R.id.layout_district);

	    m_textProvince = (TextView)findViewById(R.id.text_province);
	    m_textCity = (TextView)findViewById(R.id.text_city);
	    m_textDistrict = (TextView)findViewById(R.id.text_district);
	    m_textHeaderTitle = (TextView)findViewById(R.id.edit_text);
	    m_textHeaderTitle.setText("地区");
	    
	    // 初始化变量
	    Bundle bundle = this.getIntent().getExtras();
	    // Without extras all three stay empty. Every label then reads '全部', and the city and
	    // district pop-ups cannot be built until a higher level is chosen.
	    if (bundle != null) 
	    {
	        m_szProvince = bundle.getString("province");      // 所在省
	        m_szCity = bundle.getString("city");              // 所在市
	        m_szDistrict = bundle.getString("region");        // 所在区
	    }
	    
	    // 初始化适配器
	    m_adapterProvince = new MyRegionAdapter();  
	    m_adapterCity = new MyRegionAdapter();
	    m_adapterDistrict = new MyRegionAdapter();
	    
	    // 返回的监听方法
	    m_btnBack.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View v) 
            {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
	    
	    // OK的监听方法
	    m_btnOK.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View v) 
            {
                // If any level is still '全部' (empty), saving is blocked. The toast is shown and
                // the activity stays open.
                if (m_szProvince.equals("") || m_szCity.equals("") || m_szDistrict.equals("")) 
                {
                    Toast toast = Toast.makeText(SetRegionActivity.this, "请选选择您的所在地", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // 保存
                m_application.m_IMCImpl.SetUserInfo();
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
	    
	    // 所在省的监听方法
	    m_layoutProvince.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View v) 
            {
                // The pop-up is built only once, on the first tap, and then reused. Later taps
                // just toggle it between shown and hidden.
                if (m_popupProvince == null) 
                {
                    View content = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
                    m_popupProvince = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A background drawable is set so that the outside-touch flag can dismiss the
                    // pop-up. PopupWindow ignores outside touches without one on older platform
                    // versions.
                    m_popupProvince.setBackgroundDrawable(new BitmapDrawable());
                    m_popupProvince.setOutsideTouchable(true);
                    m_popupProvince.setAnimationStyle(R.style.popup_style);
                    
                    ListView listviewOptions = (ListView)content.findViewById(R.id.list_options);
                    // The province list is loaded here only once. Because the pop-up is reused,
                    // later taps do not reload it.
                    m_adapterProvince.setProvince();
                    listviewOptions.setAdapter(m_adapterProvince);
                    listviewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                    {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) 
                        {
                            // The highlight moves to the tapped row even when that row is '全部'.
                            m_adapterProvince.setSelectedPos(position);
                            // Position 0 is '全部'. Clearing the province also clears city and
                            // district and empties both lower adapters, so their lists show no
                            // rows.
                            if (position == 0) 
                            {
                                m_szProvince = "";
                                m_szCity = "";
                                m_szDistrict = "";
                                m_adapterCity.clearData();
                                m_adapterDistrict.clearData();
                            }
                            else if (!m_szProvince.equals((String)m_adapterProvince.getItem(position))) 
                            {
                                m_szProvince = (String)m_adapterProvince.getItem(position);
                                m_szCity = "";
                                m_szDistrict = "";
                                // The city list is reloaded here because the city pop-up, once
                                // built, never reloads its own list.
                                m_adapterCity.setCity(m_szProvince);
                                m_adapterDistrict.clearData();
                            }
                            // Both lower adapters are notified so that any pop-up already built
                            // redraws with its new or emptied data.
                            m_adapterCity.notifyDataSetChanged();
                            m_adapterDistrict.notifyDataSetChanged();
                            UpdateUI();
                            m_popupProvince.dismiss();
                        }
                    });
                }
                // A tap on the layout while its pop-up is showing hides the pop-up instead of
                // reopening it.
                if (m_popupProvince.isShowing()) 
                {
                    m_popupProvince.dismiss();
                }
                else 
                {
                    m_popupProvince.setFocusable(true);
                    m_popupProvince.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            }
        });
	    
	    // 所在市的监听方法
	    m_layoutCity.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View v) 
            {
                if (m_popupCity == null) 
                {
                    // 未选省时不创建对话框
                    if (m_szProvince == null || m_szProvince.equals(""))
                    {
                        return;
                    }
                    View content = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
                    m_popupCity = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_popupCity.setBackgroundDrawable(new BitmapDrawable());
                    m_popupCity.setOutsideTouchable(true);
                    m_popupCity.setAnimationStyle(R.style.popup_style);
                    
                    ListView listviewOptions = (ListView)content.findViewById(R.id.list_options);
                    // setCity compares against m_szCity, so a city passed in the extras starts out
                    // highlighted.
                    m_adapterCity.setCity(m_szProvince);
                    listviewOptions.setAdapter(m_adapterCity);
                    listviewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                    {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) 
                        {
                            m_adapterCity.setSelectedPos(position);
                            // Clearing the city resets only the district. The province stays as it
                            // is.
                            if (position == 0) 
                            {
                                m_szCity = "";
                                m_szDistrict = "";
                                m_adapterDistrict.clearData();
                            }
                            else if (!m_szCity.equals((String)m_adapterCity.getItem(position))) 
                            {
                                m_szCity = (String)m_adapterCity.getItem(position);
                                m_szDistrict = "";
                                m_adapterDistrict.setDistrict(m_szProvince,m_szCity);
                            }
                            m_adapterDistrict.notifyDataSetChanged();
                            UpdateUI();
                            m_popupCity.dismiss();
                        }
                    });
                }
                if (m_popupCity.isShowing()) 
                {
                    m_popupCity.dismiss();
                }
                else 
                {
                    m_popupCity.setFocusable(true);
                    m_popupCity.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            }
        });
	    
	    // 所在区的监听方法
	    m_layoutDistrict.setOnClickListener(new View.OnClickListener() 
	    {
            public void onClick(View v) 
            {
                if (m_popupDistrict == null) 
                {
                    // 未选市时不创建对话框
                    if (m_szCity == null || m_szCity.equals(""))
                    {
                        return;
                    }
                    View content = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
                    m_popupDistrict = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_popupDistrict.setBackgroundDrawable(new BitmapDrawable());
                    m_popupDistrict.setOutsideTouchable(true);
                    m_popupDistrict.setAnimationStyle(R.style.popup_style);
                    
                    ListView listviewOptions = (ListView)content.findViewById(R.id.list_options);
                    // setDistrict highlights the current m_szDistrict if that name is in the
                    // loaded list.
                    m_adapterDistrict.setDistrict(m_szProvince, m_szCity);
                    listviewOptions.setAdapter(m_adapterDistrict);
                    listviewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                    {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) 
                        {
                            m_adapterDistrict.setSelectedPos(position);
                            // The district is the last level, so choosing '全部' here clears only
                            // the district field.
                            if (position == 0) 
                            {
                                m_szDistrict = "";
                            }
                            else
                            {
                                m_szDistrict = (String)m_adapterDistrict.getItem(position);
                            }
                            UpdateUI();
                            m_popupDistrict.dismiss();
                        }
                    });
                }
                if (m_popupDistrict.isShowing()) 
                {
                    m_popupDistrict.dismiss();
                }
                else 
                {
                    m_popupDistrict.setFocusable(true);
                    m_popupDistrict.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            }
        });
	    
	    // This sets the labels once from the extras, or to '全部' for each empty field.
	    UpdateUI();
    }
	
	/**
	 * The back key closes the activity with the same slide animation as the back button. Other
	 * keys go to BaseActivity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            result = true;
        }
        else 
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
	}

	// 更新UI
    private void UpdateUI() 
    {
        m_textProvince.setText(m_szProvince.equals("") ? "全部" : m_szProvince);
        m_textCity.setText(m_szCity.equals("") ? "全部" : m_szCity);
        m_textDistrict.setText(m_szDistrict.equals("") ? "全部" : m_szDistrict);
    }

    /**
     * Each adapter holds a list of names with '全部' inserted at index 0, plus the index of the
     * highlighted row. A null list counts as empty.
     */
    private class MyRegionAdapter extends BaseAdapter 
    {
        private List<String>  m_listRegion;
        /**
         * Index 0 is the '全部' row, so a fresh or cleared adapter highlights that row.
         */
        private int           m_nSelectedPos = 0;
        
        // 设置省的名称
        public void setProvince() 
        {
            // The '全部' entry is inserted first, then the current province is looked up. For
            // example, if the map returns [X, Y] and m_szProvince is Y, the list becomes [全部, X,
            // Y] and row 2 is highlighted. A name that is not found gives row 0.
            m_listRegion = PoliticalMap.getProvinceList(getResources());
            m_listRegion.add(0, "全部");
            if (m_listRegion.contains(m_szProvince)) 
            {
                m_nSelectedPos = m_listRegion.indexOf(m_szProvince);
            }
            else 
            {
                m_nSelectedPos = 0;
            }
        }
        
        // 设置市的名称
        public void setCity(String szProvince) 
        {
            // The list is loaded for the province passed in, but the highlight is matched against
            // the activity's m_szCity field. Callers clear m_szCity first when the province
            // changes, which leads to row 0.
            m_listRegion = PoliticalMap.getCityList(getResources(), szProvince);
            m_listRegion.add(0, "全部");
            if (m_listRegion.contains(m_szCity)) 
            {
                m_nSelectedPos = m_listRegion.indexOf(m_szCity);
            }
            else 
            {
                m_nSelectedPos = 0;
            }
        }
        
        // 设置区县的名称
        public void setDistrict(String szProvince, String szCity) 
        {
            // The list is loaded for the province and city pair. The highlight comes from
            // m_szDistrict, or row 0 when that name is not in the list.
            m_listRegion = PoliticalMap.getCountyList(getResources(), szProvince, szCity);
            m_listRegion.add(0, "全部");
            if (m_listRegion.contains(m_szDistrict)) 
            {
                m_nSelectedPos = m_listRegion.indexOf(m_szDistrict);
            }
            else 
            {
                m_nSelectedPos = 0;
            }
        }
        
        public void setSelectedPos(int nPos) 
        {
            m_nSelectedPos = nPos;
        }
        
        /**
         * With the list nulled, getCount reports 0, so the ListView asks for no rows and getItem
         * is not reached.
         */
        public void clearData() 
        {
            m_listRegion = null;
            m_nSelectedPos = 0;
        }
        
        public int getCount() 
        {
            return m_listRegion == null ? 0 : m_listRegion.size();
        }

        /**
         * This indexes the list directly, so it relies on being called only for rows that getCount
         * has reported.
         */
        public Object getItem(int position) 
        {
            return m_listRegion.get(position);
        }

        public long getItemId(int position) 
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder holder;
            // A row view is inflated only when there is none to recycle. The ViewHolder stored in
            // the tag avoids calling findViewById again for recycled rows.
            if (convertView == null) 
            {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.index_news_place_list, null);
                holder.m_textPlace = (TextView)convertView.findViewById(R.id.text_place);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.m_textPlace.setText(m_listRegion.get(position));
            // Both branches set a background because a recycled row may still carry the highlight
            // from its earlier position.
            if (position == m_nSelectedPos)
            {
                holder.m_textPlace.setBackgroundResource(R.drawable.bg_place_liston);
            }
            else 
            {
                holder.m_textPlace.setBackgroundResource(R.drawable.bg_place_list);
            }
            return convertView;
        }

        public final class ViewHolder 
        {
            public TextView m_textPlace;
        }
    }
}
