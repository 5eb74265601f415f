/*
 * Shows one news item opened from the history or favorites list, with its attachments listed below
 * it. onCreate finds the views and sets up the WebView and its script bridge. It then registers
 * this activity for packets and asks the application's m_IMCImpl for the news whose id came in the
 * intent. Replies come back through OnC2SReceivedPacket. A FETCH_NEWS reply fills the fields,
 * shows the body as plain text or HTML, and requests the attachments. Each FETCH_NEWS_FILE reply
 * then adds one row, checked against the m_imsNews that the first reply stored.
 */
package cn.valvolia.personal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import cn.valvolia.data.ImsNewsFile;
import cn.valvolia.view.ProgressWheel;
import cn.valvolia.view.imagebrowser.ShowWebImageActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Implements IPacketNotify so the application can hand it packets through OnC2SReceivedPacket
 * while it is registered, which is from the end of onCreate until onDestroy.
 */
public class NewsHistoryViewActivity extends BaseActivity implements IPacketNotify
{
	/***********************************************************************
	 * Name         : m_application
	 * Description	: application
	 **********************************************************************/
	private MyApplication m_application;
	
	/***********************************************************************
	 * Name 		: m_viewScroll
	 * Description	: 滚动视图
	 **********************************************************************/
	private ScrollView m_viewScroll;
	
	/***********************************************************************
	 * Name 		: m_imageLogo
	 * Description	: 空图片
	 **********************************************************************/
	private ImageView m_imageLogo;
	
	/***********************************************************************
	 * Name 	 : m_progressWheel
	 * Description :进度条
	 **********************************************************************/
	private ProgressWheel m_progressWheel;
	
	/***********************************************************************
	 * Name 	 : m_textBarTitle
	 * Description :上方栏
	 **********************************************************************/
	private TextView m_textBarTitle;
	
	/***********************************************************************
	 * Name 	 : m_btnBack
	 * Description :返回按钮
	 **********************************************************************/
	private Button m_btnBack;
	
	/***********************************************************************
	 * Name 	 : m_textNews
	 * Description :新闻标题
	 **********************************************************************/
	private TextView m_textNews;
	
	/***********************************************************************
	 * Name		 : m_textTime
	 * Description	: 新闻时间
	 **********************************************************************/
	private TextView m_textTime;

	/***********************************************************************
	 * Name		 : m_textViewCount
	 * Description	: 新闻被浏览次数
	 **********************************************************************/
	private TextView m_textViewCount;
	
	/***********************************************************************
	 * Name		 : m_layoutType
	 * Description	: 新闻类型的layout
	 **********************************************************************/
	private LinearLayout m_layoutType;
	
	/***********************************************************************
	 * Name		 : m_textType
	 * Description	: 新闻类型
	 **********************************************************************/
	private TextView m_textType;
	
	/***********************************************************************
	 * Name	 	: m_layoutDepartment
	 * Description	: 新闻部门layout
	 **********************************************************************/
	private LinearLayout m_layoutDepartment;
	
	/***********************************************************************
	 * Name 	 	: m_textDepartment
	 * Description	: 新闻部门
	 **********************************************************************/
	private TextView m_textDepartment;
	
	/***********************************************************************
	 * Name	 	: m_layoutRegion
	 * Description	: 所属主要行政区layout
	 **********************************************************************/
	private LinearLayout m_layoutRegion;
	
	/***********************************************************************
	 * Name 	 	: m_textRegion
	 * Description	: 所属主要行政区
	 **********************************************************************/
	private TextView m_textRegion;
	
	/***********************************************************************
	 * Name		 : m_textIndustry
	 * Description	: 所属行业
	 **********************************************************************/
	private TextView m_textIndustry;
	
	/***********************************************************************
	 * Name	 	: m_layoutIndustry
	 * Description	: 所属行业layout
	 **********************************************************************/
	private LinearLayout m_layoutIndustry;
	
	/***********************************************************************
	 * Name	 	: m_textField
	 * Description	: 所属行业领域
	 **********************************************************************/
	private TextView m_textField;
	
	/***********************************************************************
	 * Name 	 	: m_layoutField
	 * Description	: 所属行业领域layout
	 **********************************************************************/
	private LinearLayout m_layoutField;
	
	/***********************************************************************
	 * Name 	 	: m_layoutFileList
	 * Description	: 档案列表
	 **********************************************************************/
	private LinearLayout m_layoutFileList;
	
