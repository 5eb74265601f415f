/*
 * Displays one web news item, identified by the "web_newsid" intent extra, after requesting it
 * from the server. onCreate binds the views, starts a spinner, registers this activity as a packet
 * listener and sends the fetch request. OnC2SReceivedPacket sends the FETCH_WEB_NEWS reply to
 * OnFetchWebNews, which fills the views and then asks for the item's files. The FETCH_NEWS_FILE
 * reply is rendered by NewsHistoryViewActivity.OnFetchNewsFile. Content holding images or tables
 * is shown in a WebView, where an asset script makes each image clickable through
 * JavascriptInterface.openImage, which opens the image browser.
 */
package cn.valvolia.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsNews;
import cn.valvolia.view.ProgressWheel;
import cn.valvolia.view.imagebrowser.ShowWebImageActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Discription: 新闻组历史记录具体查看界面
 */
public class NewsSysmsgViewActivity extends BaseActivity implements IPacketNotify
{
    // Data member
    private MyApplication    m_application;
    private Button           m_btnBack;

    private TextView         m_editTitle;
    private TextView         m_textNews;
    private LinearLayout     m_layoutType;
    private TextView         m_textType;
    private TextView         m_textTime;
    private TextView         m_textViewCount;
    private LinearLayout     m_layoutDepartment;
    private TextView         m_textDepartment;
    private LinearLayout     m_layoutRegion;
    private TextView         m_textRegion;
    private TextView         m_textContent;

    private WebView m_webContent;

    private TextView         m_textIndustry;
    private TextView         m_textField;
    private LinearLayout     m_layoutIndustry;
    private LinearLayout     m_layoutField;

    private LinearLayout     m_layoutFileList;
    private LinearLayout     m_layoutFileContent;

    private ProgressWheel    m_progressWheel;
    private ImageView        m_imageLogo;

    private ScrollView       m_viewScroll;

    /**
     * Stays null until OnFetchWebNews parses the reply; the file-list handler reads it afterwards.
     */
    private ImsNews          m_imsNews;

