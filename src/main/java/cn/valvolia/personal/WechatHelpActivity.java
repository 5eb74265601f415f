/*
 * Static help screen with a fixed title, whose back button and back key both close it with the
 * slide-out animation.
 */
package cn.valvolia.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;

public class WechatHelpActivity extends BaseActivity {

    private TextView m_editText;
    private Button m_btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_help);

        m_editText = (TextView) findViewById(R.id.edit_text);
        m_btnBack = (Button) findViewById(R.id.button_back);

        m_editText.setText("官方微信");

        m_btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sets the exit animation, then also lets the default back handling run.
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        super.onBackPressed();
    }
}
