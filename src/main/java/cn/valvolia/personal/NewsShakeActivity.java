/*
 * Shows a shake screen: a strong enough accelerometer movement requests a news item for the user's
 * province and city and plays a spin, a shake and a vibration. After 3.5 seconds it shows either
 * the news or a toast saying nothing was found. onSensorChanged detects the shake and calls Shake,
 * which queues a Volley request tagged "newsshake". Replies reach OnHttpRequestSuccess, are turned
 * into CmdPacket objects and go through OnC2SReceivedPacket to OnShakeNews, which fills m_news and
 * the title views. On a request error or an "empty" reply, the city filter is cleared first, then
 * the province filter, and the search is repeated. m_bWait stops new shakes from being detected
 * until the delayed reveal has run.
 */
package cn.valvolia.personal;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.IPacketNotify;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsNews;
import cn.valvolia.news.NewsViewActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

/**
 * The activity acts as the packet listener, the HTTP callback target and the accelerometer
 * listener all at once. Its callbacks share m_news, m_bWait and the two location filters.
 */
public class NewsShakeActivity extends BaseActivity implements IPacketNotify, IHttpRequest, SensorEventListener {

	/***********************************************************************
	 * Name 	 : m_application
	 * Description :application
	 **********************************************************************/
	private MyApplication m_application;
	
	/***********************************************************************
	 * Name 	 : m_queue
	 * Description :队列
	 **********************************************************************/
	private RequestQueue m_queue;
	
	/***********************************************************************
	 * Name 	 : m_editText
	 * Description :上方栏
	 **********************************************************************/
	private TextView m_editText;
	
	/***********************************************************************
	 * Name 	 : m_btnBack
	 * Description :返回按钮
	 **********************************************************************/
	private Button m_btnBack;
	
	/***********************************************************************
	 * Name 	 : m_rotateAnim
	 * Description :图片的转动动画效果
	 **********************************************************************/
	private RotateAnimation m_rotateAnim;
	
	/***********************************************************************
	 * Name 	 : m_popupAnim
	 * Description :新闻标题出现的动画效果
	 **********************************************************************/
	private Animation		m_popupAnim;
	
	/***********************************************************************
	 * Name 	 : m_shakeAnim
	 * Description :震动动画效果
	 **********************************************************************/
	private Animation		m_shakeAnim;
	
	/***********************************************************************
	 * Name 	: m_vib
	 * Description	: 震动
	 **********************************************************************/
	private Vibrator m_vib;
	
	/***********************************************************************
	 * Name	 : m_szProvince
	 * Description	:定向新闻的省
	 **********************************************************************/
	private String m_szProvince = "";
	
	/***********************************************************************
	 * Name	 : m_szCity		
	 * Description	:定向新闻的市
	 **********************************************************************/
	private String m_szCity		= "";
    
	/***********************************************************************
	 * Name	: m_imageLight
	 * Description	: 灯光的光圈
	 **********************************************************************/
	private ImageView m_imageLight;
	
	/***********************************************************************
	 * Name	 : m_imageShake
	 * Description	:中央的图片
	 **********************************************************************/
	private ImageView m_imageShake;

	/***********************************************************************
	 * Name	: m_layoutNews
	 * Description	: 新闻的布局
	 **********************************************************************/
	private LinearLayout m_layoutNews;
	
	/***********************************************************************
	 * Name	 : m_news
	 * Description	:ImsNews类对象
	 **********************************************************************/
	private ImsNews m_news          		      = new ImsNews();
	
	/***********************************************************************
	 * Name 	 : m_textNewsTitle
	 * Description	: 新闻的标题
	 **********************************************************************/
	private TextView 	  m_textNewsTitle;
	
	/***********************************************************************
	 * Name	: m_textNewsType
	 * Description	: 新闻的类型
	 **********************************************************************/
	private TextView 	  m_textNewsType;
	