    /**
     * Discription: 当Activity第一次被建立的时候调用
     * Parameter:
     *      savedInstanceState : 与Activity第一次被建立时的状态
     * Return:无
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_history_view);
        
        m_editTitle = (TextView)findViewById(R.id.edit_text);
        m_textNews = (TextView)findViewById(R.id.text_news);
        m_layoutType = (LinearLayout)findViewById(R.id.layout_type);
        m_textType = (TextView)findViewById(R.id.text_type);
        m_textTime = (TextView)findViewById(R.id.text_time);
        m_textViewCount = (TextView)findViewById(R.id.text_viewcount);
        m_layoutDepartment = (LinearLayout)findViewById(R.id.layout_department);
        m_textDepartment = (TextView)findViewById(R.id.text_department);
        m_layoutRegion = (LinearLayout)findViewById(R.id.layout_region);
        m_textRegion = (TextView)findViewById(R.id.text_region);
        m_textContent = (TextView)findViewById(R.id.text_content);
        m_webContent = (WebView)findViewById(R.id.web_content);
        
        m_textIndustry = (TextView)findViewById(R.id.text_industry);
        m_textField = (TextView)findViewById(R.id.text_field);
        m_layoutIndustry = (LinearLayout)findViewById(R.id.layout_industry);
        m_layoutField = (LinearLayout)findViewById(R.id.layout_field);
        m_viewScroll = (ScrollView)findViewById(R.id.scroll);

        m_btnBack = (Button)findViewById(R.id.button_back);

        m_layoutFileList = (LinearLayout)findViewById(R.id.layout_file_list);
        m_layoutFileContent = (LinearLayout)findViewById(R.id.layout_file_content);

        m_progressWheel = (ProgressWheel)findViewById(R.id.progressBarTwo);
        m_imageLogo = (ImageView)findViewById(R.id.image_logo);
        // The spinner runs until OnFetchWebNews hides it together with the logo.
        m_progressWheel.resetCount();
        m_progressWheel.spin();
        
        m_editTitle.setText("通知公告");
        
        // The object is exposed to page JavaScript under the name "imagelistener", and scripts run
        // only because JavaScript is enabled on the next line.
        final JavascriptInterface mJavascriptInterface = new JavascriptInterface(this);
        m_webContent.getSettings().setJavaScriptEnabled(true);
        m_webContent.addJavascriptInterface(mJavascriptInterface, "imagelistener");
        m_webContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // onLoadResource fires once for each resource the page loads, so the click-hook
                // script is injected again each time an image or other resource arrives.
                AddImageClickListener();
            }
        });
        
        m_btnBack.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                // Uses the same slide-out animation as the back key in onKeyDown.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        m_application = (MyApplication)this.getApplication();
        // The listener is registered before the request is sent, so the reply cannot arrive
        // unheard; onDestroy removes it.
        m_application.AddPacketNotifyListener(this);
        // 请求网址新闻内容
        m_application.m_IMCImpl.FetchWebNews(getIntent().getLongExtra("web_newsid", 0));
    }

    /**
     * Discription:当Activity被销毁的时候调用
     * Parameter:
     * Return:无
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        m_application.RemovePacketNotifyListener(this);
    }

    /**
     * Discription: 按键按下时调用, 返回键关闭界面
     * Parameter:
     * @param keyCode 按键码
     * @param event 键盘事件对象
     * Return: true, 执行完成，不继续执行间关事件
     *         false，未执行完成，直接执行间关事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret;
        // Returning true consumes the back key, so only this finish-with-animation path runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Discription: 数据包监听接口
     * Parameter:InCmdPacket - 数据包对象
     * Return:无
     */
    @Override
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
    {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        // Every registered listener receives each packet, so only XNS_IM packets with the two
        // known commands are handled; others are ignored.
        if (szXNS.equals("XNS_IM"))
        {
            if (szCmd.equals("FETCH_WEB_NEWS"))
            {
                OnFetchWebNews(InCmdPacket);
            }
            else if (szCmd.equals("FETCH_NEWS_FILE"))
            {
                // A static helper shared with the history view renders the file list into
                // m_layoutFileContent, using the news item parsed earlier.
                NewsHistoryViewActivity.OnFetchNewsFile(this, InCmdPacket, m_imsNews, m_layoutFileContent);
            }
        }
    }

    /**
     * Discription:获取网址新闻内容
     * Parameter:InCmdPacket - 数据包对象
     * Return:无
     */
    private void OnFetchWebNews(CmdPacket InCmdPacket)
    {
        // The first reply swaps the spinner and logo for the scrollable content.
        m_progressWheel.setVisibility(View.GONE);
        m_progressWheel.stopSpinning();
        m_imageLogo.setVisibility(View.GONE);
        m_viewScroll.setVisibility(View.VISIBLE);
        m_imsNews = new ImsNews();
        m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, m_imsNews);
        // Empty type, department, industry and field strings hide their whole row rather than
        // showing a blank label.
        m_layoutType.setVisibility(m_imsNews.m_szType.equals("")?View.GONE:View.VISIBLE);
        m_textType.setText(m_imsNews.m_szType);
        m_textNews.setText(m_imsNews.m_szTitle);
        m_textTime.setText(String.format("发布时间: %s", CMTool
                .getNewsFormatedTime(m_imsNews.m_ulDate)));
        m_textViewCount.setText(String.format(
                "浏览次数: %d",
                m_imsNews.m_ulViewCount));
        m_layoutDepartment.setVisibility(m_imsNews.m_szDepartment.equals("")?View.GONE:View.VISIBLE);
        m_textDepartment.setText(m_imsNews.m_szDepartment);
        m_layoutRegion.setVisibility(View.VISIBLE);
        // A place of "中央" shows that word alone; otherwise province and city are joined by a
        // space, e.g. province A and city B give "A B".
        if(m_imsNews.m_szPlace.equals("中央"))
        {
            m_textRegion.setText("中央");
        }
        else
        {
            m_textRegion.setText(String.format(
                    "%s %s", m_imsNews.m_szProvince, m_imsNews.m_szCity));
        }
        
