/*
 * Entry screen for the official account: it copies the account id and opens its client, opens the
 * help and web portal screens, and lists news titles. onResume, when the user is logged in and no
 * title has arrived yet, registers the activity as a packet listener and requests the list. Each
 * FETCH_WECHAT_NEWS_LIST reply packet is decoded into one item by OnFetchWechatNewsList, which
 * appends one title row to m_layoutNews and one entry to m_listwWechatNews. Tapping a row opens
 * WechatNewsViewActivity with that item's id, and onDestroy removes the listener.
 */
package cn.valvolia.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsWechatNews;

import java.util.ArrayList;
import java.util.List;

public class WeixinActivity extends BaseActivity implements IPacketNotify {
	
	private TextView	m_editText;								//标题栏文本
	private Button 		m_btnBack;								//标题栏返回按钮
	private ImageView	m_btnFollow;							//加入微信按钮
	private ImageView	m_btnHelp;								//微信帮助按钮
	private LinearLayout m_layoutNews;							//微信新闻标题列表控件
	private RelativeLayout m_layoutWeb;							//官网微信
	/**
	 * Grows in step with the rows in m_layoutNews; onResume only checks whether it is empty, so
	 * once one item has arrived, returning to this screen does not request the list again.
	 */
	private List<ImsWechatNews> m_listwWechatNews;				//微信新闻标题列表
	/**
	 * Cached in onCreate so onResume can check the login state and send the request.
	 */
	private MyApplication m_application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加载布局文件
		setContentView(R.layout.activity_weixin);
		//获取控件句柄
		m_editText = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_btnFollow = (ImageView)findViewById(R.id.image_follow);
		m_btnHelp = (ImageView)findViewById(R.id.image_help);
		m_layoutNews = (LinearLayout)findViewById(R.id.layout_news);
		m_layoutWeb = (RelativeLayout)findViewById(R.id.layout_web);
		m_editText.setText("官方微信");
		m_listwWechatNews = new ArrayList<ImsWechatNews>();
		//设置返回按钮点击事件监听
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//退出当前画面
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		//设置加入微信点击事件监听
		m_btnFollow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//复制文字至剪贴板
				ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText("demo_official_01");   
				Toast toast=Toast.makeText(WeixinActivity.this,"本应用微信号已复制至剪贴板",Toast.LENGTH_SHORT);    
	            toast.show();
	            //打开微信客户端
				Intent intent = new Intent();  
				intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");  
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				intent.setAction("demo_official_01");
				intent.putExtra("LauncherUI_From_Biz_Shortcut",true);
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();  
					Toast.makeText(WeixinActivity.this, "您未安装微信客户端", Toast.LENGTH_SHORT).show(); 
				}
			}
		});
		//设置帮助按钮点击事件监听
		m_btnHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WeixinActivity.this, WechatHelpActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		//设置官网微信按钮点击事件
		m_layoutWeb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WeixinActivity.this, WechatWebActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		//获取应用对象
		m_application = (MyApplication)getApplication();
	}
	
	@Override
	protected void onResume() {
		if(m_application.IsLogin()){
			// While no item has arrived, every resume registers the listener and sends another
			// list request; with no login nothing is requested and the list stays empty.
			if(m_listwWechatNews.size()==0){
				//设置数据包返回监听
				m_application.AddPacketNotifyListener(this);
				//拉取微信新闻标题列表
				m_application.m_IMCImpl.FetchWechatNewsList();
			}
		}
		// The base class's onResume runs after the request has been sent.
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean bConsumed = false;
		// Back is handled here with the slide-out animation and reported as consumed, so the
		// default back handling does not also run; other keys go to the base class.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bConsumed = true;
		}
		else{
			bConsumed = super.onKeyDown(keyCode,event);
		}
		return bConsumed;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//移除数据包返回监听
		MyApplication application = (MyApplication)getApplication();
		// Runs whether or not onResume ever registered the listener, for example when the user was
		// not logged in.
		application.RemovePacketNotifyListener(this);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if(szXNS.equals("XNS_IM")){
			if(szCmd.equals("FETCH_WECHAT_NEWS_LIST")){				//拉取微信新闻列表
				OnFetchWechatNewsList(InCmdPacket);
			}
		}
	}
	
	//拉取微信新闻列表
	private void OnFetchWechatNewsList(CmdPacket inCmdPacket){
		//获取数据包内容
		ImsWechatNews wechatNews = new ImsWechatNews();
		MyApplication application = (MyApplication)getApplication();
		// One item is decoded per packet, so a list of N titles arrives as N separate replies.
		application.m_IMCImpl.PopCmdPacketToImsWechatNews(inCmdPacket,wechatNews);
		//创建每则微信新闻标题视图
		RelativeLayout layoutNewsTile = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.list_item_wechat_news_title,null);
		TextView textTile = (TextView)layoutNewsTile.findViewById(R.id.text_title);
		textTile.setText(wechatNews.m_strTitle);
		// The tag carries the item, so the click handler reads the id from whichever row was
		// tapped instead of capturing a variable.
		layoutNewsTile.setTag(wechatNews);
		layoutNewsTile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImsWechatNews news = (ImsWechatNews)v.getTag();
				Intent intent = new Intent(WeixinActivity.this, WechatNewsViewActivity.class);
				// The detail screen reads this id under the same "newsid" key.
				intent.putExtra("newsid", news.m_ulNewsID);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		//添加新闻至新闻列表
		m_layoutNews.addView(layoutNewsTile);
		//将新闻添加至内存表
		m_listwWechatNews.add(wechatNews);
	}
}