	/***********************************************************************
	 * Name	: SHAKE_DELAY_MILLIS
	 * Description	: 摇动动画的时长
	 **********************************************************************/
	private int SHAKE_DELAY_MILLIS         = 3500;
	
	/***********************************************************************
	 * Name	: m_bWait
	 * Description	: 控制变量，防止被多次摇
	 **********************************************************************/
	private boolean m_bWait = false;
	
	/***********************************************************************
	 * Name	: mSensorManager
	 * Description	: 传感器注册
	 **********************************************************************/
	private SensorManager mSensorManager;
	
	/***********************************************************************
	 * Name	: mAccelerometer
	 * Description	: 传感器
	 **********************************************************************/
	private Sensor mAccelerometer;
	
	/**
	 * 上次检测时间
	 */
	private long lastUpdateTime;

	/***********************************************************************
	 * Name	: UPTATE_INTERVAL_TIME
	 * Description	: 传感器更新的时间
	 **********************************************************************/
	private static final int UPTATE_INTERVAL_TIME = 70;

	/**
	 * 手机上一个位置时重力感应坐标
	 */
	private float lastX;
	/**
	 * lastX, lastY and lastZ hold the previous accepted reading. Each new accepted reading is
	 * compared against them to measure how much the device moved.
	 */
	private float lastY;
	private float lastZ;
	
