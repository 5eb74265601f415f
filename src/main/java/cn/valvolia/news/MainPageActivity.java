/*
 * Hosts a four-tab news screen. A row of four header labels sits above a ViewPager whose pages are
 * built in the order saved under the "menus" setting. Tapping a label, swiping a page and closing
 * the menu dialog all go through SelectTab, so the highlight follows the current page. On creation
 * the screen also requests today's calendar data, from local midnight to 23:59:59. Each policy
 * notice in the reply is parsed, kept sorted and counted on the "more" label, and the listener
 * added in onCreate is removed in onDestroy.
 */
package cn.valvolia.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsPolicyNotify;
import cn.valvolia.data.ImsPolicyNotifyComparator;
import cn.valvolia.meeting.MeetingMainFragment;
import cn.valvolia.personal.SetMgr;
import cn.valvolia.view.MenuSelectDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONArray;

public class MainPageActivity extends FragmentActivity implements IHttpRequest
{
    /**
     * Comma-joined tab names, kept static so every instance of this activity shares the last value
     * read in MenusList.
     */
    static String m_menus;
    /**
     * Tab names split from m_menus; index i labels header i and, when every name is known, names
     * the page at pager position i.
     */
    static String[] m_menusList;
    private TextView    m_textMenu1, m_textMenu2, m_textMenu3, m_textMenu4;	//菜单项的Text
    private ViewPager   m_viewPager;          //页卡内容
    private TextView    m_textMore;
    private MyApplication   m_application;  //应用信息
    private RequestQueue    m_queue;        //通讯队列

