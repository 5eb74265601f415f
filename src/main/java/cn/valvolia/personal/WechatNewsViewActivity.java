/*
 * Shows the detail of one news item. onCreate registers the activity as a packet listener with the
 * application, then asks the IM layer to fetch the item whose id came in the "newsid" extra, while
 * a progress wheel spins. Each reply passes through OnC2SReceivedPacket, which hands only the
 * FETCH_WECHAT_NEWS reply to OnFetchWechatNews. That method swaps the wheel for the scroll view,
 * fills the text views from the decoded packet and starts FetchPicTask to download the picture off
 * the main thread. The listener added in onCreate is removed in onDestroy.
 */
package cn.valvolia.personal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsWechatNews;
import cn.valvolia.view.ProgressWheel;

import java.net.URL;

public class WechatNewsViewActivity extends BaseActivity implements IPacketNotify {
	
	private TextView m_editText;								//标题文本
	private Button m_btnBack;									//标题返回按钮
	private Button m_btnFollow;									//关注按钮
	private TextView	m_textTitle;							//新闻标题
	private TextView	m_textTime;								//发布时间
	private TextView	m_textViewcount;						//浏览次数
	private TextView	m_textContent;							//新闻内容
	private ImageView	m_imagePic;								//新闻图片
	/**
	 * Null until the reply arrives; FetchPicTask reads the picture URL from this field rather than
	 * from its parameter.
	 */
	private ImsWechatNews m_news;								//新闻结构
	private ScrollView	m_scrollView;							//滚动视图
	private ProgressWheel m_progressWheel;						//进度轮
	private ImageView m_imageLogo;								//图标
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//加载布局文件
		setContentView(R.layout.activity_wechat_news_view);
		//获取控件句柄
		m_editText = (TextView)findViewById(R.id.edit_text);
		m_btnBack = (Button)findViewById(R.id.button_back);
		m_btnFollow = (Button)findViewById(R.id.btn_follow);
		m_textTitle = (TextView)findViewById(R.id.text_title);
		m_textTime = (TextView)findViewById(R.id.text_time);
		m_textViewcount = (TextView)findViewById(R.id.text_viewcount);
		m_textContent = (TextView)findViewById(R.id.text_content);
		m_imagePic = (ImageView)findViewById(R.id.image_pic);
		m_scrollView = (ScrollView)findViewById(R.id.scroll_view);
		m_progressWheel = (ProgressWheel)findViewById(R.id.progressBarTwo);
		m_imageLogo = (ImageView)findViewById(R.id.image_logo);
		// The count is reset before spinning so the wheel starts fresh; it keeps spinning until
		// OnFetchWechatNews stops and hides it.
		m_progressWheel.resetCount();
		m_progressWheel.spin();
		//设置标题内容
		m_editText.setText("官方微信");
		//设置按钮点击事件监听
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//退出当前画面
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		//设置加入微信按钮点击事件监听
		m_btnFollow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();  
				intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");  
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				// The explicit package and class name make startActivity throw when that client is
				// not installed, which the catch below turns into a toast instead of a crash.
				intent.setAction("demo_official_01");
				intent.putExtra("LauncherUI_From_Biz_Shortcut",true);
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();  
					Toast toast=Toast.makeText(WechatNewsViewActivity.this,"您未安装微信客户端",Toast.LENGTH_SHORT); 
					toast.show();
				}
			}
		});
		//添加监听数据包返回接口
		MyApplication application = (MyApplication)getApplication();
		// Registered before the fetch request is sent, so the reply has a listener to reach.
		application.AddPacketNotifyListener(this);
		//拉取指定ID的新闻详情
		application.m_IMCImpl.FetchWechatNews(getIntent().getLongExtra("newsid", 0));
	}
	
	@Override
	public void onBackPressed(){
		//退出当前画面
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//移除监听数据包返回接口
		MyApplication application = (MyApplication)getApplication();
		// Pairs with AddPacketNotifyListener in onCreate.
		application.RemovePacketNotifyListener(this);
	}

	@Override
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		// Every packet delivered to this listener comes through here; packets outside the XNS_IM
		// namespace or with another command are ignored.
		if(szXNS.equals("XNS_IM")){
			if(szCmd.equals("FETCH_WECHAT_NEWS")){				//拉取指定ID新闻详情
				OnFetchWechatNews(InCmdPacket);
			}
		}
	}
	
	//拉取指定ID新闻详情
	private void OnFetchWechatNews(CmdPacket inCmdPacket){
		// The view is switched before the packet is decoded, so the scroll view shows even if the
		// decoded fields turn out empty.
		m_progressWheel.setVisibility(View.GONE);					//隐藏进度轮
		m_progressWheel.stopSpinning();
		m_imageLogo.setVisibility(View.GONE);						//隐藏图标
		m_scrollView.setVisibility(View.VISIBLE);					//显示新闻视图
		//获取数据包内容
		m_news = new ImsWechatNews();
		MyApplication application = (MyApplication)getApplication();
		application.m_IMCImpl.PopCmdPacketToImsWechatNews(inCmdPacket,m_news);
		//展示新闻信息
		m_textTitle.setText(m_news.m_strTitle);
		m_textTime.setText(CMTool.getFormatedTime(m_news.m_ulDate));
		// For a view count of 42 this shows "浏览次数:42".
		m_textViewcount.setText(String.format("浏览次数:%d", m_news.m_ulViewCount));
		m_textContent.setText(m_news.m_strContent);
		//拉取新闻图片
		new FetchPicTask().execute(m_news.m_strPic);
	}
	
	/**
	 * Downloads and decodes the picture on a background thread, then sets it on the image view on
	 * the main thread.
	 */
	private class FetchPicTask extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			URL urlPic = null;
			try {				
				urlPic = new URL(m_news.m_strPic);
				bitmap = BitmapFactory.decodeStream(urlPic.openStream());
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure (bad URL, network error) cancels the task, so AsyncTask calls
				// onCancelled instead of onPostExecute and the image view keeps its layout
				// content.
				this.cancel(true);
			}
			return bitmap;
		}
		
		@Override
	    protected void onPostExecute(Bitmap  result){
	        // decodeStream returns null when the data cannot be decoded, which also leaves the
	        // image unchanged.
	        if (result != null){
	        	//展示新闻图片
			    m_imagePic.setImageBitmap(result);
	        }
	        super.onPostExecute(result);
	    }
	}
}
