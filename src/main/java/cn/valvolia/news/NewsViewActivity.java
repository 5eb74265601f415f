/*
 * Shows one news item fetched by id and lets the user share it, copy its link or report a problem
 * with it. onCreate reads the id from the launching intent, registers with the application's
 * packet notifier and queues a Volley request tagged "newsview". The JSON array that comes back is
 * split into command packets and dispatched: the main packet fills the shared m_imsNews and the
 * header, tag rows and body, while each related-news packet adds a clickable row. Page images call
 * back through a script bridge to open the image browser, and the overflow menu builds a fresh
 * popup whose actions read m_imsNews.
 */
package cn.valvolia.news;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsNews;
import cn.valvolia.view.ProgressWheel;
import cn.valvolia.view.imagebrowser.ShowWebImageActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class NewsViewActivity extends BaseActivity implements IHttpRequest {

	/**
	 * Shared application queue; requests added here carry tags so the back and related-news
	 * handlers can cancel them by name.
	 */
	private RequestQueue m_queue;
	private ScrollView m_scrollView;
	private LinearLayout m_btnBack;
	private LinearLayout m_btnOther;
	private RelativeLayout m_layoutFoot;
	private TextView m_textCommentCount;
	
	private TextView m_textNews;
	private TextView m_textTime;
	private TextView m_textViewCount;
	private TextView m_textDepartment;
	private TextView m_textRegion;
	private TextView m_textContent;
	private TextView m_textIndustry;
	private TextView m_textField;
	private ImageView m_imageLogo;
	
	private LinearLayout m_layoutDepartment;
	private LinearLayout m_layoutRegion;
	private LinearLayout m_layoutIndustry;
	private LinearLayout m_layoutField;
	
	private LinearLayout m_layoutRelatedNews;
	private LinearLayout m_layoutRelatedContent;
	
	private ProgressWheel m_progressWheel;
	
	private WebView m_webContent;

	/**
	 * Set in onCreate before FetchNews runs, and used by every handler that follows.
	 */
	private MyApplication m_application;
	/**
	 * Rebuilt on each InitMenuPopWindow call; each menu action dismisses whichever instance is
	 * current.
	 */
	private PopupWindow m_popupMore;
	/**
	 * Holds only the id until the FETCH_NEWS packet fills the rest; the share, link and feedback
	 * actions read it afterwards.
	 */
	private ImsNews m_imsNews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_news_view);
		
		m_scrollView = (ScrollView) findViewById(R.id.scroll_view);
		m_btnBack = (LinearLayout) findViewById(R.id.layout_back);
		m_btnOther = (LinearLayout) findViewById(R.id.layout_other);
		m_layoutFoot = (RelativeLayout) findViewById(R.id.layout_foot);
		m_textCommentCount = (TextView) findViewById(R.id.text_comment_count);
		m_textNews = (TextView) findViewById(R.id.text_news);
		m_textTime = (TextView) findViewById(R.id.text_time);
		m_textViewCount = (TextView) findViewById(R.id.text_viewcount);
		m_layoutDepartment = (LinearLayout) findViewById(R.id.layout_department);
		m_textDepartment = (TextView) findViewById(R.id.text_department);
		m_layoutRegion = (LinearLayout) findViewById(R.id.layout_region);
		m_textRegion = (TextView) findViewById(R.id.text_region);
		m_webContent = (WebView) findViewById(R.id.web_content);
		m_textContent = (TextView) findViewById(R.id.text_content);
		m_textIndustry = (TextView) findViewById(R.id.text_industry);
		m_textField = (TextView) findViewById(R.id.text_field);
		m_layoutIndustry = (LinearLayout) findViewById(R.id.layout_industry);
		m_layoutField = (LinearLayout) findViewById(R.id.layout_field);
		m_layoutRelatedNews = (LinearLayout) findViewById(R.id.layout_related_news);
		m_layoutRelatedContent = (LinearLayout) findViewById(R.id.layout_related_content);
		
		// Scripts must be enabled, or the injected image script and the "imagelistener" bridge
		// would not run in the page.
		m_webContent.getSettings().setJavaScriptEnabled(true);
		m_webContent.addJavascriptInterface(new JavascriptInterface(this), "imagelistener");
		// onLoadResource fires once per resource the page loads, so the image script is injected
		// again each time, and images that arrive later get click handlers too.
		m_webContent.setWebViewClient(new WebViewClient(){
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				
				addImageClickListener();
			}
		});
		
		m_progressWheel = (ProgressWheel) findViewById(R.id.progressBarTwo);
		m_imageLogo = (ImageView)findViewById(R.id.image_logo);
		
		// The spinner runs until OnFetchNews hides it; the scroll view and footer stay hidden
		// until then.
		m_progressWheel.resetCount();
		m_progressWheel.spin();
		
		m_btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels this screen's tagged requests and unregisters from the notifier joined
				// in onCreate before finishing.
				m_queue.cancelAll("newsview");
				m_queue.cancelAll("agreenewscomment");
				m_queue.cancelAll("disagreenewscomment");
				
				m_application.m_responseSuccess.RemovePacketNotifyListener(NewsViewActivity.this);
				NewsViewActivity.this.finish();
				NewsViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		
		m_btnOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InitMenuPopWindow();
			}
		});
		
		// The click listeners above read m_application and m_queue only when clicked, so assigning
		// them after the listeners are set is enough.
		m_application = (MyApplication) getApplication();
		m_queue = m_application.getmRequestQueue();
		
		m_application.m_responseSuccess.AddPacketNotifyListener(this);

		// The id must be stored before FetchNews, which reads it; a missing "newsid" extra gives
		// 0.
		m_imsNews = new ImsNews();
		m_imsNews.m_ulNewsID = getIntent().getLongExtra("newsid", 0);
		
		FetchNews();
	}
	
	@Override
	protected void onPause() {
		m_queue.cancelAll("newscomment");
		
		super.onPause();
	}
	
	@SuppressLint("JavascriptInterface") 
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean bResult = false;
		
        // The hardware back key unregisters and finishes with the same slide animation as the
        // on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            m_application.m_responseSuccess.RemovePacketNotifyListener(NewsViewActivity.this);
            finish();
            
            NewsViewActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            
            bResult = true;  
        }  
        else
        {
        	bResult = super.onKeyDown(keyCode, event);  
        }

        return bResult;
    }
	
	private void FetchNews()
	{
		// The request is built by the application's handler; the tag lets the back and
		// related-news handlers cancel it.
		JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetNews(m_imsNews.m_ulNewsID);
		jsonArrayRequest.setTag("newsview");
		m_queue.add(jsonArrayRequest);
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray response) {
		// Each array element is one packet in string form; a failure on one element is printed and
		// skipped, so the rest are still dispatched.
		for (int nIndex = 0; nIndex < response.length(); nIndex ++)
		{
			try {
				String singlePacket = response.getString(nIndex);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(singlePacket);
				this.OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Routes by namespace then command; packets outside "XNS_IM", or with other commands, are
	 * ignored.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		
		if (szXNS.equals("XNS_IM"))
		{
			if (szCmd.equals("FETCH_NEWS"))
			{
				OnFetchNews(InCmdPacket);
			}
			else if (szCmd.equals("FETCH_RELATED_NEWS"))
			{
				OnFetchRelatedNews(InCmdPacket);
			}
		}
	}
	
	/**
	 * Reveals the content area and fills m_imsNews in place, so the share and feedback actions
	 * later see the fetched fields.
	 */
	private void OnFetchNews(CmdPacket InCmdPacket)
	{
		m_progressWheel.setVisibility(View.GONE);
		m_progressWheel.stopSpinning();
		m_scrollView.setVisibility(View.VISIBLE);
		m_layoutFoot.setVisibility(View.VISIBLE);
		m_imageLogo.setVisibility(View.GONE);
		
		CmdPacket cmdPacket = InCmdPacket;
		
		m_application.m_IMCImpl.PopCmdPacketToImsNews(cmdPacket, m_imsNews);
		
		// UI and database updates are skipped if the activity is already finishing, but m_imsNews
		// is still filled above.
		if (!this.isFinishing())
		{
			m_textNews.setText(m_imsNews.m_szTitle);
			m_textTime.setText(String.format("发布时间: %s", CMTool.getNewsFormatedTime(m_imsNews.m_ulDate)));
			m_textViewCount.setText(String.format("浏览次数: %d", m_imsNews.m_ulViewCount));
			
			// An empty department hides its whole row rather than showing a blank label; industry
			// and field below follow the same rule.
			boolean bDepartmentVisibility = m_imsNews.m_szDepartment.equals("") ? false : true;
			m_layoutDepartment.setVisibility(bDepartmentVisibility ? View.VISIBLE : View.GONE);
			m_textDepartment.setText(m_imsNews.m_szDepartment);
			
			m_layoutRegion.setVisibility(View.VISIBLE);
		
			// The place value checked here is shown alone; any other value shows province, city
			// and district joined by spaces, e.g. three parts "A", "B", "C" give "A B C".
			if (m_imsNews.m_szPlace.equals("中央"))
			{
				m_textRegion.setText("中央");
			}
			else
			{
				m_textRegion.setText(String.format("%s %s %s", m_imsNews.m_szProvince, m_imsNews.m_szCity, m_imsNews.m_szDistrict));
			}
			
			m_textIndustry.setText(m_imsNews.m_szIndustry);
			boolean bIndustryVisibility = m_imsNews.m_szIndustry.equals("") ? false : true;
			m_layoutIndustry.setVisibility(bIndustryVisibility ? View.VISIBLE : View.GONE);
		
			m_textField.setText(m_imsNews.m_szField);
			boolean bFieldVisibility = m_imsNews.m_szField.equals("") ? false : true;
			m_layoutField.setVisibility(bFieldVisibility ? View.VISIBLE : View.GONE);
			
			// This is a plain substring test, so any body containing "img" or "table", even in its
			// text, goes to the WebView; every other body is shown as plain text in the TextView.
			if (m_imsNews.m_szContent.contains("img") || m_imsNews.m_szContent.contains("table"))
			{
				m_textContent.setVisibility(View.GONE);
				m_webContent.setVisibility(View.VISIBLE);
				
				String szContentString = m_imsNews.m_szContent.trim();
				// Each image tag gets a max-width of 100% so wide pictures scale to the view width
				// instead of forcing sideways scrolling.
				szContentString = szContentString.replace("<img", "<img style=\"max-width:100%\"");
				szContentString = "<span style=\"line-height:180%;word-break:break-all;\">" + szContentString + "</span>";
				// A null base URL means relative links in the HTML have no base to resolve
				// against.
				m_webContent.loadDataWithBaseURL(null, szContentString, "text/html", "UTF-8", null);
				m_webContent.getSettings().setDefaultFontSize(16);
			}
			else
			{
				m_textContent.setVisibility(View.VISIBLE);
				m_webContent.setVisibility(View.GONE);
				
				m_textContent.setText(m_imsNews.m_szContent.trim());
			}
			
			// Stores the fetched item locally under the current user's id.
			DBMgr.InsertImsNews(((MyApplication)this.getApplication()).GetLocalUserID(), m_imsNews);
			
			m_textCommentCount.setVisibility(View.VISIBLE);
			m_textCommentCount.setText(String.valueOf(m_imsNews.m_ulCommentCount));
			
			// Resets the scroll position so the reader starts at the title once the new content is
			// laid out.
			m_scrollView.scrollTo(0, 0);
		}
	}
	
	/**
	 * Runs the bundled script in the page; if the asset cannot be read, getFromAssets returns an
	 * empty string and nothing is loaded.
	 */
	private void addImageClickListener(){   
		String imageloadJS = getFromAssets("imageload.js");
		
		if (!TextUtils.isEmpty(imageloadJS))
		{
			m_webContent.loadUrl(imageloadJS);
		}
	}
	
	/**
	 * Reads an asset line by line and concatenates the lines with their line breaks dropped; any
	 * exception is printed and yields an empty string.
	 */
	private String getFromAssets(String fileName)
	{
		try {
			InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);

		    String line = "";
		    String szResult = "";
		    
			while((line = bufReader.readLine()) != null)
		        szResult += line;
			
			return szResult;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Object exposed to page scripts as "imagelistener"; its name hides
	 * android.webkit.JavascriptInterface, so the annotation below is written in full.
	 */
	public class JavascriptInterface {
		private Context context;
		
		public JavascriptInterface(Context context) {
			this.context = context;
		}

		/**
		 * 点击大图监听
		 * @param object
		 * @param position
		 */
    	@android.webkit.JavascriptInterface
    	public void openImage(String object , int position) {   
    		// Passes the string of image links and the chosen index straight to the image browser,
    		// which does any parsing.
    		Intent intent = new Intent();  
    		intent.putExtra("image_urls", object); // 图片链接  
    		intent.putExtra("position", position); // 选中第几张  
    		intent.setClass(context, ShowWebImageActivity.class);  
    		startActivity(intent); 
    		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    	}
    }  
	
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		
	}
	
	/**
	 * Called once per related-news packet; each packet fills its own ImsNews so the main item
	 * stays untouched.
	 */
	private void OnFetchRelatedNews(CmdPacket InCmdPacket)
	{
		m_layoutRelatedNews.setVisibility(View.VISIBLE);
		
		CmdPacket cmdPacket = InCmdPacket;
		
		ImsNews imsNews = new ImsNews();
		
		m_application.m_IMCImpl.PopCmdPacketToImsNews(cmdPacket, imsNews);
		
		// A row is added only while the container holds two children or fewer, so it never grows
		// past three: at counts 0, 1 and 2 a row is added, and at 3 further packets are dropped.
		if (m_layoutRelatedContent.getChildCount() <= 2)
		{
			View view = LayoutInflater.from(this).inflate(R.layout.view_relatednews_list, null);
			
			TextView textName = (TextView)view.findViewById(R.id.text_name);
			
			textName.setText(imsNews.m_szTitle);
			// The row carries its news object as its tag, so the click handler reads the id from
			// the clicked view.
			view.setTag(imsNews);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImsNews imsNews = (ImsNews)v.getTag();

					// The new screen opens with the related item's id and the same filter extras
					// this screen was launched with; then this one finishes, cancels its requests
					// and unregisters.
					Intent intent = NewsViewActivity.this.getIntent();
					Intent newsViewIntent  = new Intent(NewsViewActivity.this,NewsViewActivity.class);
					newsViewIntent.putExtra("newsid", imsNews.m_ulNewsID);
					newsViewIntent.putExtra("type", intent.getStringExtra("type"));
					newsViewIntent.putExtra("place", intent.getStringExtra("place"));
					newsViewIntent.putExtra("department", intent.getStringExtra("department"));
					newsViewIntent.putExtra("province", intent.getStringExtra("province"));
					newsViewIntent.putExtra("city", intent.getStringExtra("city"));
					newsViewIntent.putExtra("industry", intent.getStringExtra("industry"));
					newsViewIntent.putExtra("field", intent.getStringExtra("field"));
					newsViewIntent.putExtra("scale", intent.getStringExtra("scale"));
					
					NewsViewActivity.this.startActivity(newsViewIntent);
					NewsViewActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					NewsViewActivity.this.finish();
					m_queue.cancelAll("newsview");
					m_queue.cancelAll("agreenewscomment");
					m_queue.cancelAll("disagreenewscomment");
					
					m_application.m_responseSuccess.RemovePacketNotifyListener(NewsViewActivity.this);
				}
			});

			m_layoutRelatedContent.addView(view);
		}
	}
	
	private void InitMenuPopWindow()
	{
		// The popup is inflated fresh each time; the link strings below are fixed from the current
		// news id when the menu opens.
		View popView = LayoutInflater.from(this).inflate(R.layout.view_news_content_menu, null);

		LinearLayout layoutCancle = (LinearLayout)popView.findViewById(R.id.layout_cancle);
		LinearLayout layoutShare = (LinearLayout)popView.findViewById(R.id.layout_share);
		LinearLayout layoutShareWechat = (LinearLayout)popView.findViewById(R.id.layout_share_wechat);
		LinearLayout layoutShareWechatCircle = (LinearLayout)popView.findViewById(R.id.lauout_share_wechat_circle);
		LinearLayout layoutShareSina = (LinearLayout)popView.findViewById(R.id.layout_share_sina);
		LinearLayout layoutShareQzone = (LinearLayout)popView.findViewById(R.id.lauout_share_qzone);
		LinearLayout layoutCopyLink = (LinearLayout)popView.findViewById(R.id.layout_copy_link);
		LinearLayout layoutBUg = (LinearLayout)popView.findViewById(R.id.layout_bug);
		
		final String szNewsUri = String.format("http://m.newsportal.example/NewsView.aspx?newsid=%d", m_imsNews.m_ulNewsID);
		final String szImageUri = String.format("http://app.newsportal.example/ctp/sharelogo.png");
		
		layoutShare.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_popupMore.dismiss();
				
				ShareSDK.initSDK(NewsViewActivity.this);
				OnekeyShare oks = new OnekeyShare();

				oks.disableSSOWhenAuthorize();
				oks.setNotification(R.drawable.notify, getString(R.string.app_name));
				oks.setTitle(m_imsNews.m_szTitle);

				oks.setTitleUrl(szNewsUri);
				// Text longer than 100 characters is cut: 250 characters keep the first 100, while
				// 40 keep all 40, and both then get the same "..." suffix with the news link.
				if (m_imsNews.m_szContent.length() > 100)
				{
					oks.setText(m_imsNews.m_szContent.substring(0, 100) + "... 查看详情：" + szNewsUri);
				}
				else
				{
					oks.setText(m_imsNews.m_szContent + "... 查看详情：" + szNewsUri);
				}
				oks.setImageUrl(szImageUri);
				oks.setUrl(szNewsUri);
				oks.setSite(getString(R.string.app_name));
				
				oks.setSiteUrl(String.format("http://www.newsportal.example/"));
				oks.show(NewsViewActivity.this);
			}
		});
		
		layoutShareWechat.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_popupMore.dismiss();
				
				ShareSDK.initSDK(NewsViewActivity.this);
				
				// The WeChat and Moments actions fill the same parameter object and send it as a
				// web-page share to their platforms.
				SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
				
				sp.setTitle(m_imsNews.m_szTitle);
				sp.setText(m_imsNews.m_szContent);
				sp.setImageUrl(szImageUri);
				sp.setUrl(szNewsUri);
				sp.setShareType(Platform.SHARE_WEBPAGE);
				
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				wechat.share(sp); 
			}
		});
		
		layoutShareWechatCircle.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_popupMore.dismiss();
				
				ShareSDK.initSDK(NewsViewActivity.this);
				
				SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
				
				sp.setTitle(m_imsNews.m_szTitle);
				sp.setText(m_imsNews.m_szContent);
				sp.setImageUrl(szImageUri);
				sp.setUrl(szNewsUri);
				sp.setShareType(Platform.SHARE_WEBPAGE);
	
				Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
				wechat.share(sp); 
			}
		});
		
		layoutShareSina.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_popupMore.dismiss();
				
				ShareSDK.initSDK(NewsViewActivity.this);
				SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
				
				// Same 100-character cut as the one-key share; the Weibo post has no title or URL
				// field, so the link goes inside the text.
				if (m_imsNews.m_szContent.length() > 100)
				{
					sp.setText(m_imsNews.m_szContent.substring(0, 100) + "... 查看详情：" + szNewsUri);
				}
				else
				{
					sp.setText(m_imsNews.m_szContent + "... 查看详情：" + szNewsUri);
				}
				
				sp.setImageUrl(szImageUri);
				
				Platform weibo = ShareSDK.getPlatform (SinaWeibo.NAME);
				weibo.share(sp);
			}
		});
		
		layoutShareQzone.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_popupMore.dismiss();
				
				ShareSDK.initSDK(NewsViewActivity.this);
				SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
				sp.setTitle(m_imsNews.m_szTitle);
				sp.setTitleUrl(szNewsUri); 
				sp.setText(m_imsNews.m_szContent);
				sp.setImageUrl(szImageUri);
				sp.setSite("资讯通");
				sp.setSiteUrl(String.format("http://www.newsportal.example/"));
				
				Platform qzone = ShareSDK.getPlatform(QZone.NAME);
				qzone.share(sp);
			}
		});
		
		layoutCopyLink.setOnClickListener(new OnClickListener() {			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Uses the older android.text ClipboardManager, hence the deprecation suppression.
				ClipboardManager cm = (ClipboardManager) NewsViewActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(szNewsUri);
				Toast toast = Toast.makeText(NewsViewActivity.this, "复制链接成功", Toast.LENGTH_SHORT);
				toast.show();
				m_popupMore.dismiss();
			}
		});
		
		layoutBUg.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_popupMore.dismiss();
				
				// The selected label is appended directly after the id with no separator, e.g. id
				// 42 and the first option give "newsid:42" followed right away by that label.
				final String[] items = {"正文，图片缺失或错误", "内容有误", "重复信息"};
				
				Dialog dialog = new AlertDialog.Builder(NewsViewActivity.this)
						.setAdapter(new ArrayAdapter<String>(
								NewsViewActivity.this,
								R.layout.bugreport_item,
								items),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										String szProduct = "Android客户端";
										String szFeedback = "newsid:" + m_imsNews.m_ulNewsID + items[i];
										// The user id travels in the email argument of
										// SendFeedback.
										String szEmail = "userid:" + m_application.GetLocalUserID();
										m_application.m_IMCImpl.SendFeedback(szFeedback, szEmail , szProduct);
										Toast toast = Toast.makeText(NewsViewActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT);
										toast.show();
									}
								}).setNegativeButton("取消", null)
								.create();
				dialog.show();
			}
		});
		
		layoutCancle.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_popupMore.dismiss();
			}
		});
		
		// Full-screen popup; the second setBackgroundDrawable call replaces the transparent one,
		// so the ARGB colour below is the backdrop shown.
		m_popupMore = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_popupMore.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		m_popupMore.setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		m_popupMore.setBackgroundDrawable(dw);
		// The back button only supplies a window token; the menu is placed at the bottom centre of
		// the screen.
		m_popupMore.showAtLocation((View) findViewById(R.id.btn_back), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Focus and outside-touch are set after showing, and update() applies them to the popup
		// that is already shown.
		m_popupMore.setFocusable(true);
		m_popupMore.setOutsideTouchable(true);
		m_popupMore.update();
	}
}
