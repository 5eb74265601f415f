/*
 * Shows four presence choices and marks the current one with a tick image. A tap writes the chosen
 * code into m_usStatus of the user info object obtained from the application, asks m_IMCImpl to
 * send the update, and closes the activity. Each row handler follows the same steps: skip the
 * update when the code is unchanged, then always finish with a slide animation.
 */
package cn.valvolia.personal;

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

public class SetStatusActivity extends BaseActivity 
{

	private MyApplication m_application;
	
	private ImsUserInfo m_userInfo;  // 用户信息
	
	private Button m_btnBack;    // 返回按钮
	
    private RelativeLayout m_statusOnlineLayout;//在线
    private RelativeLayout m_statusBusyLayout;//繁忙
    private RelativeLayout m_statusLeaveLayout;//离开
    private RelativeLayout m_statusHideLayout;//隐身
	
	private ImageView m_statusOnlineImage;
	private ImageView m_statusBusyImage;
	private ImageView m_statusLeaveImage;
	private ImageView m_statusHideImage;
	
	private TextView m_textTitle;    // 标题

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_status);
		
		// 全局对象
        m_application = (MyApplication)SetStatusActivity.this.getApplication();
        //用户信息
        m_userInfo = m_application.GetLocalUserInfo();
        
        // 实例化控件
        m_statusOnlineLayout = (RelativeLayout)findViewById(R.id.status_online_layout);
        m_statusBusyLayout = (RelativeLayout)findViewById(R.id.status_busy_layout);
        m_statusLeaveLayout = (RelativeLayout)findViewById(R.id.status_leave_layout);
        m_statusHideLayout = (RelativeLayout)findViewById(R.id.status_hide_layout);

        m_statusOnlineImage = (ImageView)findViewById(R.id.status_online_image);
        m_statusBusyImage = (ImageView)findViewById(R.id.status_busy_image);
        m_statusLeaveImage = (ImageView)findViewById(R.id.status_leave_image);
        m_statusHideImage = (ImageView)findViewById(R.id.status_hide_image);
        
        m_textTitle = (TextView)findViewById(R.id.edit_text);
        m_btnBack = (Button)findViewById(R.id.button_back);
        m_textTitle.setText("在线状态");
        
        // 状态值: 1在线 2繁忙 3离开 4隐身
        switch(m_userInfo.m_usStatus)
        {
            case 1:
                m_statusOnlineImage.setImageResource(R.drawable.accept);
                break;
            case 2:
                m_statusBusyImage.setImageResource(R.drawable.accept);
                break;
            case 3:
                m_statusLeaveImage.setImageResource(R.drawable.accept);
                break;
            case 4:
                m_statusHideImage.setImageResource(R.drawable.accept);
                break;
            default:
                break;
        }
        
        // 在线布局的点击方法
        m_statusOnlineLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Tapping the status that is already set skips UpdateUserStatus, so no update is
                // sent, but the activity still closes.
                if (m_userInfo.m_usStatus != 1)
                {
                    // The field is changed before UpdateUserStatus is called, which suggests that
                    // call reads the new value from this shared object.
                    m_userInfo.m_usStatus = 1;
                    m_application.m_IMCImpl.UpdateUserStatus();                    
                }
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        
        // 繁忙布局的点击方法
        m_statusBusyLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // The same pattern applies for busy (2): update only on a change, then close.
                if (m_userInfo.m_usStatus != 2)
                {
                    m_userInfo.m_usStatus = 2;
                    m_application.m_IMCImpl.UpdateUserStatus();                  
                }
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        
        // 离开布局的点击方法
        m_statusLeaveLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // The same pattern applies for leave (3): update only on a change, then close.
                if (m_userInfo.m_usStatus != 3)
                {
                    m_userInfo.m_usStatus = 3;
                    m_application.m_IMCImpl.UpdateUserStatus();                    
                }
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        
        // 隐身布局的点击方法
        m_statusHideLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // The same pattern applies for hidden (4): update only on a change, then close.
                if (m_userInfo.m_usStatus != 4)
                {
                    m_userInfo.m_usStatus = 4;
                    m_application.m_IMCImpl.UpdateUserStatus();                  
                }
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        
        // 返回的监听方法
        m_btnBack.setOnClickListener(new View.OnClickListener() 
        {
            // Going back leaves m_usStatus unchanged and sends nothing.
            public void onClick(View v) 
            {
                finish();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        // The back key is consumed here, so BaseActivity never sees it. It closes the activity
        // with the same slide animation as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK )
        {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
}
