/*
 * Lets the user pick male or female for the local user record held by the application. onCreate
 * reads that record once, marks the current choice with icons and wires three click handlers.
 * Choosing the other gender writes the new value into the record and calls SetUserInfo. Every
 * path, including the back key, closes the screen with the same reverse slide animation.
 */
package cn.valvolia.contact;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsUserInfo;

public class SetGenderActivity extends BaseActivity {
	
	private MyApplication m_application;
	
	private RelativeLayout m_maleLayout;
	private RelativeLayout m_femaleLayout;
	private ImageView m_maleImage;
	private ImageView m_femaleImage;
	private Button m_btnBack;
	private TextView m_textHeaderTitle;

	private ImsUserInfo m_userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_gender);

		m_application = (MyApplication) getApplication();
		m_userInfo = m_application.GetLocalUserInfo();
		
		m_maleLayout = (RelativeLayout) findViewById(R.id.userset_male_layout);
		m_femaleLayout = (RelativeLayout) findViewById(R.id.userset_female_layout);
		m_maleImage = (ImageView) findViewById(R.id.set_male_image);
		m_femaleImage = (ImageView) findViewById(R.id.set_female_image);

		m_btnBack = (Button) findViewById(R.id.button_back);
		m_textHeaderTitle = (TextView) findViewById(R.id.edit_text);
		m_textHeaderTitle.setText("性别");

		// set the image
		if (m_userInfo.m_usGender == 0) {
			m_maleImage.setImageResource(R.drawable.accept);
			m_femaleImage.setImageResource(R.drawable.navigation_next);
		} else {
			m_maleImage.setImageResource(R.drawable.navigation_next);
			m_femaleImage.setImageResource(R.drawable.accept);
		}

		m_maleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only an exact 1 is switched; with 0 or any other value nothing is written and
				// the screen just closes. The field must be written before SetUserInfo, since that
				// call is given no value.
				if (m_userInfo.m_usGender == 1) {
					m_userInfo.m_usGender = 0; // man
					m_maleImage.setImageResource(R.drawable.navigation_next);
					m_femaleImage.setImageResource(R.drawable.accept);
					
					m_application.m_IMCImpl.SetUserInfo();
				}

				finish();
				SetGenderActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_femaleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Mirror of the male handler: only an exact 0 becomes 1, so pressing the option
				// already chosen saves nothing.
				if (m_userInfo.m_usGender == 0) {
					m_userInfo.m_usGender = 1;
					m_maleImage.setImageResource(R.drawable.accept);
					m_femaleImage.setImageResource(R.drawable.navigation_next);
					m_application.m_IMCImpl.SetUserInfo();
				}

				finish();
				SetGenderActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				SetGenderActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_to_right);
			}
		});
	}

	/**
	 * Consumes the back key by returning true, so the default back handling does not also run, and
	 * closes with the same reverse slide as the buttons; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			this.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			break;
		default:
			bRet = super.onKeyDown(keyCode, event);
		}

		return bRet;
	}
}
