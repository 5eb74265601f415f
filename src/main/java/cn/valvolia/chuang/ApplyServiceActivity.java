/*
 * Shows a pull-to-refresh, pageable list of service appointments for the logged-in user, filtered
 * by the "type" intent extra. onCreate builds the adapter over m_data and starts GetChuangTask for
 * the first page. onLoadMore fetches later pages, while onReflash or a reply screen returning
 * result 100 reloads from the start. m_data, m_nStartRow and m_nRowCount are shared by the task
 * and the fetch helpers, so each reload clears the list and resets the offset before it fetches.
 */
package cn.valvolia.chuang;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsCompanyInfo;
import cn.valvolia.view.ReFlashListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApplyServiceActivity extends BaseActivity implements ReFlashListView.IReflashListener {

    private TextView m_textTitle;
    private TextView m_textEmpty;
    private Button m_btnBack;
    private ReFlashListView m_listChuang;
    private LinearLayout m_layoutEmpty;

    /**
     * Type filter from the intent; may be null until GetChuangTask defaults it to "QY", while the
     * adapter keeps the value it was built with.
     */
    private String m_strType;
    private String m_strMobile;
    /**
     * Row offset of the next page to request; advanced by m_nRowCount after each non-null fetch.
     */
    private int m_nStartRow = 0;
    private GetChuangTask m_task;
    private int m_nRowCount = 8;
    private String m_szTime;
    /**
     * Backing list shared with the adapter; fetches may replace this reference, so each change is
     * followed by m_adapter.SetList.
     */
    private List<ImsCompanyInfo> m_data;
    private ApplyServiceAdapter m_adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chuang_list);
        
        m_textTitle = (TextView) findViewById(R.id.edit_text);
        m_btnBack = (Button) findViewById(R.id.button_back);
        m_listChuang = (ReFlashListView) findViewById(R.id.list_chuang);
        m_textEmpty = (TextView) findViewById(R.id.text_empty);
        m_layoutEmpty = (LinearLayout) findViewById(R.id.layout_empty);
        
        m_strType = getIntent().getStringExtra("type");
        
        // A type other than the two checked here leaves the layout's own title text.
        if (m_strType != null) {
            if (m_strType.equals("FWJG")) {
                m_textTitle.setText("收到预约");
            } else if (m_strType.equals("QY")) {
                m_textTitle.setText("我的预约");
            }
        } else {
            m_textTitle.setText("预约信息");
        }

        SimpleDateFormat df = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        m_szTime = df.format(curDate);
        m_listChuang.ReflashTime(m_szTime);
        m_listChuang.SetInterface(this);
        
        MyApplication application = (MyApplication) getApplication();
        // The login name is the user key passed to every fetch.
        m_strMobile = application.m_IMCImpl.GetCTPUserInfo().m_strLoginName;

        if (m_data == null) {
            m_data = new ArrayList<ImsCompanyInfo>();
        }

        m_adapter = new ApplyServiceAdapter(ApplyServiceActivity.this, m_data, m_strType);
        m_listChuang.setAdapter(m_adapter);
        m_listChuang.setEmptyView(m_layoutEmpty);
        m_textEmpty.setText("没有预约信息");

        m_listChuang.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions run one ahead of m_data indices: position 1 reads m_data[0].
                ImsCompanyInfo info = m_data.get(position - 1);
                if (m_strType != null) {
                    if (m_strType.equals("FWJG")) {
                        // A row counts as replied when either reply field holds something other
                        // than null or the literal text "null".
                        if ((info.m_szBackDescription != null && !info.m_szBackDescription.equals("null"))
                                || (info.m_szBackUser != null && !info.m_szBackUser.equals("null"))) {
                            Toast.makeText(ApplyServiceActivity.this, "您已回复", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else if (m_strType.equals("QY")) {
                        // "QY" rows do nothing on click.
                        return;
                    }
                }
                // Reached for unreplied "FWJG" rows, or while m_strType is still null.
                Intent intent = new Intent(ApplyServiceActivity.this, CompanyReplyActivity.class);
                intent.putExtra("companyid", info.m_szASEID);
                intent.putExtra("type", "order");
                // Request code 20; onActivityResult ignores the request code and reacts only to
                // result code 100.
                startActivityForResult(intent, 20);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        m_btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        
        (m_task = new GetChuangTask()).execute(m_strMobile);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            break;
        }
        // The back key still reaches super after finish(); other keys go straight to super.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReflash() {
        // The Handler is bound to the UI thread, so after 500 ms the whole refresh, fetch call
        // included, runs there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                RefreshApplyList();

                SimpleDateFormat df = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                m_szTime = df.format(curDate);
                // The header is completed and stamped with the new time only after the fetch has
                // returned.
                m_listChuang.ReflashComplete();
                m_listChuang.ReflashTime(m_szTime);
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                FetchApplyList();

                // FetchApplyList may have replaced m_data, so the adapter is pointed at the
                // current list before it is notified.
                m_adapter.SetList(m_data);
                m_adapter.notifyDataSetChanged();
                m_listChuang.LoadMoreComplete();
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 100 reloads from row 0; the list is cleared first because onPostExecute replaces
        // it with the new page.
        if (resultCode == 100) {
            m_data.clear();
            m_nStartRow = 0;
            (m_task = new GetChuangTask()).execute(m_strMobile);
        }
    }
    
    private void RefreshApplyList() {
        // Clearing also makes FetchApplyList take the fetched list as m_data instead of appending
        // to it.
        m_data.clear();
        m_nStartRow = 0;
        FetchApplyList();
        
        m_adapter.SetList(m_data);
        m_adapter.notifyDataSetChanged();
    }

    private void FetchApplyList() {
        // While the first page loads in m_task, nothing is fetched: that task sets the list and
        // the offset.
        if (m_task != null && m_task.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        MyApplication application = (MyApplication) getApplication();
        m_strMobile = application.m_IMCImpl.GetCTPUserInfo().m_strLoginName;
        
        // With an offset of 8 and 8 rows per page, this asks for rows 8 to 15.
        List<ImsCompanyInfo> applyInfos = ChuangMgr.GetQYApplyServiceEByUserId(m_strMobile, m_strType, m_nStartRow, m_nRowCount);
        if (applyInfos != null) {
            if (m_data != null && m_data.size() > 0) {
                m_data.addAll(applyInfos);
            } else {
                m_data = applyInfos;
            }

            // The offset grows by the full page size even if fewer rows came back; a null result
            // leaves it unchanged, so the same page is asked for again.
            m_nStartRow += m_nRowCount;
        }
    }
    
    private class GetChuangTask extends AsyncTask<String, Void, List<ImsCompanyInfo>> {

        @Override
        protected List<ImsCompanyInfo> doInBackground(String... params) {
            // Defaults the type used by this fetch and by the later ones and click checks.
            if (m_strType == null) {
                m_strType = "QY";
            }
            List<ImsCompanyInfo> applyInfos = ChuangMgr.GetQYApplyServiceEByUserId(params[0], m_strType, m_nStartRow, m_nRowCount);
            
            return applyInfos;
        }

        @Override
        protected void onPostExecute(List<ImsCompanyInfo> result) {
            super.onPostExecute(result);
            // A null result keeps the current list and offset; otherwise the first page replaces
            // m_data outright.
            if (result != null) {
                m_nStartRow += m_nRowCount;
                m_data = result;
                m_adapter.SetList(result);
                m_adapter.notifyDataSetChanged();
            }
        }
    }
}
