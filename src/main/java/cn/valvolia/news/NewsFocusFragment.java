/*
 * Shows a paged, pull-to-refresh list of top news under a header that holds a search bar and a
 * two-image rotating banner. Each page is requested through the application's Volley queue with
 * the tag "news". The result comes back through OnHttpRequestSuccess as an array of command
 * strings; each string is parsed into a CmdPacket and routed to OnFetchNewsList, which appends one
 * row. m_nStartRow moves forward by m_nRowCount on every fetch, so a refresh first resets it to 0
 * while load-more continues from where it stopped. A single-thread scheduled executor advances the
 * banner index off the main thread and posts message 1 to m_Handler, which turns the ViewPager
 * page on the main thread.
 */
package cn.valvolia.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsNews;
import cn.valvolia.main.Login;
import cn.valvolia.personal.NewsShakeActivity;
import cn.valvolia.view.AsyncImageLoader;
import cn.valvolia.view.ProgressWheel;
import cn.valvolia.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Implements IReflashListener so the list can call back for pull-to-refresh and load-more, and
 * IHttpRequest so the application's response dispatcher can deliver request results once this
 * fragment registers as a listener.
 */
public class NewsFocusFragment extends Fragment implements ReFlashListView.IReflashListener, IHttpRequest{

	/**
	 * MyAdapter reads this field on every call instead of keeping its own copy, so replacing the
	 * list in m_Handler takes effect at the next redraw.
	 */
	private List<ImsNews> m_data;
	private MyAdapter m_adapter;
	private ReFlashListView m_List;
	/**
	 * Row offset of the next page to request. With m_nRowCount at 8, the first fetch asks for rows
	 * from 0, the next from 8, then 16.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 8;
	/**
	 * The place, department, province and city filters stay empty here; they are sent with every
	 * list request and passed on to NewsViewActivity.
	 */
	private String m_szPlace = "";
	private String m_szDepartment = "";
	private String m_szProvince = "";
	private String m_szCity = "";
	private DisplayImageOptions options;
	private ImageLoader mImageLoader;
	private ProgressWheel m_progressWheel;
	private TextView m_textLoad;
	/**
	 * Becomes true once the first response or error arrives, so a recreated view skips the loading
	 * wheel.
	 */
	private boolean m_bRunning = false;
	private ImageView m_imageLogo;
	private MyApplication m_application;
	private RequestQueue m_queue;
	private String m_szTime;
	/**
	 * True only between onResume and onPause; favourite toasts are shown only while it is true.
	 */
	private boolean m_bShow = true;
	private LinearLayout m_linearSearch;
	private ViewPager adViewPager;
	private List<ImageView> imageViews;// 滑动的图片集合
	/**
	 * Target size in pixels sent to GetImageUrl for list thumbnails: 100dp high and 50dp wide.
	 */
	private int m_nImageHeight;
	private int m_nImageWidth;
	private List<View> dots; // 图片标题正文的那些点
	private View dot0, dot1, dot2, dot3, dot4;
	/**
	 * A new executor is created in every onCreateView and shut down in onDestroyView.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Written by ScrollTask on the executor thread and by MyPageChangeListener on the main thread.
	 */
	private int currentItem = 0; // 当前图片的索引号
	/**
	 * Set while an add-favourite request is pending, so the next OnHttpRequestError is read as
	 * that request's result.
	 */
	private boolean m_bFavorite = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_application = (MyApplication) getActivity().getApplication();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		if (m_data == null) {
			m_data = new ArrayList<ImsNews>();
		}
		
