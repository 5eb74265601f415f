/*
 * Shows a confirmation screen that lets the signed-in phone log a web session in. It takes a
 * server id and a session id from the launching intent. When the user confirms, it sends them
 * together with the last saved credentials through m_IMCImpl.ScanQRCodeLogin. Close, cancel and
 * the back key all leave with the same reverse slide.
 */
package cn.valvolia.main;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.DBMgr;
import cn.valvolia.app.MyApplication;

public class LoginWebActivity extends BaseActivity
{
    private TextView m_textClose;
    private TextView m_textCancel;
    private Button m_btnLogin;

    private MyApplication m_application;
    /**
     * Both ids come from intent extras and may be null when the caller omits them.
     */
    private String m_strServerid;
    private String m_strSessionid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_web);

        m_textClose = (TextView)findViewById(R.id.text_close);
        m_textCancel = (TextView)findViewById(R.id.text_cancel);
        m_btnLogin = (Button)findViewById(R.id.button_login);

        m_strServerid = getIntent().getStringExtra("serverid");
        m_strSessionid = getIntent().getStringExtra("sessionid");
        m_application = (MyApplication)this.getApplication();

        m_textClose.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                LoginWebActivity.this.finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });

        m_textCancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                LoginWebActivity.this.finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        m_btnLogin.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // A missing or empty session id makes the button do nothing, and the screen stays
                // open.
                if ((m_strSessionid != null) && (!m_strSessionid.equals("")))
                {
                	// The session id must be decimal digits, because Long.valueOf throws
                	// NumberFormatException otherwise.
                	long ulSessionID = Long.valueOf(m_strSessionid);
                    // These are the credentials Login stored after its last accepted sign-in.
                    String strLoginName = DBMgr.GetLastLoginUsername();
                    String strPassword = DBMgr.GetLastLoginUserpwd();
                    m_application.m_IMCImpl.ScanQRCodeLogin(m_strServerid, ulSessionID,
                    		strLoginName, strPassword);
                    // The success toast is shown as soon as the call returns, without waiting for
                    // any server reply.
                    Toast.makeText(LoginWebActivity.this, "网站登录成功", Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isReturn = false;

        // Back is consumed by returning true, so the reverse slide replaces the default
        // transition. Every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            isReturn = true;
        }
        else
            isReturn = super.onKeyDown(keyCode, event);

        return isReturn;

    }
}