        m_textIndustry.setText(m_imsNews.m_szIndustry);
        m_layoutIndustry.setVisibility(m_imsNews.m_szIndustry.equals("")?View.GONE:View.VISIBLE);
        m_textField.setText(m_imsNews.m_szField);
        m_layoutField.setVisibility(m_imsNews.m_szField.equals("")?View.GONE:View.VISIBLE);
        
        // This is a plain substring test, so any content containing "img" or "table" anywhere,
        // even in ordinary text, goes to the WebView.
        if(m_imsNews.m_szContent.contains("img") || m_imsNews.m_szContent.contains("table"))
        {
            m_textContent.setVisibility(View.GONE);
            m_webContent.setVisibility(View.VISIBLE);
            // max-width:100% scales wide images down to the WebView width; the span adds 180% line
            // spacing and breaks long unbroken words.
            String szContentString = m_imsNews.m_szContent.trim().replace("<img", "<img style=\"max-width:100%\"");
            szContentString="<span style=\"line-height:180%;word-break:break-all;\">"+szContentString+"</span>";

            // With a null base URL the page resolves against about:blank, so only absolute image
            // URLs load.
            m_webContent.loadDataWithBaseURL(null, szContentString, "text/html", "UTF-8", null);
            m_webContent.getSettings().setDefaultFontSize(16);
        }
        else
        {
            m_textContent.setVisibility(View.VISIBLE);
            m_webContent.setVisibility(View.GONE);
            m_textContent.setText(m_imsNews.m_szContent.trim());
        }
        // The text view gets the content in both branches; the visibility set above decides
        // whether it or the WebView is shown.
        m_textContent.setText(m_imsNews.m_szContent.trim());
        // Puts the reader at the top of the freshly filled content.
        m_viewScroll.scrollTo(0, 0);

        // The file request is sent only after m_imsNews is assigned, because the FETCH_NEWS_FILE
        // handler needs it.
        m_application.m_IMCImpl.FetchNewsFile(m_imsNews.m_ulNewsID);
    }
    
    /**
     * Bridge object that page JavaScript calls when an image in the WebView is tapped.
     */
    public class JavascriptInterface {

        private Context context;

        public JavascriptInterface(Context context) {
            this.context = context;
        }

        // js调用webview里的方法，image_urls为所有图片地址，position为所点击图片的位置
        @android.webkit.JavascriptInterface
        public void openImage(String image_urls, int position) {
        	Intent intent = new Intent();
        	intent.putExtra("image_urls", image_urls);
        	intent.putExtra("position", position);
        	intent.setClass(context, ShowWebImageActivity.class);
            // The inner class's outer instance starts the activity, so the stored context is used
            // only to build the Intent.
            NewsSysmsgViewActivity.this.startActivity(intent);
            NewsSysmsgViewActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Discription:为所有webview中显示的图片加上点击事件
     */
    private void AddImageClickListener() {
        // The asset's text is passed to loadUrl as a URL; an empty result from a missing asset or
        // a failed read skips the call.
        String imageloadJS = GetFromAssets("imageload.js");
        if(!TextUtils.isEmpty(imageloadJS)){
        	m_webContent.loadUrl(imageloadJS);
        }
    }

    /**
     * Discription:读取asset文件内容
     * Parameter:
     * @param fileName:文件名称
     * Return:读取到的文件内容, 读取失败则返回""
     */
    private String GetFromAssets(String fileName) {
        try {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            String Result = "";
            // Lines are joined with no separator, so the asset's line breaks are dropped and the
            // script must still work as one line.
            while ((line = bufReader.readLine()) != null) {
                Result += line;
            }
            return Result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