		m_adapter = new MyAdapter(getActivity());
		// The header label shown by the list's refresh view; it is rebuilt each time a
		// pull-to-refresh finishes.
		SimpleDateFormat	sdf = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
	    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
	    m_szTime = sdf.format(curDate);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_main_slide, container, false);
		View vHead = LayoutInflater.from(getActivity()).inflate(R.layout.banner, null);
		
		m_List = (ReFlashListView)v.findViewById(R.id.list_news);
		m_progressWheel = (ProgressWheel) v.findViewById(R.id.progressBarTwo);
		m_textLoad = (TextView)v.findViewById(R.id.text_load);
		m_imageLogo = (ImageView)v.findViewById(R.id.image_logo);
		m_linearSearch = (LinearLayout) vHead.findViewById(R.id.linear_search);
		
		m_queue = m_application.getmRequestQueue();
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		// On the first creation the wheel spins until data or an error arrives; if a response has
		// already come in, the loading indicators are hidden at once.
		if( m_bRunning == false )
		{
			m_progressWheel.resetCount();
			m_progressWheel.spin();
			
		}else
		{
			m_progressWheel.setVisibility(View.GONE);
			m_textLoad.setVisibility(View.GONE);
			m_imageLogo.setVisibility(View.GONE);
		}
		
		m_nImageHeight = CMTool.dip2px(getActivity(), 100.0f);
		m_nImageWidth = CMTool.dip2px(getActivity(), 50.0f);
		imageViews = new ArrayList<ImageView>();
		dots = new ArrayList<View>();
		// Only two indicator dots exist, one for each banner image built in addDynamicView.
		dot0 = vHead.findViewById(R.id.v_dot0);
		dot1 = vHead.findViewById(R.id.v_dot1);
		
		dots.add(dot0);
		dots.add(dot1);
		
		adViewPager = (ViewPager) vHead.findViewById(R.id.vp);
		adViewPager.setAdapter(new MyBannerdapter());// 设置填充ViewPager页面的适配器
		adViewPager.setOnPageChangeListener(new MyPageChangeListener());// 设置一个监听器，当ViewPager中的页面改变时调用
		
		// 动态添加Viewpager视图
		addDynamicView();
		//开始轮播线程
		startAd();
		
		// The refresh header needs its timestamp and callback set before the adapter is attached.
		m_List.ReflashTime(m_szTime);
		m_List.SetInterface(this);
		m_List.setAdapter(m_adapter);
		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) 
			{
				// 列表前面有两个头部视图
				if (arg2 < 2) {
					return;
				}
				// Two header views come before the rows, so list position 2 maps to m_data index
				// 0.
				ImsNews sMeeting = m_data.get(arg2 - 2);
				
				Intent intent = new Intent(getActivity(), NewsViewActivity.class);
				intent.putExtra("newsid", sMeeting.m_ulNewsID);
				intent.putExtra("type", "");
				intent.putExtra("place", m_szPlace);
				intent.putExtra("department", m_szDepartment);
				intent.putExtra("province", m_szProvince);
				intent.putExtra("city", m_szCity);
				intent.putExtra("topnews", "y");
				startActivity(intent);
				// The transition is applied to the parent activity, so the host activity must be
				// embedded in a parent.
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				
			}
		});
		
		// A long press on a row opens the favourite / comment popup for that row.
		m_List.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				int[] location = new int[2];
				arg1.getLocationInWindow(location);
				// The popup is placed at the row's horizontal centre and top edge; the position is
				// shifted by the two header views, as in the click handler.
				m_adapter.showPop(arg1, location[0] + arg1.getWidth() / 2, location[1], arg2 - 2);
				return true;
			}
		});
		
		m_linearSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NewsSearchActivity.class));
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		m_List.addHeaderView(vHead);		
		return v;
	}
	
	/**
	 * 添加显示的View
	 */
	private void addDynamicView() {
		// 动态添加图片和下面指示的圆点
		// 初始化图片资源
		for (int i = 0; i < 2; i++) {
			// Page 0 gets the first banner image and page 1 the second; the matching dot is made
			// visible for each page.
			ImageView view = new ImageView(getActivity());
			if(i == 0){
				view.setBackgroundResource(R.drawable.image_first);
			}else{
				view.setBackgroundResource(R.drawable.image_second);
			}
			imageViews.add(view);
			dots.get(i).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 轮播广告
	 */
	private void startAd() {
		// 5秒后开始，每10秒切换一次图片显示
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The task runs on the executor's thread, so it only updates the index and leaves the page
		// change to the main thread.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 10,
				TimeUnit.SECONDS);
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load happens here because the list, adapter and progress views exist by this
		// point.
		RefreshNewsList();
	}

	public void setUserVisibleHint(boolean isVisibleToUser)
	 {
		 if(isVisibleToUser)
		 {
			 if(m_data != null && m_data.size() == 0)
			 {
				 // When the page becomes visible with no rows yet, the reload goes through
				 // m_Handler so it runs on the main thread with the paging reset to row 0. Before
				 // onCreate (m_data still null) onActivityCreated makes the first load.
				 m_Handler.obtainMessage(0).sendToTarget();
			 }
		 }

		 super.setUserVisibleHint(isVisibleToUser);
	 }
	 
    @Override  
     public void onResume() {  
          super.onResume();  
          // The toast in OnAddFavorite depends on this flag.
          m_bShow = true;
     }  
          
     @Override  
     public void onPause() {  
          super.onPause();  
          m_bShow = false;

     }
     
     public void onDestroyView()
     {
    	 super.onDestroyView();
    	 // Cancelling by tag stops Volley from delivering pending list and favourite responses to
    	 // views that are gone.
    	 m_queue.cancelAll("news");
    	 m_queue.cancelAll("addfavorite");
    	 // Stops further ScrollTask runs; the next onCreateView starts a new executor.
    	 scheduledExecutorService.shutdown();
    	 m_application.m_responseSuccess.RemovePacketNotifyListener(this);    	 
     }
     
 	/**
 	 * Created with the thread that builds the fragment, so its messages are handled on the main
 	 * thread. Message 0 resets paging to the first 8 rows, swaps in an empty list, fetches, and
 	 * re-attaches the adapter. Message 1 shows the banner page chosen by ScrollTask.
 	 */
 	Handler m_Handler = new Handler(){
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 0:
				
				m_nStartRow = 0;
				m_nRowCount = 8;
				m_data = new ArrayList<ImsNews>();
				FetchNewsList();
				
				m_List.setAdapter(m_adapter);
				
				break;
			case 1:
				adViewPager.setCurrentItem(currentItem);
			
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
 
	/**
	 * Only packets in the XNS_IM namespace with the FETCH_NEWS_LIST command are handled; all
	 * others are ignored.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
     	String szXNS = InCmdPacket.GetXns();
     	String szCmd = InCmdPacket.GetCmd();
     	if( szXNS.equals("XNS_IM") == true && szCmd.equals("FETCH_NEWS_LIST") == true)
     	{
     		OnFetchNewsList(InCmdPacket);
     	}
    }
      
 	/**
 	 * Each packet carries one news item, so a page of 8 arrives as up to 8 calls. A packet whose
 	 * ret attribute is "empty" adds no row but still hides the loading indicators.
 	 */
 	private void OnFetchNewsList(CmdPacket InCmdPacket)
 	{
 		m_bRunning = true;
 		
 		m_progressWheel.stopSpinning();
 		m_progressWheel.setVisibility(View.GONE);
 		m_textLoad.setVisibility(View.GONE);
 		m_imageLogo.setVisibility(View.GONE);
 		
 		if( InCmdPacket.GetAttrib("ret").equals("empty"))
 		{
 			return;
 		}
 			
		ImsNews sMeeting = new ImsNews();
		// Fills the news fields and the nested comment object from the same packet before the row
		// is added.
		m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, sMeeting);
		m_application.m_IMCImpl.PopCmdPacketToImsNewsComment(InCmdPacket, sMeeting.m_imsNewsComment);					
		m_data.add(sMeeting);
		
		m_adapter.notifyDataSetChanged();
 	}
 	
	/**
	 * Clears the existing list in place and notifies the adapter before fetching, so old rows
	 * disappear at once. Unlike message 0 it keeps m_nRowCount as it is.
	 */
	private void RefreshNewsList()
	{
		m_nStartRow = 0;
		m_data.clear();
		m_adapter.notifyDataSetChanged();
		
		FetchNewsList();
	}
	
 	private void FetchNewsList()
 	{
 		JsonArrayRequest mJsonArrayRequest = m_application.m_responseSuccess.GetNewsList(m_nStartRow, m_nRowCount, "", m_szPlace, m_szDepartment, m_szProvince, m_szCity, "", "", "", "","Y");
 		// The offset moves forward as soon as the request is queued, not when its rows arrive.
 		m_nStartRow += m_nRowCount;
 		// The tag lets onDestroyView cancel the request.
 		mJsonArrayRequest.setTag("news");	
 		m_queue.add(mJsonArrayRequest);
 	}
 	
 	/**
 	 * The reply is matched by substring: text containing "ok" reports success, "exist" reports
 	 * already saved, and any other text shows nothing.
 	 */
 	private void OnAddFavorite(String szResut)
 	{
 		if( m_bShow == true)
 		{
 			if( szResut.contains("ok") == true )
 			{
 				Toast toast = Toast.makeText(getActivity(),"收藏成功", Toast.LENGTH_SHORT);
				toast.show();
 			}
 			else if( szResut.contains("exist") == true)
 			{
 				Toast toast = Toast.makeText(getActivity(),"已经收藏", Toast.LENGTH_SHORT);
				toast.show();
 			}
 		}
 	}

	@Override
	public void onReflash()
	{
		  // After 500 ms the list reloads and the header timestamp is renewed. The refresh
		  // animation ends at once, before the new rows arrive.
		  Handler handler = new Handler();
		  handler.postDelayed(new Runnable() {	  
			  @Override
			  public void run() {
				  RefreshNewsList();
				  
				  SimpleDateFormat	sdf = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				  Date curDate = new Date(System.currentTimeMillis());//获取当前时间
				  m_szTime = sdf.format(curDate);

				  m_List.ReflashComplete();	  
				  m_List.ReflashTime(m_szTime);

			  }
		  }, 500);
	}

	@Override
	public void onLoadMore()
	{
		  // After 500 ms the next page is requested from the current m_nStartRow, and the footer
		  // is released without waiting for the response.
		  Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	FetchNewsList();
		    	m_List.LoadMoreComplete();
		    }
		  }, 500);
	}
	
	/**
	 * Binds m_data rows to list items and owns the single long-press popup. m_posNews records
	 * which row that popup acts on.
	 */
	private class MyAdapter extends BaseAdapter{

		private LayoutInflater inflater = null;
		private ViewHolder holder = null;
		private int m_posNews;
		private PopupWindow popupWindow;
		private AsyncImageLoader imageLoader;
		

		public MyAdapter(Context context) {
			super();
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			initPopWindow();
			imageLoader = new AsyncImageLoader(context);
		}

		@Override
		public int getCount() {
			return m_data.size();
		}

		/**
		 * getItem and getItemId return placeholders; the click handlers index m_data directly
		 * instead.
		 */
		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ImsNews sMeeting = m_data.get(arg0);
			holder = null;	
			
			// A new row view is inflated and its subviews cached in a ViewHolder tag; a recycled
			// view reuses the cached holder.
			if(arg1 == null){
				
				holder = new ViewHolder();
				arg1 = LayoutInflater.from(getActivity()).inflate(R.layout.list_top_news_item,
						null);
				
				holder.m_textName = (TextView) arg1.findViewById(R.id.text_name);
				holder.m_textReleastTime = (TextView) arg1.findViewById(R.id.text_release_time);
				holder.m_textContent = (TextView) arg1.findViewById(R.id.text_content);
				holder.m_textCommentCount = (TextView) arg1.findViewById(R.id.text_comment_count);
				holder.m_imageDetail = (ImageView) arg1.findViewById(R.id.image_detail);
				
				arg1.setTag(holder);
				
			}else{
				
				holder = (ViewHolder) arg1.getTag();
				
				int first = m_List.getFirstVisiblePosition();
	            int last = m_List.getLastVisiblePosition();
	            // When a recycled view is bound just below the last visible position, it slides in
	            // if more than 2 positions are visible (row without comment text) or more than 1
	            // (row with comment text). For example, with first 3 and last 6 a row without
	            // comment text bound at 7 gives 6 - 3 = 3 > 2, so it is animated.
	            if(arg0 == last+1){
	            	if( sMeeting.m_imsNewsComment.m_szComment.equals("") == true )
	            	{
	            		if( last - first  > 2  ) {
	        				arg1.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.slide_bottom_to_top));
	        			}
	            	}else
	            	{
	            		if( last - first  > 1  ) {
	        				arg1.setAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.slide_bottom_to_top));
	        			}
	            	}
	            }          
			}
					
			holder.m_textName.setText(sMeeting.m_szTitle);
			
			// A non-blank picture name shows the thumbnail and hides the text; otherwise the text
			// is shown.
			String szPic = sMeeting.m_szPic.trim();
			if( !"".equals(szPic))
			{
				holder.m_textContent.setVisibility(View.GONE);
				holder.m_imageDetail.setVisibility(View.VISIBLE);
				
				String szSrcPic = m_application.m_responseSuccess.GetImageUrl(szPic, m_nImageWidth, m_nImageHeight);
				holder.m_imageDetail.setTag(szSrcPic);
				// The loading placeholder is shown first; a non-null bitmap returned by loadImage
				// replaces it right away.
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				
                if (!TextUtils.isEmpty(szSrcPic)) {
                    Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail, szSrcPic);
                    if (bitmap != null) {
                        holder.m_imageDetail.setImageBitmap(bitmap);
                    }
                }	
			}else
			{
				holder.m_imageDetail.setVisibility(View.GONE);
				holder.m_textContent.setVisibility(View.VISIBLE);
				
				String szContent = sMeeting.m_szContent.trim();
				if( szContent.contains("\n\n") == true)
				{
					if( szContent.equals("\n\n") == false )
					{
						// Text split by blank lines drops its first paragraph and joins the rest,
						// so "A\n\nB\n\nC" shows "BC"; a single piece is shown as it is.
						String array[] = szContent.split("\n\n");
						String szTemp = "";
						if( array.length >= 2)
						{
							for(int i=1;i<array.length;i++)
							{
								szTemp += array[i];
							}
						}else
						{
							szTemp = array[0];
						}
						
						szTemp = szTemp.replace("\n\n", "");
						holder.m_textContent.setText(szTemp.trim());
					}	
				}else
				{
					holder.m_textContent.setText(szContent);
				}
			}
			
			// The comment count is shown as a plain number.
			holder.m_textCommentCount.setText(String.valueOf(sMeeting.m_ulCommentCount));

			// Items of type "中央" show date and department; all others show the date followed by
			// province, city and district run together.
			if( sMeeting.m_szType.equals("中央") == true )
			{
				String sz = String.format("%s %s", CMTool.getNewsFormatedTime(sMeeting.m_ulDate), sMeeting.m_szDepartment);
				holder.m_textReleastTime.setText(sz);			
			}else
			{
				String szType =  String.format("%s %s%s%s", CMTool.getNewsFormatedTime(sMeeting.m_ulDate), sMeeting.m_szProvince, sMeeting.m_szCity, sMeeting.m_szDistrict );
				holder.m_textReleastTime.setText(szType);	
			}

			return arg1;
		}
		
		/**
		 * Built once in the adapter's constructor and reused for every long press. If the user is
		 * not logged in, each button opens Login with mark "login" and the popup stays open.
		 */
		private void initPopWindow() {
			View popView = inflater.inflate(R.layout.listview_pop, null);     
			LinearLayout m_layoutFavourite = (LinearLayout)popView.findViewById(R.id.layout_favourite);
			LinearLayout m_layoutComment = (LinearLayout)popView.findViewById(R.id.layout_comment);

			m_layoutFavourite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if( m_application.IsLogin() == true) 
					{
						// Uses the session id and the news id of the row stored by showPop.
						m_bFavorite = true;
						JsonArrayRequest mJsonArrayRequest = m_application.m_responseSuccess.AddFavorite(m_application.m_szSessionId, m_data.get(m_posNews).m_ulNewsID);
				       	mJsonArrayRequest.setTag("addfavorite");
				       	m_queue.add(mJsonArrayRequest);
				       	popupWindow.dismiss();
					}
					else
					{
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("mark", "login");
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
					
				}
			});
			
			m_layoutComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if( m_application.IsLogin() == true) 
					{
						Intent intent = new Intent(getActivity(), NewsCommentActivity.class);
						// The comment screen receives the web news id, not the id used to open the
						// article.
						intent.putExtra("web_newsid", m_data.get(m_posNews).m_ulWebNewsID);
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						popupWindow.dismiss();
					}else{
						Intent intent = new Intent(getActivity(), Login.class);
						intent.putExtra("mark", "login");
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}	
				}
			});
			
			// Sized to its content, with a transparent background and the menu animation style.
			popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置背景
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			// 设置动画
			popupWindow.setAnimationStyle(R.style.PopMenuAnimation);
		}

		public void showPop(View parent, int x, int y, int postion){
			// The row index is stored before showing so the popup buttons act on this row.
			m_posNews = postion;
			//将pop显示到parent上
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x-20, y);
			// Focus and outside touch are set after the popup is shown, and update() applies them
			// to the visible popup.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();
			popupWindow.isShowing();
		}
		
		private class ViewHolder {
			public TextView m_textName;
			public TextView m_textReleastTime;
			public TextView m_textContent;
			public TextView m_textCommentCount;
			public ImageView m_imageDetail;
		}
		
	}
	
	/**
	 * Each array element is one command string. An element that throws while being read or handled
	 * is skipped, so the rest of the page still loads.
	 */
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		
		for (int i = 0; i < jsonArray.length(); i++) 
		{
			try {
				String szCmd = (String) jsonArray.getString(i);
				CmdPacket InCmdPacket = new CmdPacket();
				InCmdPacket.SetString(szCmd);
				this.OnC2SReceivedPacket(InCmdPacket);
			}catch( Exception ex)
			{
				continue;
			}

		}
		
	}

	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		if( m_bFavorite == true)
		{
			OnAddFavorite(szErrorMsg);
			m_bFavorite = false;
		}
		
		m_bRunning = true;

		m_progressWheel.stopSpinning();
 		m_progressWheel.setVisibility(View.GONE);
 		m_textLoad.setVisibility(View.GONE);
 		m_imageLogo.setVisibility(View.GONE);
	}
	
	/**
	 * 填充ViewPager页面的适配器
	 */
	private class MyBannerdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Matches the two ImageViews built by addDynamicView.
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Pages reuse the prebuilt ImageViews. Page 0 opens NewsShakeActivity and page 1 calls
			// SelectMeeting, so the host activity must be a MainPageActivity.
			ImageView iv = imageViews.get(position);
			((ViewPager) container).addView(iv);
			
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if( position == 0){
						startActivity(new Intent(getActivity(), NewsShakeActivity.class));
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else{						
						MainPageActivity activity = (MainPageActivity) getActivity();
						activity.SelectMeeting();
					}
				}
			});
			return iv;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its own ImageView, so identity comparison is enough.
			return arg0 == (arg1);
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

	}

	/**
	 * ViewPager的监听器 当ViewPager中页面的状态发生改变时调用
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		//标识上一个点所在页面
		private int oldPosition = 0;
		
		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Moves the focused dot from the previous page to this one and syncs currentItem, so the
		 * auto-rotation continues from a page the user swiped to.
		 */
		public void onPageSelected(int position) {
			currentItem = position;

			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			
			oldPosition = position;
			
		}
	}


	/**
	 * 轮播切换任务
	 */
	private class ScrollTask implements Runnable {

		/**
		 * Runs on the executor thread every 10 seconds and wraps around the image count: from
		 * index 1 with two images, (1 + 1) % 2 gives 0. The page change itself is posted to
		 * m_Handler as message 1.
		 */
		public void run() {
			synchronized (adViewPager) {
				currentItem = (currentItem + 1) % imageViews.size();
				m_Handler.sendEmptyMessage(1);
			}
		}
	}
	
}