	/***********************************************************************
	 * Name 	 	: m_layoutFileContent
	 * Description	: 档案内容
	 **********************************************************************/
	private LinearLayout m_layoutFileContent;
	
	/***********************************************************************
	 * Name	 : m_imsNews
	 * decription: 新闻类的对象
	 **********************************************************************/
	private ImsNews m_imsNews;
	
	/***********************************************************************
	 * Name		 : m_textContent
	 * Description	: 新闻内容
	 **********************************************************************/
	private TextView m_textContent;
	
	/***********************************************************************
	 * Name 	 	: m_webContent
	 * Description	: 新闻内容的webview
	 **********************************************************************/
	private WebView  m_webContent;
	
	
	/**
	 * setContentView must run before the findViewById calls, or they find nothing. The listener is
	 * registered before FetchNews is called, so a reply to that request has a receiver.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_history_view);
        
        // 获取各控件的引用
        m_textBarTitle 	  = (TextView)findViewById(R.id.edit_text);
        m_textNews		  = (TextView)findViewById(R.id.text_news);
        m_textTime		  = (TextView)findViewById(R.id.text_time);
        m_textViewCount   = (TextView)findViewById(R.id.text_viewcount);
        m_layoutType      = (LinearLayout)findViewById(R.id.layout_type);
        m_textType		  = (TextView)findViewById(R.id.text_type);
        m_layoutDepartment= (LinearLayout)findViewById(R.id.layout_department);
        m_textDepartment  = (TextView)findViewById(R.id.text_department);
        m_layoutRegion	  = (LinearLayout)findViewById(R.id.layout_region);
        m_textRegion 	  = (TextView)findViewById(R.id.text_region);
        m_textContent 	  = (TextView)findViewById(R.id.text_content);
        m_webContent	  = (WebView)findViewById(R.id.web_content);
        m_textIndustry    = (TextView)findViewById(R.id.text_industry);
        m_textField  	  = (TextView)findViewById(R.id.text_field);
        m_layoutIndustry  = (LinearLayout)findViewById(R.id.layout_industry);
        m_layoutField 	  = (LinearLayout)findViewById(R.id.layout_field);
        m_viewScroll      = (ScrollView)findViewById(R.id.scroll);
        m_layoutFileList  = (LinearLayout)findViewById(R.id.layout_file_list);
        m_layoutFileContent = (LinearLayout)findViewById(R.id.layout_file_content);
        m_btnBack		= (Button)findViewById(R.id.button_back);
        
        
		// 使Javascript生效
		m_webContent.getSettings().setJavaScriptEnabled(true);
		// Script in the loaded page can call openImage on the inner JavascriptInterface through
		// the global object named imagelistener.
		m_webContent.addJavascriptInterface(new JavascriptInterface(NewsHistoryViewActivity.this), "imagelistener"); 
		// onLoadResource fires once per resource the page loads, images included. So
		// addImageClickListener re-reads and re-runs the asset script several times for one page,
		// not once.
		m_webContent .setWebViewClient(new WebViewClient(){
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				addImageClickListener();// 加载资源时设置图片点击的监听方法
			}
		});
		
        // 进度条
        m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
        m_imageLogo 	  = (ImageView) findViewById(R.id.image_logo);
        
        // The wheel keeps spinning until OnFetchNews hides it, so it stays up for as long as no
        // FETCH_NEWS reply has arrived.
        m_progressWheel.resetCount();
		m_progressWheel.spin();

		// 根据来源设置标题
        if( getIntent().getStringExtra("typemark").equals("history"))
        {
        	m_textBarTitle.setText("历史记录");
        }
        // The two checks are independent. A typemark that matches neither word leaves the title
        // text that the layout set.
        if( getIntent().getStringExtra("typemark").equals("favorite"))
        {
        	m_textBarTitle.setText("收藏");
        }
        
        // 返回按钮
        m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 单击返回时的动作
				finish();
				// Uses the same slide-out transition as the back key in onKeyDown, so both ways of
				// leaving look alike.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
        
        // The application object holds the listener registry and m_IMCImpl. If the intent has no
        // newsid extra, the fetch below asks for id 0.
        m_application = (MyApplication) getApplication();

        // 注册
        m_application.AddPacketNotifyListener(this);
        
		// 获取新闻内容
        m_application.m_IMCImpl.FetchNews(getIntent().getLongExtra("newsid", 0));
    }
	
	/**
	 * Removing the listener here pairs with its registration in onCreate, so a destroyed activity
	 * stops getting packets and stops touching its views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 解除注册
        m_application.RemovePacketNotifyListener(this);
	}
	
	/**
	 * The back key does the same as the back button. Returning true keeps the default back
	 * handling from running a second finish without the custom transition. Every other key goes to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet;

		// 设置返回键退出
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bRet = true;
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
	
	/**
	 * Only the XNS_IM namespace is handled, and in it only FETCH_NEWS and FETCH_NEWS_FILE. Any
	 * other packet reaching this listener is ignored.
	 */
	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM"))
		{
			if(szCmd.equals("FETCH_NEWS"))
			{
				OnFetchNews(InCmdPacket);
			}
			else if(szCmd.equals("FETCH_NEWS_FILE"))
			{
				// m_imsNews is still null until the first FETCH_NEWS reply is handled. So an
				// attachment packet that arrives earlier is dropped by the null check in
				// OnFetchNewsFile.
				OnFetchNewsFile(this, InCmdPacket, m_imsNews, m_layoutFileContent);
			}
		}
	}
	
	/***********************************************************************
	 * Name 	 : OnFetchNews
	 * Description:加载新闻的内容
	 **********************************************************************/
	private void OnFetchNews(CmdPacket InCmdPacket)
	{
		// Content has arrived, so the loading state (wheel and logo) gives way to the scrollable
		// news view.
		m_progressWheel.setVisibility(View.GONE);
 		m_progressWheel.stopSpinning();
 		m_imageLogo.setVisibility(View.GONE);
 		m_viewScroll.setVisibility(View.VISIBLE);
		// 新闻内容
        m_imsNews = new ImsNews();
        // A fresh ImsNews replaces any earlier one, so later attachment packets are matched
        // against this item's id.
        m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, m_imsNews);

       
        // 显示新闻内容
 		m_layoutType.setVisibility((m_imsNews.m_szType.equals("") ? View.GONE : View.VISIBLE));
 		// The type, department, industry and field rows are each hidden when their string is
 		// empty. Their text is set either way.
 		m_textType.setText(m_imsNews.m_szType);
 		m_textNews.setText(m_imsNews.m_szTitle);
 		// String.format with %d only accepts an integral value, so m_ulViewCount must stay an
 		// integer type, or the format call throws.
 		m_textTime.setText(String.format("发布时间: %s", CMTool.getNewsFormatedTime(m_imsNews.m_ulDate)));
 		m_textViewCount.setText(String.format("浏览次数: %d", m_imsNews.m_ulViewCount));
 		m_layoutDepartment.setVisibility((m_imsNews.m_szDepartment.equals("") ? View.GONE : View.VISIBLE));
 		m_textDepartment.setText(m_imsNews.m_szDepartment);
 		// The region row is always shown. When the place is "中央" it shows that word alone;
 		// otherwise it shows province and city joined by one space, so province "P" and city "C"
 		// give "P C".
 		m_layoutRegion.setVisibility(View.VISIBLE);
 	 	if(m_imsNews.m_szPlace.equals("中央"))
 	 		m_textRegion.setText("中央");
 	 	else
 	 		m_textRegion.setText(String.format("%s %s", m_imsNews.m_szProvince,m_imsNews.m_szCity));
		m_textIndustry.setText(m_imsNews.m_szIndustry);
 	 	m_layoutIndustry.setVisibility((m_imsNews.m_szIndustry.equals("") ? View.GONE : View.VISIBLE));
 	 	m_textField.setText(m_imsNews.m_szField);
 	 	m_layoutField.setVisibility((m_imsNews.m_szField.equals("") ? View.GONE : View.VISIBLE));
 	 	// 判断新闻内容是否包含table和img
        if( m_imsNews.m_szContent.contains("img") || m_imsNews.m_szContent.contains("table") )
        {
        	// The test is a plain substring match on the raw content, not a tag check. Content
        	// such as "timetable" contains "table", so it also goes to the WebView.
        	m_textContent.setVisibility(View.GONE);
        	m_webContent.setVisibility(View.VISIBLE);
        	String szContentString=m_imsNews.m_szContent.trim();
        	// Each "<img" gets an inline max-width of 100%, so wide images shrink to the WebView's
        	// width instead of scrolling sideways.
        	szContentString = szContentString.replace("<img", "<img style=\"max-width:100%\"");
        	// The span sets line spacing to 180% and lets long words break anywhere, so long
        	// unbroken text wraps inside the view.
        	szContentString= "<span style=\"line-height:180%;word-break:break-all;\">"+szContentString+"</span>";
        	// The body is loaded from the string as UTF-8 HTML. With a null base URL, any relative
        	// links or image paths in the content have no site to resolve against.
        	m_webContent.loadDataWithBaseURL(null, szContentString, "text/html", "UTF-8", null);
         	// The default font size is set after the load call. It changes the WebView's settings,
         	// not the HTML string.
         	m_webContent.getSettings().setDefaultFontSize((int)16.0f);
        }
        else
        {
        	// The plain branch trims the content and shows it in the TextView. The WebView is
        	// hidden, so its old content does not show.
        	m_textContent.setVisibility(View.VISIBLE);
        	m_webContent.setVisibility(View.GONE);
        	m_textContent.setText(m_imsNews.m_szContent.trim());
        }
        // Attachments are requested only after m_imsNews is set, so OnFetchNewsFile has an id to
        // compare each attachment with.
        m_application.m_IMCImpl.FetchNewsFile(m_imsNews.m_ulNewsID);
        // Resets to the top after the content has changed, so a reused view does not open partway
        // down.
        m_viewScroll.scrollTo(0, 0);
	}
	
	/***********************************************************************
	 * Name 	 : OnFetchNewsFile
	 * Description:新闻附件 (这里和通知公告界面): 一个附件一行, 点击打开其网址; 别的新闻的附件不显示
	 **********************************************************************/
	static void OnFetchNewsFile(final Activity activity, CmdPacket InCmdPacket, ImsNews imsNews, LinearLayout layoutFileContent)
	{
		// Each call decodes one packet into a new ImsNewsFile and appends at most one row. Nothing
		// here clears layoutFileContent, so repeated or duplicate packets add more rows. Because
		// it is static and takes the activity, news and layout as parameters, it depends on no
		// instance state.
		final ImsNewsFile imsNewsFile = new ImsNewsFile();
		((MyApplication) activity.getApplication()).m_IMCImpl.PopCmdPacketToImsNewsFile(InCmdPacket, imsNewsFile);
		// Drops the attachment when no news is loaded or the ids differ. For example, with news 42
		// shown, a file for news 43 returns here without adding a row.
		if (imsNews == null || imsNewsFile.m_ulNewsID != imsNews.m_ulNewsID)
		{
			return;
		}
		TextView textFile = new TextView(activity);
		textFile.setText(imsNewsFile.m_strFileName);
		textFile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_VIEW with the parsed URL leaves the system to choose which app opens the
				// attachment.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imsNewsFile.m_strFileUrl)));
			}
		});
		layoutFileContent.addView(textFile);
	}
	
	/**
	 * The whole asset text is passed to loadUrl and runs as a URL against the current page. An
	 * empty result, which is also what getFromAssets returns on failure, skips the call. The asset
	 * is read again on every call.
	 */
	private void addImageClickListener() {
		String  imageloadJS  = getFromAssets("imageload.js");
		if (!TextUtils.isEmpty(imageloadJS)) {
			m_webContent.loadUrl(imageloadJS);
		}
    }
	
	/**
	 * An inner, non-static class, so openImage can call the activity's startActivity and
	 * overridePendingTransition. The context field is used only to build the Intent.
	 */
	public class JavascriptInterface {  
      
        private Context context;  
      
        public JavascriptInterface(Context context) {  
            this.context = context;  
        }  
        
        /**
         * Since API 17, only methods with this annotation can be called from page script through
         * the injected object.
         */
        @android.webkit.JavascriptInterface
        public void openImage(String object,int posion) {
        	// Passes on the image_urls string exactly as script sent it, together with the index
        	// of the image that was tapped, to ShowWebImageActivity.
        	Intent intent = new Intent();
            intent.putExtra("image_urls",object);
            intent.putExtra("position",posion);// 点击的是第几个图片的position
            intent.setClass(context, ShowWebImageActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }  
    }
	
	/*
	 * 读取assets文件的内容
	 */
	private String getFromAssets(String fileName){  
	    // Lines are joined with no separators, so an asset holding "a" and "b" on two lines gives
	    // "ab". Any exception is printed and turns into an empty string, which
	    // addImageClickListener treats as nothing to run.
	    try {  
	        InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open(fileName) );  
	        BufferedReader bufReader = new BufferedReader(inputReader);  
	        String line="";
	        String Result="";
	        while((line = bufReader.readLine()) != null)  
	            Result += line;
	        return Result;
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	    return "";  
	}  
}
