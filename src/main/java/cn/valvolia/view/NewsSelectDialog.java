/*
 * Shows a filter dialog where the user picks a news source (none, "中央" or "地方", plus a department)
 * and, for "地方", a subscription level and a province, city and district. Each clickable row opens
 * a PopupWindow that is built on first use. A click in its list writes into the shared m_sz*
 * string fields and calls UpdateUI, which redraws the rows and derives m_nTypeFlag (-1 no region,
 * 0 province, 1 city, 2 district) from the chosen type text. The inner MyRegionAdapter loads its
 * lists from PoliticalMap and picks the row to highlight from the dialog's fields and the location
 * stored on MyApplication. Submit trims the fields the level does not use, rejects a missing city
 * or district with a Toast, and only then dismisses and calls SelectType.
 */
package cn.valvolia.view;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.PoliticalMap;
import cn.valvolia.news.MyNewsDepartmentAdapter;
import cn.valvolia.news.MyNewsPlaceAdapter;

import java.util.List;

/**
 * The selection lives in the m_sz* fields between popup clicks and leaves the dialog only through
 * SelectType, once submit passes its checks.
 */
public class NewsSelectDialog extends Dialog {
    private RelativeLayout m_layoutPlace;
    private RelativeLayout m_layoutProvince;
    private RelativeLayout m_layoutCity;
    private RelativeLayout m_layoutDistrict;
    private RelativeLayout m_layoutClass;
    private LinearLayout m_layoutLinearRegion;
    private LinearLayout m_layoutLinearProvince;
    private LinearLayout m_layoutLinearCity;
    private LinearLayout m_layoutTrans;
    private LinearLayout m_layoutLinearClass;
    private LinearLayout m_layoutLinearDivider1;
    private LinearLayout m_layoutLinearDivider2;
    private LinearLayout m_layoutLinearTown;
    private TextView m_textPlace;
    private TextView m_textProvince;
    private TextView m_textCity;
    private TextView m_textDistrict;
    private TextView m_textType;
    private TextView m_textTitle;
    private Button btn_submit;
    /**
     * Each popup is built on the first click of its row and reused after that; Reset sets them
     * back to null so they are rebuilt.
     */
    private PopupWindow m_popupPlace;
    private PopupWindow m_popupProvince;
    private PopupWindow m_popupCity;
    private PopupWindow m_popupDistrict;
    private PopupWindow m_popupClass;
    private LayoutInflater factory = null;
    /**
     * Current selection, read and written by every listener, by UpdateUI and by MyRegionAdapter;
     * an empty string means not chosen, and UpdateUI fills some of these from the stored location.
     */
    private String m_szPlace = "";
    private String m_szDepartment = "";
    private String m_szProvince = "";
    private String m_szCity = "";
    private String m_szType = "";
    private String m_szDistrict = "";
    /**
     * Region level derived by UpdateUI from m_szType: -1 for no region (place cleared or "中央"), 0
     * province, 1 city, 2 district. It starts at 0, so the first UpdateUI runs the level branch
     * and fills defaults; submit reads it to decide which fields to clear and check.
     */
    private int m_nTypeFlag;
    /**
     * The province, city and district adapters are chained: a province choice reloads the city and
     * district adapters, and a city choice reloads the district adapter.
     */
    private MyRegionAdapter m_adapterProvince;
    private MyRegionAdapter m_adapterCity;
    private MyRegionAdapter m_adapterDistrict;
    private MyRegionAdapter m_adapterClass;
    /**
     * Source of the location defaults (m_szLocationProvince, m_szLocationCity,
     * m_szLocationDistrict); only the three-argument constructor sets it, and UpdateUI and the
     * adapters read it.
     */
    private MyApplication m_application;
    /**
     * Leaves m_application null, unlike the three-argument constructor.
     */
    public NewsSelectDialog(Context context) {
        super(context);
        factory = LayoutInflater.from(context);
    }
    /**
     * The application is cast to MyApplication, so the caller must pass that type; the theme goes
     * straight to Dialog.
     */
    public NewsSelectDialog(Context context, int theme,Application application) {
        super(context, theme);
        factory = LayoutInflater.from(context);
        m_application = (MyApplication) application;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = factory.inflate(R.layout.activity_news_select, null);
        setContentView(view);
        m_layoutPlace = (RelativeLayout) findViewById(R.id.layout_place);
        m_layoutProvince = (RelativeLayout) findViewById(R.id.layout_province);
        m_layoutCity = (RelativeLayout) findViewById(R.id.layout_city);
        m_layoutDistrict = (RelativeLayout) findViewById(R.id.layout_district);
        m_layoutClass = (RelativeLayout) findViewById(R.id.layout_class);
        m_layoutLinearRegion = (LinearLayout) findViewById(R.id.layout_region);
        m_layoutLinearProvince = (LinearLayout) findViewById(R.id.linear_province);
        m_layoutLinearCity = (LinearLayout) findViewById(R.id.linear_city);
        m_layoutLinearClass = (LinearLayout) findViewById(R.id.linear_class);
        m_layoutLinearDivider1 = (LinearLayout) findViewById(R.id.layout_divider1);
        m_layoutLinearDivider2 = (LinearLayout) findViewById(R.id.layout_divider2);
        m_layoutLinearTown = (LinearLayout) findViewById(R.id.layout_town);
        m_layoutTrans=(LinearLayout)findViewById(R.id.layout_trans);
        m_textPlace = (TextView) findViewById(R.id.text_place);
        m_textProvince = (TextView) findViewById(R.id.text_province);
        m_textCity = (TextView) findViewById(R.id.text_city);
        m_textDistrict = (TextView) findViewById(R.id.text_district);
        m_textType = (TextView) findViewById(R.id.text_class);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        m_textTitle = (TextView) findViewById(R.id.edit_text);
        m_textTitle.setText("筛选");
        m_adapterProvince = new MyRegionAdapter();
        m_adapterCity = new MyRegionAdapter();
        m_adapterDistrict = new MyRegionAdapter();
        m_adapterClass = new MyRegionAdapter();
        InitListeners();
        UpdateUI();
    }
    /**
     * Clears the state, then attaches click listeners to the place, class, province, city and
     * district rows and to the submit button. Each row listener builds its popup on the first
     * click and afterwards toggles it, closing it if it is showing and opening it otherwise.
     */
    private void InitListeners() {
        Reset();
        m_layoutPlace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_popupPlace == null) {
                    View viewPlace = getLayoutInflater().inflate(R.layout.popup_newsalert_place, null);
                    m_popupPlace = new PopupWindow(viewPlace, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // A background drawable is set together with outside touch so that a tap
                    // outside the popup dismisses it.
                    m_popupPlace.setBackgroundDrawable(new BitmapDrawable());
                    m_popupPlace.setOutsideTouchable(true);
                    m_popupPlace.setAnimationStyle(R.style.popup_style);
                    ListView listPlace = (ListView) viewPlace.findViewById(R.id.list_place);
                    final MyNewsPlaceAdapter adapterPlace = new MyNewsPlaceAdapter(getContext());
                    listPlace.setAdapter(adapterPlace);
                    ListView listDepartment = (ListView) viewPlace.findViewById(R.id.list_department);
                    final MyNewsDepartmentAdapter adapterDepartment = new MyNewsDepartmentAdapter(getContext());
                    listDepartment.setAdapter(adapterDepartment);
                    // Place row 0 clears every field, sets level -1, closes the popup and redraws
                    // at once. Row 1 sets "中央" with all other fields cleared and level -1. Row 2
                    // sets "地方" and level 0 and keeps the region fields. For rows 1 and 2 the
                    // popup stays open so that a department can be picked; the department click
                    // does the redraw.
                    listPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            adapterPlace.setSelectedPos(arg2);
                            adapterPlace.notifyDataSetInvalidated();
                            // The department list switches to the group picked here, and its
                            // highlight goes back to row 0.
                            adapterDepartment.setCentralOrLocal(arg2);
                            adapterDepartment.notifyDataSetInvalidated();
                            adapterDepartment.setSelectedPos(0);
                            if (arg2 == 0) {
                                m_szPlace = "";
                                m_szProvince = "";
                                m_szCity = "";
                                m_szDepartment = "";
                                m_szDistrict = "";
                                m_szType = "";
                                m_nTypeFlag=-1;
                                m_popupPlace.dismiss();
                                UpdateUI();
                            } else if (arg2 == 1) {
                                m_szPlace = "";
                                m_szProvince = "";
                                m_szCity = "";
                                m_szDepartment = "";
                                m_szDistrict = "";
                                m_szType = "";
                                m_szPlace = "中央";
                                m_nTypeFlag=-1;
                            } else if (arg2 == 2) {
                                m_szPlace = "地方";
                                m_nTypeFlag=0;
                            }
                        }
                    });
                    // Department row 0 means any department and leaves m_szDepartment empty. While
                    // place row 1 ("中央") is selected, the province and city are cleared as well.
                    listDepartment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            adapterDepartment.setSelectedPos(arg2);
                            if (adapterPlace.getSelectedPos()==1) {
                                m_szProvince="";
                                m_szCity="";
                            }
                            if (arg2 == 0) {
                                m_szDepartment = "";
                            } else {
                                m_szDepartment = adapterDepartment.getItem(arg2).toString();
                            }
                            // UpdateUI re-derives m_nTypeFlag from m_szType and overrides the
                            // value the place click set. For example, after "地方" with an empty
                            // type the flag becomes 0 and the type shows as "订阅省级及中央资讯"; after
                            // "中央" the flag stays -1 and no region rows appear.
                            UpdateUI();
                            m_popupPlace.dismiss();
                        }
                    });
                }
                // A click on the row while the popup is showing closes it; otherwise the popup is
                // made focusable and shown under the row.
                if (m_popupPlace.isShowing()) {
                    m_popupPlace.dismiss();
                } else {
                    m_popupPlace.setFocusable(true);
                    m_popupPlace.showAsDropDown(m_layoutPlace);
                }
            }
        });
        m_layoutClass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_popupClass == null) {
                    View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
                    m_popupClass = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_popupClass.setBackgroundDrawable(new BitmapDrawable());
                    m_popupClass.setOutsideTouchable(true);
                    m_popupClass.setAnimationStyle(R.style.popup_style);
                    ListView listOptions = (ListView) view.findViewById(R.id.list_options);
                    // The class list is loaded once, when the popup is built, with row 0
                    // highlighted.
                    m_adapterClass.setCalss();
                    listOptions.setAdapter(m_adapterClass);
                    // Stores the chosen type text, then preloads the lists for the new level.
                    // Positions 1, 4 and 7 reload the city list, positions 2 and 5 reload both the
                    // city and district lists, and other positions reload nothing. Which level
                    // each position stands for depends on the order of PoliticalMap.getClassList.
                    listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            m_adapterClass.setSelectedPos(arg2);
                            m_szType=(String)m_adapterClass.getItem(arg2);
                            if(arg2==1||arg2==4||arg2==7) {
                                if(m_szProvince.equals("")) {
                                    m_adapterCity.setCity(m_application.m_szLocationProvince);
                                }
                                else {
                                    m_adapterCity.setCity(m_szProvince);
                                }
                            }
                            else if(arg2==2||arg2==5){
                                // Each blank field is replaced by its location value on its own,
                                // so a chosen city can be paired with the location province, or a
                                // chosen province with the location city.
                                if(m_szProvince.equals("")&&m_szCity.equals("")) {
                                    m_adapterCity.setCity(m_application.m_szLocationProvince);
                                    m_adapterDistrict.setDistrict(m_application.m_szLocationProvince,m_application.m_szLocationCity);
                                }
                                else if(!m_szProvince.equals("")&&m_szCity.equals("")){
                                    m_adapterCity.setCity(m_szProvince);
                                    m_adapterDistrict.setDistrict(m_szProvince,m_application.m_szLocationCity);
                                }
                                else if(m_szProvince.equals("")&&!m_szCity.equals("")){
                                    m_adapterCity.setCity(m_application.m_szLocationProvince);
                                    m_adapterDistrict.setDistrict(m_application.m_szLocationProvince,m_szCity);
                                }
                                else {
                                    m_adapterCity.setCity(m_szProvince);
                                    m_adapterDistrict.setDistrict(m_szProvince, m_szCity);
                                }
                            }
                            // UpdateUI maps the chosen text to level 0, 1 or 2 and shows the
                            // matching rows; a text that matches none of its lists keeps the old
                            // flag and hides every region row.
                            UpdateUI();
                            m_popupClass.dismiss();
                        }
                    });
                }
                if (m_popupClass.isShowing()) {
                    m_popupClass.dismiss();
                } else {
                    m_popupClass.setFocusable(true);
                    m_popupClass.showAtLocation(m_textTitle, Gravity.CENTER, 0, 0);
                }
            }
        });
        m_layoutProvince.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_popupProvince == null) {
                    View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
                    m_popupProvince = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_popupProvince.setBackgroundDrawable(new BitmapDrawable());
                    m_popupProvince.setOutsideTouchable(true);
                    m_popupProvince.setAnimationStyle(R.style.popup_style);
                    ListView listOptions = (ListView) view.findViewById(R.id.list_options);
                    // The province list is loaded only when the popup is first built; it
                    // highlights the location province if that is the current province.
                    m_adapterProvince.setProvince();
                    listOptions.setAdapter(m_adapterProvince);
                    listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            m_adapterProvince.setSelectedPos(arg2);
                            m_szProvince = (String) m_adapterProvince.getItem(arg2);
                            // Reloading here makes the city and district popups list entries for
                            // the new province, with their highlight forced to row 0.
                            m_adapterCity.setCity(m_szProvince);
                            m_adapterCity.setSelectedPos(0);
                            // When the first city entry is null or blank, the district list is
                            // looked up with the previous m_szCity instead.
                            if(m_adapterCity.getItem(0)==null||"".equals(m_adapterCity.getItem(0))) {
                                m_adapterDistrict.setDistrict(m_szProvince, m_szCity);
                            }
                            else {
                                m_adapterDistrict.setDistrict(m_szProvince, (String)m_adapterCity.getItem(0));
                            }
                            m_adapterDistrict.setSelectedPos(0);
                            // The first city and first district become the current values. This
                            // assumes the city list has at least one entry, because getItem reads
                            // from the list directly; an empty district list leaves the district blank.
                            m_szCity=m_adapterCity.getItem(0).toString();
                            m_szDistrict=m_adapterDistrict.getCount() > 0 ? m_adapterDistrict.getItem(0).toString() : "";
                            UpdateUI();
                            m_popupProvince.dismiss();
                        }
                    });
                }
                if (m_popupProvince.isShowing()) {
                    m_popupProvince.dismiss();
                } else {
                    m_popupProvince.setFocusable(true);
                    m_popupProvince.showAtLocation(m_textTitle, Gravity.CENTER, 0, 0);
                }
            }
        });
        m_layoutCity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_popupCity == null) {
                    View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
                    m_popupCity = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_popupCity.setBackgroundDrawable(new BitmapDrawable());
                    m_popupCity.setOutsideTouchable(true);
                    m_popupCity.setAnimationStyle(R.style.popup_style);
                    ListView listOptions = (ListView) view.findViewById(R.id.list_options);
                    // This popup shares m_adapterCity, which is filled by a province or class
                    // click. Until then getCount returns 0 for the null list, so the popup is
                    // empty.
                    listOptions.setAdapter(m_adapterCity);
                    listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            m_adapterCity.setSelectedPos(arg2);
                            // Picking a city clears the district and reloads the districts for
                            // this province and city; the first district, if any, becomes current.
                            // Otherwise the district stays empty, and a submit at level 2 then
                            // shows the district Toast.
                            m_szCity = (String) m_adapterCity.getItem(arg2);
                            m_szDistrict="";
                            m_adapterDistrict.setDistrict(m_szProvince, m_szCity);
                            if (m_adapterDistrict.getCount() > 0 && m_adapterDistrict.getItem(0) != null) {
                                m_szDistrict = m_adapterDistrict.getItem(0).toString();
                            }
                            UpdateUI();
                            m_popupCity.dismiss();
                        }
                    });
                }
                // The popup is built even without a province, but it is not shown. When the level
                // is not -1, UpdateUI has already copied in the location province, unless that is
                // empty too.
                if(m_szProvince.equals("")) {
                    return;
                }
                if (m_popupCity.isShowing()) {
                    m_popupCity.dismiss();
                } else {
                    m_popupCity.setFocusable(true);
                    m_popupCity.showAtLocation(m_textTitle, Gravity.CENTER, 0, 0);
                }
            }
        });
        m_layoutDistrict.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (m_popupDistrict == null) {
                    View view = getLayoutInflater().inflate(R.layout.popup_newsalert_options, null);
                    m_popupDistrict = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_popupDistrict.setBackgroundDrawable(new BitmapDrawable());
                    m_popupDistrict.setOutsideTouchable(true);
                    m_popupDistrict.setAnimationStyle(R.style.popup_style);
                    ListView listOptions = (ListView) view.findViewById(R.id.list_options);
                    listOptions.setAdapter(m_adapterDistrict);
                    listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            m_adapterDistrict.setSelectedPos(arg2);
                            m_szDistrict = (String) m_adapterDistrict.getItem(arg2);
                            UpdateUI();
                            m_popupDistrict.dismiss();
                        }
                    });
                }

                // The district popup opens only once a city is set, whether the user picked it or
                // UpdateUI filled it in at levels 1 and 2.
                if(m_szCity.equals("")) {
                    return;
                }
                if (m_popupDistrict.isShowing()) {
                    m_popupDistrict.dismiss();
                } else {
                    m_popupDistrict.setFocusable(true);
                    m_popupDistrict.showAtLocation(m_textTitle, Gravity.CENTER, 0, 0);
                }
            }
        });
        // Example: with "地方" and a city-level type (level 1) but no city, the button shows "请选择地市"
        // and the dialog stays open. At level 2 with a city but no district it shows "请选择区县".
        // Level 0 drops the city and district, level 1 drops the district, and level -1 passes
        // with the fields as they are.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no place chosen, the filter falls back to level 0 with every field empty,
                // so the checks below pass.
                if(m_szPlace.equals("")){
                    m_nTypeFlag=0;
                    m_szType="";
                    m_szDepartment="";
                    m_szPlace="";
                    m_szProvince="";
                    m_szCity="";
                    m_szDistrict="";
                }
                if(m_nTypeFlag==0) {
                    m_szCity="";
                    m_szDistrict="";
                }
                if(m_nTypeFlag==1){
                    m_szDistrict="";
                }
                if((m_nTypeFlag==1||m_nTypeFlag==2)&&m_szCity.equals("")){
                    Toast toast = Toast.makeText(getContext(), "请选择地市", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                if(m_nTypeFlag==2&&m_szDistrict.equals("")){
                    Toast toast = Toast.makeText(getContext(), "请选择区县", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // The fields are passed as they stand after the trimming above.
                NewsSelectDialog.this.dismiss();
                SelectType(m_szType,m_szDepartment,m_szPlace,m_szProvince,m_szCity, m_szDistrict);
            }
        });
    }
    /**
     * Public hook with an empty body in this class. After a successful submit it receives the
     * type, department, place, province, city and district; an empty string means not chosen or
     * not used at that level.
     */
    public void SelectType(String szType,String szDepartment,String szPlace,String szProvince,String szCity, String szDistrict) {
        
    }
    /**
     * Redraws from the fields and also writes to them: it derives m_nTypeFlag from m_szType, fills
     * an empty type and province with defaults, and at levels 1 and 2 fills an empty city and
     * district from the location. Every listener calls it after changing fields, and submit
     * depends on the flag it last set.
     */
    private void UpdateUI() {
        // The region and class rows appear only for "地方"; any other place, including none, shows
        // layout_trans instead.
        if(!m_szPlace.equals("地方")){
            m_layoutLinearRegion.setVisibility(View.GONE);
            m_layoutLinearClass.setVisibility(View.GONE);
            m_layoutTrans.setVisibility(View.VISIBLE);
        }
        else {
            m_layoutLinearClass.setVisibility(View.VISIBLE);
            m_layoutLinearRegion.setVisibility(View.VISIBLE);
            m_layoutTrans.setVisibility(View.GONE);
        }
        // Rows are hidden and texts blanked first, so only the rows for the current level are
        // shown below.
        clearLinear();
        // At level -1 the region rows stay hidden and none of the region fields is touched.
        if (m_nTypeFlag != -1) {
            // An empty type counts as province level. Each group of texts fixes the flag, which
            // submit then uses to clear and check the fields.
            if (m_szType.equals("") || m_szType.equals("订阅省级及中央资讯") || m_szType.equals("只订阅省级资讯") || m_szType.equals("订阅省级及所辖地市、区县级资讯")) {
                m_layoutLinearProvince.setVisibility(View.VISIBLE);
                m_nTypeFlag = 0;
            } else if (m_szType.equals("订阅市级及省级、中央资讯") || m_szType.equals("订阅市级及所辖区县级资讯") || m_szType.equals("只订阅市级资讯")) {
                m_layoutLinearProvince.setVisibility(View.VISIBLE);
                m_layoutLinearDivider1.setVisibility(View.VISIBLE);
                m_layoutLinearCity.setVisibility(View.VISIBLE);
                m_nTypeFlag = 1;
            } else if (m_szType.equals("订阅区县及市级、省级、中央资讯") || m_szType.equals("只订阅区县级资讯")) {
                m_layoutLinearProvince.setVisibility(View.VISIBLE);
                m_layoutLinearDivider1.setVisibility(View.VISIBLE);
                m_layoutLinearCity.setVisibility(View.VISIBLE);
                m_layoutLinearTown.setVisibility(View.VISIBLE);
                m_layoutLinearDivider2.setVisibility(View.VISIBLE);
                m_nTypeFlag = 2;
            }
            // Example: "地方" with no type chosen gives level 0, shows "订阅省级及中央资讯", and takes the
            // location province when none is chosen.
            m_szType = m_szType.equals("") ? "订阅省级及中央资讯" : m_szType;
            m_textType.setText(m_szType);
            m_szProvince = m_szProvince.equals("") ? m_application.m_szLocationProvince : m_szProvince;
            m_textProvince.setText(m_szProvince);
            // When the province is the location one, or both are empty, a blank city or district
            // shows the location value. Only levels 1 and 2 also store those defaults; at level 0
            // they are just displayed.
            if (m_szProvince.equals("")||m_szProvince.equals(m_application.m_szLocationProvince)) {
                m_textCity.setText(m_szCity.equals("")?m_application.m_szLocationCity : m_szCity);
                m_textDistrict.setText(m_szDistrict.equals("")?m_application.m_szLocationDistrict : m_szDistrict);
                if (m_nTypeFlag == 1) {
                    m_szCity = m_szCity.equals("") ? m_application.m_szLocationCity : m_szCity;
                } else if (m_nTypeFlag == 2) {
                    m_szCity = m_szCity.equals("") ? m_application.m_szLocationCity : m_szCity;
                    m_szDistrict = m_szDistrict.equals("") ? m_application.m_szLocationDistrict : m_szDistrict;
                }
            }
            else {
                m_textCity.setText(m_szCity.equals("") ? "" : m_szCity);
                m_textDistrict.setText(m_szDistrict.equals("") ? "" : m_szDistrict);
            }
        }
        // The place label reads "place-department", "place-不限" when no department is set, or "不限"
        // when no place is set.
        if (!m_szPlace.equals("") && !m_szDepartment.equals("")) {
            m_textPlace.setText(m_szPlace + "-" + m_szDepartment);
        } else if (!m_szPlace.equals("")) {
            m_textPlace.setText(m_szPlace + "-不限");
        } else {
            m_textPlace.setText("不限");
        }
    }
    /**
     * Hides every region row and divider and blanks their texts; the place label and the region,
     * class and trans containers are left to UpdateUI.
     */
    private void clearLinear() {
        m_layoutLinearProvince.setVisibility(View.GONE);
        m_layoutLinearDivider1.setVisibility(View.GONE);
        m_layoutLinearDivider2.setVisibility(View.GONE);
        m_layoutLinearCity.setVisibility(View.GONE);
        m_layoutLinearTown.setVisibility(View.GONE);
        m_textType.setText("");
        m_textProvince.setText("");
        m_textCity.setText("");
        m_textDistrict.setText("");
    }
    /**
     * Nulls the popups so that the next click rebuilds them, and clears every string field but not
     * m_nTypeFlag before redrawing.
     */
    private void Reset() {
        m_popupPlace = null;
        m_popupProvince = null;
        m_popupCity = null;
        m_popupDistrict = null;
        m_popupClass = null;
        m_szPlace = "";
        m_szDepartment = "";
        m_szProvince = "";
        m_szCity = "";
        m_szDistrict = "";
        m_szType="";
        UpdateUI();
    }
    /**
     * Non-static inner adapter that reads the dialog's m_sz* fields and m_application to choose
     * its highlighted row, and uses the dialog's inflater and context. One class serves the class,
     * province, city and district lists; the setter that runs decides which list it holds.
     */
    private class MyRegionAdapter extends BaseAdapter {
        /**
         * Null until a setter runs; getCount treats null as an empty list.
         */
        private List<String> m_listRegion;
        /**
         * Row drawn as selected; when a location value is not in the list, indexOf stores -1 and
         * no row is highlighted.
         */
        private int m_nSelectedPos = 0;

        public void setCalss() {
            m_listRegion = PoliticalMap.getClassList();
            m_nSelectedPos = 0;
        }

        /**
         * Highlights the location province only when the dialog's current province equals it;
         * otherwise row 0.
         */
        public void setProvince() {
            m_listRegion = PoliticalMap.getProvinceList(getContext().getResources());
            if(m_szProvince.equals(m_application.m_szLocationProvince)) {
                m_nSelectedPos = m_listRegion.indexOf(m_application.m_szLocationProvince);
            }
            else {
                m_nSelectedPos = 0;
            }
        }

        /**
         * Reads the dialog's m_szCity, not a parameter. For the location province it highlights
         * the location city when that is current. For another city of that province no branch runs
         * and the previous highlight stays. Any other province highlights row 0.
         */
        public void setCity(String szProvince) {
            m_listRegion = PoliticalMap.getCityList(getContext().getResources(), szProvince);
            if(szProvince.equals(m_application.m_szLocationProvince)) {
                if(m_szCity.equals(m_application.m_szLocationCity)) {
                    m_nSelectedPos = m_listRegion.indexOf(m_application.m_szLocationCity);
                }
            }
            else {
                m_nSelectedPos = 0;
            }
        }

        /**
         * Same pattern as setCity: for the location province and city, a blank district or the
         * location district highlights the location district. Another district there keeps the
         * previous highlight, and any other province or city highlights row 0.
         */
        public void setDistrict(String szProvince, String szCity) {
            m_listRegion = PoliticalMap.getCountyList(getContext().getResources(), szProvince, szCity);
            if(szProvince.equals(m_application.m_szLocationProvince)&&szCity.equals(m_application.m_szLocationCity)) {
                if(m_szDistrict.equals("")||m_szDistrict.equals(m_application.m_szLocationDistrict)) {
                    m_nSelectedPos = m_listRegion.indexOf(m_application.m_szLocationDistrict);
                }
            }
            else {
                m_nSelectedPos = 0;
            }
        }

        /**
         * Only stores the index; a row shows the change the next time getView draws it.
         */
        public void setSelectedPos(int nPos) {
            m_nSelectedPos = nPos;
        }

        @Override
        public int getCount() {
            return m_listRegion == null ? 0 : m_listRegion.size();
        }

        /**
         * Returns the stored String; callers either cast it or call toString.
         */
        @Override
        public Object getItem(int position) {
            return m_listRegion.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.index_news_place_list, null);
                holder.m_textPlace = (TextView) convertView.findViewById(R.id.text_place);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.m_textPlace.setText(m_listRegion.get(position));
            if (position == m_nSelectedPos) {
                holder.m_textPlace.setBackgroundResource(R.color.red_province);
                holder.m_textPlace.setTextColor(getContext().getResources().getColor(R.color.white_color));
            } else {
                holder.m_textPlace.setBackgroundResource(R.color.gray_background);
                holder.m_textPlace.setTextColor(getContext().getResources().getColor(R.color.body_text_color));
            }
            return convertView;
        }

        public final class ViewHolder {
            public TextView m_textPlace;
        }

    }
}
