/*
 * The title, name and version views are looked up and filled from string resources and
 * AppUpdate.GetVerName. The back button finishes with the reverse slide. Each contact row builds
 * an implicit intent from a string resource and leaves it to the system to pick the app.
 */
package cn.valvolia.personal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.AppUpdate;

/**
 * About screen: app name and version, and the web, telephone and weibo rows, which open the browser
 * or the dialer.
 */
public class AboutActivity extends BaseActivity {
	private Button m_btnBack;
	private TextView m_textTitle;
	private TextView m_textName;
	private TextView m_textVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textTitle = (TextView) findViewById(R.id.text_title);
		m_textName = (TextView) findViewById(R.id.text_name);
		m_textVersion = (TextView) findViewById(R.id.text_version);

		m_textTitle.setText(R.string.title_activity_about);
		m_textName.setText(R.string.app_name);
		// The version name is shown behind a "v", so a version name of 2.1 reads "v2.1".
		m_textVersion.setText("v" + AppUpdate.GetVerName(this));

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// A slide to the right, set after finish, makes the close the reverse of the
				// slide-in used when screens open.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.layout_web).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website))));
			}
		});
		findViewById(R.id.layout_telephone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the number in the dialer and places no call, so no
				// call permission is needed.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.about_telephone_number))));
			}
		});
		findViewById(R.id.layout_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_weibo_url))));
			}
		});
	}
}
