/*
 * Shows the questionnaire page in an embedded WebView with JavaScript enabled, passing the
 * application's session id as the ssid query parameter. Links load inside the WebView, and back
 * steps through its history before closing the screen with the slide-out animation.
 */
package cn.valvolia.personal;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;

public class VoteActivity extends BaseActivity {

	private TextView m_editText;
	private Button m_btnBack;
	private LinearLayout m_layoutHight;
	private WebView m_webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_we_chat_web);

		m_editText = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_layoutHight = (LinearLayout) findViewById(R.id.layout_hight);
		m_webView = (WebView) findViewById(R.id.webView);

		m_editText.setText("问卷调查");

		ViewGroup.LayoutParams layoutParams = m_layoutHight.getLayoutParams();
		// The height is set in raw pixels, 68, not in density-independent units.
		layoutParams.height = 68;
		m_layoutHight.setLayoutParams(layoutParams);

		m_btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings webSettings = m_webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		String szSessionId = ((MyApplication) getApplication()).m_szSessionId;
		String szUrl = "http://www.portal.example/imclient/innerui/questionList.aspx";
		// A session id abc gives questionList.aspx?ssid=abc; the id is inserted as is, with no URL
		// encoding.
		m_webView.loadUrl(String.format("%s?ssid=%s", szUrl, szSessionId));
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first and closes the screen only when there is nothing left
		// to go back to.
		if (m_webView.canGoBack()) {
			m_webView.goBack();
		} else {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
}