	/***********************************************************************
	 * Name	: SPEED_SHRESHOLD
	 * Description	: 传感器检测到摇的幅度
	 **********************************************************************/
	private static final int SPEED_SHRESHOLD = 3000;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_shake);

        // 获得全局对象
        m_application = (MyApplication) getApplication();
        // The request queue belongs to the application and is shared. onDestroy cancels only the
        // requests tagged "newsshake".
        m_queue 	  = m_application.getmRequestQueue();

        // 注册
        m_application.AddPacketNotifyListener(this);
        // Both registrations are undone in onDestroy. Without that, the application would keep
        // calling a finished activity.
        m_application.m_responseSuccess.AddPacketNotifyListener(this);

        // 图片转动的动画效果
        m_rotateAnim = new RotateAnimation(0, 1080,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        // 0 to 1080 degrees is three full turns about the image centre. The turn lasts the same
        // 3500 ms as the reveal delay, so the spin ends as the result appears.
        m_rotateAnim.setDuration(SHAKE_DELAY_MILLIS);
        // 新闻标题出现的动画效果
        m_popupAnim  = AnimationUtils.loadAnimation(this,R.anim.popup_fade_in);
        m_shakeAnim	 = AnimationUtils.loadAnimation(this,R.anim.shake);
        m_vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

        // 上方栏
        m_editText = (TextView) findViewById(R.id.edit_text);
        // 返回按钮
        m_btnBack   = (Button) findViewById(R.id.button_back);
		// 图片
		m_imageLight= (ImageView) findViewById(R.id.image_news_light);
		m_imageShake= (ImageView) findViewById(R.id.image_news_shake);
		// 新闻布局
		m_layoutNews 		  = (LinearLayout) findViewById(R.id.layout_news);
		// The news panel stays hidden until a shake produces news.
		m_layoutNews.setVisibility(View.GONE);
        // 新闻标题和类型
        m_textNewsTitle 	=  (TextView)findViewById(R.id.text_title);
        m_textNewsType		=  (TextView)findViewById(R.id.text_type);
        
        // 设置上方栏的文字
        m_editText.setText("摇一摇");
        // 返回按钮
        m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 单击返回时的动作
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// 点击新闻栏时打开新闻
		m_layoutNews.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shake hides the panel in the same call that clears m_news. The panel is shown
				// again only when m_news is non-null, so these fields come from the last news
				// found.
				Intent newsIntent = new Intent(NewsShakeActivity.this, NewsViewActivity.class);
		       	{
			       	newsIntent.putExtra("newsid",   m_news.m_ulNewsID);
					newsIntent.putExtra("type",  	m_news.m_szType);
			   		newsIntent.putExtra("place", 	m_news.m_szPlace);
			   		newsIntent.putExtra("department",  	m_news.m_szDepartment);
					// The province and city passed on are the current filters. The widening
					// retries may already have cleared them.
					newsIntent.putExtra("province",     m_szProvince);
					newsIntent.putExtra("city",         m_szCity);
		       	}
		       	startActivity(newsIntent);
		       	overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		// 注册摇一摇传感器
		mSensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
		// This only looks up the sensor; listening starts in onResume.
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }
	
	
	@Override
	protected void onResume() {
		// The filters are reloaded from the application's location only for a logged-in user.
		// Otherwise they keep their current values.
		if (m_application.IsLogin()) {
			m_szProvince = m_application.m_szLocationProvince;
			m_szCity = m_application.m_szLocationCity;
		}
		// Registering here and unregistering in onPause means shakes are detected only while the
		// screen is in the foreground.
		mSensorManager.registerListener(this, mAccelerometer,1);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	}
	
	/**
	 * The back key finishes with the same slide animation as the back button. The event is still
	 * passed on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 设置返回键退出
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pending shake requests are cancelled by tag, and both listener registrations made in
		// onCreate are removed, so no reply reaches this activity after it is destroyed.
		MyApplication application = (MyApplication) getApplication();

		// 取消http请求
		m_queue.cancelAll("newsshake");

		// 解除注册
		application.RemovePacketNotifyListener(this);
		application.m_responseSuccess.RemovePacketNotifyListener(this);
	}

	/***********************************************************************
	 * Name    : Shake
	 * Description: 摇时的动画
	 **********************************************************************/
	private void Shake() {		
		// m_news is cleared first so the delayed check can tell whether news arrived during the
		// animation.
		m_news = null;
		
        // The request uses the current filters. The tag lets onDestroy cancel it.
        JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetShakeNews(m_szProvince, m_szCity);
            
        jsonArrayRequest.setTag("newsshake");
        m_queue.add(jsonArrayRequest);
	
		m_layoutNews.setVisibility(View.GONE);
		m_imageLight.startAnimation(m_rotateAnim);
		m_imageShake.startAnimation(m_shakeAnim);
            
		// The pattern waits 0 ms, vibrates 250 ms, pauses 250 ms and vibrates 250 ms. A repeat
		// index of -1 plays it once.
		m_vib.vibrate(new long[]{0,250,250,250}, -1);
		Handler mHandler = new Handler();
		// The result is judged once, after SHAKE_DELAY_MILLIS, whenever the reply comes. A reply
		// after that point updates the title views, but the panel stays hidden.
		mHandler.postDelayed(new Runnable() {
		@Override
			public void run() {
				if (m_news != null) {
					// 若摇到的新闻不为空，则显示新闻
					m_layoutNews.setVisibility(View.VISIBLE);
					m_layoutNews.startAnimation(m_popupAnim);
				} else {
					Toast toast = Toast.makeText(
							NewsShakeActivity.this,
							"没有摇到新闻哦，重新摇一摇", Toast.LENGTH_SHORT);
					toast.show();
				}
				// Clearing the flag only here means shakes during the 3.5 s animation are ignored.
				m_bWait = false;
			}
		},SHAKE_DELAY_MILLIS);
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each array element is read as a string and parsed as a packet. An element that fails is
		// skipped silently, and later elements are still handled.
		for(int i = 0 ; i < jsonArray.length() ; ++i )
		{
			try
			{	
				String jsonString = jsonArray.getString(i);
				CmdPacket packet = new CmdPacket();
				packet.SetString(jsonString);
				OnC2SReceivedPacket(packet);
			}
			catch (Exception e)
			{

			}
		}
	}

	
	@Override
    public void OnHttpRequestError(String szErrorMsg)
    {
    	// Filters widen from city to province. For example, with both set, the first error retries
    	// with the province only, and the second retries with neither. A third error returns
    	// without a request.
    	if (!m_szCity.equals(""))
    	{
    		m_szCity = "";
    	}
    	else if (!m_szProvince.equals(""))
    	{
    		m_szProvince = "";
    	}
    	else
    	{
    		// 已无可放宽的条件，不再重试
    		return;
    	}
    	
    	JsonArrayRequest jsonArrayRequest = m_application.m_responseSuccess.GetShakeNews(m_szProvince, m_szCity);
        
        jsonArrayRequest.setTag("newsshake");
        m_queue.add(jsonArrayRequest);
    }
	
	/**
	 * Only packets with namespace XNS_IM and command SHAKE_NEWS are handled; all others are
	 * ignored.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("SHAKE_NEWS")) {
			
				OnShakeNews(InCmdPacket);
			}
		}
	}
	
	/***********************************************************************
	 * Name    : OnShakeNews
	 * Description: 网络请求的返回信息
	 **********************************************************************/
	private void OnShakeNews(CmdPacket inCmdPacket)
    {
        // An "empty" reply widens the filters in the same order as an error, but the retry goes
        // through m_IMCImpl.FetchShakeNews instead of the Volley queue. When both filters are
        // already empty, nothing is retried and m_news stays null, so the reveal shows the toast.
        if (inCmdPacket.GetAttrib("ret").equals("empty"))
        {
        	if (!m_szCity.equals(""))
        	{
        		m_szCity = "";
        		m_application.m_IMCImpl.FetchShakeNews(m_szProvince, m_szCity);
        	}
        	else if (!m_szProvince.equals(""))
        	{
        		m_szProvince = "";
        		m_application.m_IMCImpl.FetchShakeNews(m_szProvince, m_szCity);
        	}
        }
        else
        {
            // A new object is filled from the packet. Its being non-null tells the delayed check
            // that news was found.
            m_news = new ImsNews();
            m_application.m_IMCImpl.PopCmdPacketToImsNews(inCmdPacket, m_news);
            
            m_textNewsTitle.setText(m_news.m_szTitle);
            // The second line joins department, province, city and district with single spaces.
            String szType = String.format("%s %s %s %s", 
            							  m_news.m_szDepartment, m_news.m_szProvince, m_news.m_szCity, m_news.m_szDistrict);
            m_textNewsType.setText(szType);
        }
    }
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// While m_bWait is true, every event is ignored, including the update of the stored time
		// and reading.
		if( m_bWait == false ){
			long currentUpdateTime = System.currentTimeMillis();
			// lastUpdateTime starts at 0, so the first event's interval is the whole current epoch
			// time and its speed is near zero. The first reading therefore only seeds the stored
			// values.
			long timeInterval      = currentUpdateTime - lastUpdateTime;
			
			// Readings closer than 70 ms to the last accepted one are dropped without updating
			// anything. The next accepted delta therefore covers the longer gap.
			if (timeInterval < UPTATE_INTERVAL_TIME)
				return;
			
			lastUpdateTime = currentUpdateTime;
	
			// 传感器信息改变时执行该方法
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
	
			float deltaX = x - lastX;
			float deltaY = y - lastY;
			float deltaZ = z - lastZ;
	
			lastX = x;
			lastY = y;
			lastZ = z;
	
			// Speed is the length of the change vector divided by the interval in ms, times 10000.
			// For example, a change of 25 over 80 ms gives 25 / 80 * 10000 = 3125, which reaches
			// 3000 and starts a shake. The same change over 100 ms gives 2500, which does not.
			double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
					* deltaZ)/ timeInterval * 10000;
			// 达到速度阀值，开始摇
			Log.v("SensorLog", "===========log===========");
			if (speed >= SPEED_SHRESHOLD) {
				// The flag is set before Shake so further events are ignored until the reveal
				// clears it.
				m_bWait = true;
				Shake();
			}
		}
	
	}

}