    /**
     * Policy notices parsed from reply packets, kept in comparator order; the code here only adds
     * to it.
     */
    private List<ImsPolicyNotify> m_data;
    private List<Fragment> m_fragmentsList; //Fragment列表
    private MainFragmentPagerAdapter    m_adapter;               //Fragment适配器

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_page);

        m_textMore  = (TextView) findViewById(R.id.text_more);
        m_textMenu1 = (TextView) findViewById(R.id.text_menu1);
        m_textMenu2 = (TextView) findViewById(R.id.text_menu2);
        m_textMenu3 = (TextView) findViewById(R.id.text_menu3);
        m_textMenu4 = (TextView) findViewById(R.id.text_menu4);
        m_viewPager = (ViewPager)findViewById(R.id.vPager);

        m_application = (MyApplication) getApplication();
        m_queue = m_application.getmRequestQueue();

        // Registers this activity with the shared response handler whose GetCalendarData builds
        // the request below; the matching removal is in onDestroy.
        m_application.m_responseSuccess.AddPacketNotifyListener(this);
        m_data  = new ArrayList<ImsPolicyNotify>();

        // Order matters: FragmentList reads the m_menusList that MenusList sets, and InitViewPager
        // hands the list FragmentList built to a new adapter.
        MenusList();
        FragmentList();
        InitViewPager();

        GetPolicyNotifyList();

        //默认选中第一个菜单
        m_textMenu2.post(new Runnable() {
            @Override
            public void run() {
                // Posted rather than run directly, so it runs from the message queue after
                // onCreate has returned and the adapter is set.
                m_viewPager.setCurrentItem(0);
                SelectTab(0);
            }
        });

        m_textMenu1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_viewPager.setCurrentItem(0);
                SelectTab(0);
            }
        });

        m_textMenu2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_viewPager.setCurrentItem(1);
                SelectTab(1);
            }
        });

        m_textMenu3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_viewPager.setCurrentItem(2);
                SelectTab(2);
            }
        });

        m_textMenu4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_viewPager.setCurrentItem(3);
                SelectTab(3);
            }

        });

        // The "more" label opens the tile dialog: a drag stores the new order under "menus", and on
        // closing the tabs and pages are rebuilt in that order with the chosen tab shown.
        m_textMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the trimmed name of the tab now shown, looked up by the pager's
                // current position.
                MenuSelectDialog dialog = new MenuSelectDialog(MainPageActivity.this, R.style.myDialogTheme, m_menusList[m_viewPager.getCurrentItem()].trim()) {
                    @Override
                    public void SelectType(int nViewPager, int nSelectTab) {
                        // Same three steps as in onCreate, re-reading the saved order; the new
                        // adapter builds the pages again in that order.
                        MenusList();
                        FragmentList();
                        InitViewPager();
                        m_viewPager.setCurrentItem(nViewPager);
                        SelectTab(nSelectTab);
                    }
                };
                dialog.show();
            }
        });
    }

    public void SelectMeeting(){
        // Scans every name without stopping at the first match. MenusList strips spaces, so a
        // plain equals is enough, and if no tab is named 会议 nothing changes.
        for(int i=0; i<m_menusList.length; i++){
            if(m_menusList[i].equals("会议")){
                m_viewPager.setCurrentItem(i);
                SelectTab(i);
            }
        }
    }

    private void MenusList(){
        m_menus = SetMgr.GetString("menus", "");     //my menus, and shared

        // The saved value may be a printed list; stripping brackets and spaces turns "[申报, 头条, 政策,
        // 会议]" into "申报,头条,政策,会议".
        m_menus = m_menus.replace("[", "");
        m_menus = m_menus.replace("]", "");
        m_menus = m_menus.replace(" ", "");
        String szMenus = "头条,申报,政策,会议";
        // Any value whose length differs from the 11-character default (four two-character names
        // plus three commas) is replaced by the default and saved back. This includes a missing
        // key.
        if(m_menus.equals("") || m_menus.length() != szMenus.length()) {
            m_menus = szMenus;
            SetMgr.PutString("menus", m_menus);
        }

        // The four setText calls below index 0 to 3, so the split must give at least four names.
        m_menusList = m_menus.split(",");
        m_textMenu1.setText(m_menusList[0].toString().trim());
        m_textMenu2.setText(m_menusList[1].toString().trim());
        m_textMenu3.setText(m_menusList[2].toString().trim());
        m_textMenu4.setText(m_menusList[3].toString().trim());
    }

    private void FragmentList(){
        // Fresh fragment instances are made on every call, so a rebuild after the dialog never
        // reuses page objects.
        m_fragmentsList = new ArrayList<Fragment>();
        Fragment focusFragment      = new NewsFocusFragment();
        Fragment declareFragment    = new NewsDeclareFragment();
        Fragment policyFragment     = new NewsPolicyFragment();
        Fragment meetingMainFragment = new MeetingMainFragment();
        // Pages follow the saved tab order; for example, 申报,头条,政策,会议 puts the declare page at
        // position 0 and the focus page at 1. A name matching none of the four adds no page.
        for (String menu : m_menusList) {
            String szMenu = menu.trim();
            if(szMenu.equals("头条")){
                m_fragmentsList.add(focusFragment);
            }
            else if(szMenu.equals("申报")) {
                m_fragmentsList.add(declareFragment);
            }
            else if(szMenu.equals("政策")) {
                m_fragmentsList.add(policyFragment);
            }
            else if(szMenu.equals("会议")) {
                m_fragmentsList.add(meetingMainFragment);
            }
        }
    }

    //Init viewpager
    private void InitViewPager()
    {
        //give initialized fragment to adpater
        m_adapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), m_fragmentsList);
        // Replacing the adapter drops the old pages; the change listener keeps the header in step
        // when the user swipes.
        m_viewPager.setAdapter(m_adapter);
        m_viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    //标题栏菜单切换
    private void SelectTab(int tab_postion)
    {
        // All four labels are first unselected and set to size 16, then only the one at
        // tab_postion is selected and raised to 20. A position outside 0 to 3 leaves none
        // highlighted.
        m_textMenu1.setSelected(false);
        m_textMenu2.setSelected(false);
        m_textMenu3.setSelected(false);
        m_textMenu4.setSelected(false);
        m_textMenu1.setTextSize(16);
        m_textMenu2.setTextSize(16);
        m_textMenu3.setTextSize(16);
        m_textMenu4.setTextSize(16);

        if(tab_postion == 0){
            m_textMenu1.setSelected(true);
            m_textMenu1.setTextSize(20);
        }
        else if(tab_postion == 1) {
            m_textMenu2.setSelected(true);
            m_textMenu2.setTextSize(20);
        }
        else if(tab_postion == 2) {
            m_textMenu3.setSelected(true);
            m_textMenu3.setTextSize(20);
        }
        else if(tab_postion == 3) {
            m_textMenu4.setSelected(true);
            m_textMenu4.setTextSize(20);
        }
    }

    private void GetPolicyNotifyList(){
        // Today's date in the device's zone becomes start and end times in seconds; on an ordinary
        // day the end falls 86,399 seconds after the start.
        LocalDate localDate = LocalDate.now();
        int nYear  = localDate.getYear();
        int nMonth = localDate.getMonthOfYear();
        int nDay   = localDate.getDayOfMonth();
        long    m_ulStartTime = MainPageActivity.getTodayStart(nYear, nMonth, nDay);
        long    m_ulEndTime   = MainPageActivity.getTodayEnd(nYear, nMonth, nDay);

        JsonArrayRequest request = m_application.m_responseSuccess.GetCalendarData(m_ulStartTime, m_ulEndTime);
        // The tag lets onPause cancel this request while it is still queued or running.
        request.setTag("calendarmore");
        m_queue.add(request);
    }

    /**
     * Parses "<year>-3-5 00:00:00"-style text in the default time zone; one-digit months and days
     * still parse against MM and dd. Returns seconds since the epoch, not milliseconds, and 0 if
     * parsing fails.
     */
    public static long getTodayStart(int nYear, int nMonth, int nDay){
        SimpleDateFormat sdf = null;
        long startDate = 0;
        String dateString = nYear + "-" + nMonth + "-" + nDay + " 00:00:00";
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(dateString);
            startDate = date.getTime()/1000;
        } catch (ParseException e) {
            System.out.println(e.getMessage());
        }
        return startDate;
    }
    /**
     * Works like getTodayStart but at 23:59:59, the last whole second of the day; also returns 0
     * when parsing fails.
     */
    public static long getTodayEnd(int nYear, int nMonth, int nDay){
        SimpleDateFormat sdf = null;
        long endDate = 0;
        String szHour = "23:59:59";
        String dateString = nYear + "-" + nMonth + "-" + nDay + " " + szHour;
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(dateString);
            endDate = date.getTime()/1000;
        } catch (ParseException e) {
            System.out.println(e.getMessage());
        }
        return endDate;
    }

    public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
    {
        // Only FETCH_POLICY_NOTICE in the XNS_IM namespace is handled; every other packet is
        // ignored.
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        if(szXNS.equals("XNS_IM")) {
            if(szCmd.equals("FETCH_POLICY_NOTICE")){
                OnFetchPolicyNoticeList(InCmdPacket);
            }
        }
    }

    ////////////Response function//////////////////
    private void OnFetchPolicyNoticeList(CmdPacket InCmdPacket)
    {
        // The application's m_IMCImpl unpacks the packet into a new notice object before it is
        // added.
        ImsPolicyNotify imsPolicyNotify = new ImsPolicyNotify();
        m_application.m_IMCImpl.PopCmdPacketToImsPolicyNotify(InCmdPacket, imsPolicyNotify);
        m_data.add(imsPolicyNotify);
        //sort
        ImsPolicyNotifyComparator comparator = new ImsPolicyNotifyComparator();
        // The whole list is re-sorted after each add, so it stays in comparator order however the
        // packets arrive.
        Collections.sort(m_data, comparator);
        if(m_data.size() > 0) {
            // The "more" label shows the running count, for example "3" after the third notice.
            m_textMore.setText(String.valueOf(m_data.size()));
        } else {
            m_textMore.setText("0");
        }
    }

    @Override
    protected void onPause() {
        // Cancels by the tag set in GetPolicyNotifyList, so no reply to that request is delivered
        // after the screen pauses.
        m_queue.cancelAll("calendarmore");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the handler stops calling back into a
        // destroyed activity.
        m_application.m_responseSuccess.RemovePacketNotifyListener(this);
        super.onDestroy();
    }

    @Override
    public void OnHttpRequestSuccess(JSONArray jsonArray)
    {
        // Each element is a command string, turned into a CmdPacket and dispatched. An element
        // that throws is skipped, and the loop goes on with the next.
        for (int i = 0; i<jsonArray.length(); i++)
        {
            try {
                String szCmd = jsonArray.getString(i);
                CmdPacket cmdPacket = new CmdPacket();
                cmdPacket.SetString(szCmd);
                OnC2SReceivedPacket(cmdPacket);
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void OnHttpRequestError(String szErrorMsg) {
    }

    /**
     * Serves pages straight from the list it was given: position i is entry i of m_fragmentsList.
     */
    private class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragmentsList;
        private FragmentManager fm;
        private Fragment m_primaryFragment;

        public MainFragmentPagerAdapter(FragmentManager fm,
                                          List<Fragment> fragmentsList) {
            super(fm);
            this.fm = fm;
            this.fragmentsList = fragmentsList;
        }

        @Override
        public int getCount() {
            return fragmentsList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentsList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as gone whenever the data set changes, so the pager
            // builds them again instead of keeping stale ones.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * The pages load when they are shown (setUserVisibleHint). The support library on the
         * class path (r7) does not tell them, so the shown page is told here, as later versions of
         * the library do.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Fragment fragment = (Fragment) object;
            // m_primaryFragment remembers the last page told it is shown, so hints change only
            // when the page really changes and the old page is told it is hidden.
            if (fragment != m_primaryFragment) {
                if (m_primaryFragment != null) m_primaryFragment.setUserVisibleHint(false);
                fragment.setUserVisibleHint(true);
                m_primaryFragment = fragment;
            }
        }
    }

    //ViewPager切换监听方法
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
    {
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }
        public void onPageSelected(int index)
        {
            // Swipes land here, keeping the header highlight on the shown page index.
            SelectTab(index);
        }
        public void onPageScrollStateChanged(int arg0)
        {
        }
    }
}
