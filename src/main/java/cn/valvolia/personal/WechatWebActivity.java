/*
 * Shows the account's mobile web portal inside a WebView. onCreate enables JavaScript and DOM
 * storage, installs a client that shows a progress dialog from each page start to its finish and
 * hands mailto, sms, geo and tel links to other apps, then opens the portal's redirect page with
 * the last login's username and password as URL-encoded query parameters. The title back button
 * and the system back key follow the same rule: leave from the portal index page or when there is
 * no history, otherwise go back one page.
 */
package cn.valvolia.personal;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.DBMgr;

@SuppressLint("SetJavaScriptEnabled")
public class WechatWebActivity extends BaseActivity {

	private TextView m_editText;
	private Button m_btnBack;
	private WebView	m_webView;
	/**
	 * Shared by the page callbacks and both exit paths, which dismiss it before finishing the
	 * activity.
	 */
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//加载布局
		setContentView(R.layout.activity_we_chat_web);
		m_editText = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_webView = (WebView)findViewById(R.id.webView);
		//设置标题内容
		m_editText.setText("官方微信");
		//界面加载进度提示框
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载，请稍候……");
		//退出按钮点击事件监听
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// 判断是否是跳出应用界面
				if (m_webView.getUrl().contains("http://m.portal.example/Index.aspx")) {
					m_webView.stopLoading();
					dialog.dismiss(); // 取消进度条
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				} else if (m_webView.canGoBack()) {
					m_webView.goBack(); // goBack()表示返回WebView的上一页面
				} else {
					m_webView.stopLoading();
					dialog.dismiss(); // 取消进度条
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
			}
		});
		//设置WebViewClient类
		m_webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// These schemes are not web pages, so ACTION_VIEW lets the system pick an app for
				// them; returning true for every URL means the WebView never navigates by itself,
				// and other links are loaded into this same view explicitly.
				if(url.startsWith("mailto:")||url.startsWith("sms:")||url.startsWith("geo:")||url.startsWith("tel:")){ 
		            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url)); 
		            startActivity(intent); 
		        } else { 
		             view.loadUrl(url); 
		        } 
		        return true; 
			}

	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            dialog.show();  //页面开始加载时，显示进度对话框
	            super.onPageStarted(view, url, favicon);
	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	dialog.dismiss();  // 页面加载完毕时，关闭进度对话框
	        	super.onPageFinished(view, url);
	        }
		});
		//设置启用支持Javascript
		m_webView.getSettings().setJavaScriptEnabled(true);
		//开启DOM storage API 功能
		m_webView.getSettings().setDomStorageEnabled(true);
		//加载WAP微信网页
		String szUserName = DBMgr.GetLastLoginUsername();
        String szUserPwd = DBMgr.GetLastLoginUserpwd();
		// Uri.encode escapes reserved characters, so a value such as "a&b" is sent as "a%26b" and
		// cannot split the query into extra parameters.
		m_webView.loadUrl("http://m.portal.example/Redirect.aspx?u="+Uri.encode(szUserName)+"&p="+Uri.encode(szUserPwd));
	}
	
	@Override
	public void onBackPressed() {
		// 判断是否是跳出应用界面
		if (m_webView.getUrl().contains("http://m.portal.example/Index.aspx")) {
			m_webView.stopLoading();
			dialog.dismiss();  //取消进度条
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else if (m_webView.canGoBack()) {
			m_webView.goBack(); // goBack()表示返回WebView的上一页面
		} else {
			m_webView.stopLoading();
			dialog.dismiss();  //取消进度条
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
}
