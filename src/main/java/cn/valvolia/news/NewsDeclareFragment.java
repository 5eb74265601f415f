/*
 * Shows a paged, pull-to-refresh list of news items requested with the type "申报快讯", filtered by
 * place, department, province, city, district and type. FetchTypeNewsList queues a Volley request
 * tagged "newsdeclare". The JSON array that comes back reaches OnHttpRequestSuccess, which turns
 * each element into a CmdPacket. OnC2SReceivedPacket then sends XNS_IM / FETCH_TYPE_NEWS_LIST
 * packets to OnFetchNewsList, which appends one ImsNews to m_declareList and notifies the adapter.
 * The filter is saved through SetMgr under "declare" as dash-separated text and read back when the
 * page becomes visible with an empty list. A tap opens NewsViewActivity, and a long press opens a
 * favourite / comment popup.
 */
package cn.valvolia.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import cn.valvolia.personal.SetMgr;
import cn.valvolia.view.AsyncImageLoader;
import cn.valvolia.view.NewsSelectDialog;
import cn.valvolia.view.ProgressWheel;
import cn.valvolia.view.ReFlashListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class NewsDeclareFragment extends Fragment implements IHttpRequest,ReFlashListView.IReflashListener {
	/**
	 * private data
	 */
    private MyApplication m_application;
    /**
     * Adapter over m_declareList; it also owns the long-press popup and the thumbnail loader.
     */
    private MyAdapter m_adapter;
    /**
     * Backs the adapter; adapter row i is list row i+1, because the list's first row is its
     * refresh header.
     */
    private List<ImsNews> m_declareList;
    private ReFlashListView m_List;
    /**
     * Refresh label text ("更新于" plus the time) shown in the list header; it is restamped after
     * each pull refresh.
     */
    private String m_szTime;
    private TextView m_textSelect;
    private EditText m_editRegion;
    /**
     * The six filter parts below are sent with every list request; an empty part is left out of
     * the label shown in m_editRegion.
     */
    private String m_szPlace="";
	private String m_szDepartment="";
	private String m_szProvince="";
	private String m_szCity="";
	private String m_szDistrict="";
	private String m_szType="";
	/**
	 * Offset of the next page to request; FetchTypeNewsList advances it when the request is
	 * queued, not when the response arrives.
	 */
	private int m_nStartRow=0;
	/**
	 * Page size. For example, the first fetch asks for rows 0 to 7 and the next for rows 8 to 15.
	 */
	private int m_nRowCount=8;
	private ProgressWheel m_progressWheel;
	private TextView m_textLoad;
	private ImageView m_imageLogo;
	/**
	 * Becomes true once any list response or error has arrived; a recreated view then hides the
	 * loading indicator instead of spinning it.
	 */
	private boolean m_bRunning=false;
	/**
	 * True between onResume and onPause; OnAddFavorite shows toasts only while this holds.
	 */
	private boolean m_bShow=true;
	/**
	 * Set when a favourite request is queued and cleared in OnHttpRequestError after that
	 * request's result has been handled there.
	 */
	private boolean m_bFavorite=false;//是否正在添加收藏
	private RequestQueue m_queue;
	/**
	 * Thumbnail size in pixels passed to GetImageUrl: 100dp high and 50dp wide, converted for the
	 * screen density.
	 */
	private int m_nImageHeight;
	private int m_nImageWidth;
	/**
	 * Message 0 starts a fresh first load: it resets paging, restores the saved filter, requests
	 * page one and reattaches the adapter.
	 */
	Handler m_Handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				m_nStartRow=0;
				m_nRowCount=8;
				m_declareList = new ArrayList<ImsNews>();
				String szDeclare=SetMgr.GetString("declare","");
				if(szDeclare!=null&&!szDeclare.equals("")){
					String[] szDeclareList=szDeclare.split("-");
					m_szPlace=szDeclareList[0].trim();
					m_szDepartment=szDeclareList[1].trim();
					m_szProvince=szDeclareList[2].trim();
					m_szCity=szDeclareList[3].trim();
					m_szDistrict=szDeclareList[4].trim();
					m_szType=szDeclareList[5].trim();
					// Builds the label: place first, then each non-empty part prefixed with "-".
					// For example place "P", province "Q", type "T", others empty gives "P-Q-T";
					// all parts empty gives "全部".
					String szTypeTemp=m_szType.equals("")?"":"-"+m_szType;
					String szDepTemp=m_szDepartment.equals("")?"":"-"+m_szDepartment;
					String szProvTemp=m_szProvince.equals("")?"":"-"+m_szProvince;
					String szCityTemp=m_szCity.equals("")?"":"-"+m_szCity;
					String szDistrictTemp=m_szDistrict.equals("")?"":"-"+m_szDistrict;
					String szNewsSelect=m_szPlace+szDepTemp+szProvTemp+szCityTemp+szDistrictTemp+szTypeTemp;
					if(szNewsSelect==null||szNewsSelect.equals(""))
						m_editRegion.setText("全部");
					else
						m_editRegion.setText(szNewsSelect);
				}
				// m_nStartRow was reset to 0 above, so this requests the first page with the
				// restored filter.
				FetchTypeNewsList();
				m_List.setAdapter(m_adapter);
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_application=(MyApplication)getActivity().getApplication();
        // The list is created only when missing, so an existing list is kept if onCreate runs
        // again on the same instance.
        if(m_declareList==null)
        	m_declareList=new ArrayList<ImsNews>();
        m_adapter=new MyAdapter(getActivity());
        SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		m_szTime = format.format(curDate);
    }
    @Override
 	public View onCreateView(LayoutInflater inflater,
 			ViewGroup container, Bundle savedInstanceState) {
 		View view = inflater.inflate(R.layout.fragment_news_list,container, false);
 		m_List=(ReFlashListView)view.findViewById(R.id.list_news);
 		m_textSelect=(TextView)view.findViewById(R.id.text_select);
 		m_editRegion=(EditText)view.findViewById(R.id.edit_region);
 		m_progressWheel=(ProgressWheel)view.findViewById(R.id.progressBarTwo);
 		m_textLoad=(TextView)view.findViewById(R.id.text_load);
 		m_imageLogo=(ImageView)view.findViewById(R.id.image_logo);
 		// Before any response the wheel spins. Once a response has arrived (m_bRunning), the
 		// loading views are hidden straight away.
 		if(!m_bRunning){
 			m_progressWheel.resetCount();
 	        m_progressWheel.spin();
 		}else{
 			m_progressWheel.setVisibility(View.GONE);
 			m_textLoad.setVisibility(View.GONE);
 			m_imageLogo.setVisibility(View.GONE);
 		}
 		m_nImageHeight=CMTool.dip2px(getActivity(), 100);
		m_nImageWidth=CMTool.dip2px(getActivity(), 50);
 		m_queue=m_application.getmRequestQueue();
 		// Registers for list and favourite responses; onDestroyView removes the listener, so the
 		// two calls must stay paired.
 		m_application.m_responseSuccess.AddPacketNotifyListener(this);
 		m_List.ReflashTime(m_szTime);
 	    m_List.SetInterface(this);
 		m_List.setAdapter(m_adapter);
		// A long press on a row opens the favourite / comment popup for that row.
		m_List.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				int[] location = new int[2];
				arg1.getLocationInWindow(location);
				// Passes the row's horizontal centre and its top edge in window coordinates. The
				// position is reduced by one to skip the refresh header.
				m_adapter.showPop(arg1, location[0] + arg1.getWidth() / 2, location[1], arg2 - 1);
				return true;
			}
		});
 		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// 列表首项是下拉刷新头部，故位置减一
				ImsNews imsNews =m_declareList.get(arg2 -1);
				// The current filter goes along with the news id to the detail screen.
				Intent intent=new Intent(getActivity(),NewsViewActivity.class);
				intent.putExtra("newsid", imsNews.m_ulNewsID);
				intent.putExtra("type", "申报快讯");
				intent.putExtra("place", m_szPlace);
				intent.putExtra("department", m_szDepartment);
				intent.putExtra("province", m_szProvince);
				intent.putExtra("city", m_szCity);
				startActivity(intent);
				// The transition is set on the parent activity, so the host activity must be
				// embedded in one for getParent to be non-null.
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
 			
 		});
 		m_textSelect.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The dialog's SelectType override stores the chosen filter, updates the label,
				// saves it, reloads the list from row 0, and then passes the dash-prefixed parts
				// (with the place unprefixed) on to the base method.
				NewsSelectDialog m_dialogSelect=new NewsSelectDialog(getActivity(),R.style.myDialogTheme,m_application)
				{

					@Override
					public void SelectType(String szType, String szDepartment,String szPlace,
							String szProvince, String szCity,String szDistrinct) {
						NewsDeclareFragment.this.m_szType=szType;
						NewsDeclareFragment.this.m_szPlace=szPlace;
						NewsDeclareFragment.this.m_szDepartment=szDepartment;
						NewsDeclareFragment.this.m_szProvince=szProvince;
						NewsDeclareFragment.this.m_szCity=szCity;
						NewsDeclareFragment.this.m_szDistrict=szDistrinct;
						String szTypeTemp=szType.equals("")?"":"-"+szType;
						String szDepTemp=szDepartment.equals("")?"":"-"+szDepartment;
						String szProvTemp=szProvince.equals("")?"":"-"+szProvince;
						String szCityTemp=szCity.equals("")?"":"-"+szCity;
						String szDistrictTemp=szDistrinct.equals("")?"":"-"+szDistrinct;
						String szNewsSelect=szPlace+szDepTemp+szProvTemp+szCityTemp+szDistrictTemp+szTypeTemp;
						if(szNewsSelect==null||szNewsSelect.equals(""))
							NewsDeclareFragment.this.m_editRegion.setText("全部");
						else
							NewsDeclareFragment.this.m_editRegion.setText(szNewsSelect);
						SetMgr.PutString("declare", NewsDeclareFragment.this.m_szPlace+" -"+NewsDeclareFragment.this.m_szDepartment+" -"+NewsDeclareFragment.this.m_szProvince+" -"+NewsDeclareFragment.this.m_szCity+" -"+NewsDeclareFragment.this.m_szDistrict+" -"+NewsDeclareFragment.this.m_szType+" ");
						RefreshNewsList();
						super.SelectType(szTypeTemp, szDepTemp, szPlace, szProvTemp, szCityTemp, szDistrictTemp);
					}
					
				};
				m_dialogSelect.show();
				m_dialogSelect.setCanceledOnTouchOutside(true);
				Window m_dialogWindow = m_dialogSelect.getWindow();

				// Only the gravity is changed here, so the dialog is anchored at the top-left
				// corner.
				WindowManager.LayoutParams lp = m_dialogWindow
						.getAttributes(); // 获取对话框当前的参数值
				m_dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);

				m_dialogWindow.setAttributes(lp);

				// frame.top is the status bar height, measured from the activity's visible display
				// frame.
				Rect frame = new Rect();
				getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int m_nStatusBarHeight = frame.top;
				Window dialogWindow = m_dialogSelect.getWindow();
				WindowManager m = getActivity().getWindowManager();
				Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
				android.view.WindowManager.LayoutParams p = dialogWindow
						.getAttributes(); // 获取对话框当前的参数值
				p.width = d.getWidth(); // 宽度设置为屏幕宽度
				// Height is the full screen minus the status bar minus 48dp. For example, a 1920px
				// screen with a 75px status bar at density 3 gives 1920 - 75 - 144 = 1701px.
				int height=d.getHeight()-m_nStatusBarHeight-CMTool.dip2px(getActivity(), 48);
				p.height=height;
				dialogWindow.setAttributes(p);
				m_dialogSelect.getWindow().setWindowAnimations(R.style.AnimTop);
			}
			
		});
        return view;
    }
	@Override
	public void onResume() {
		super.onResume();
		m_bShow=true;
	}
	@Override
	public void onPause() {
		super.onPause();
		m_bShow=false;
	}
	/**
	 * The first load is done lazily: it starts only when the page becomes visible with no items.
	 * It is sent as message 0, so it runs later on the handler's queue rather than inside this
	 * call. An empty result leaves the list empty, so the load is tried again the next time the
	 * page becomes visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if(isVisibleToUser&&(m_declareList==null||m_declareList.size()==0)){
			m_Handler.obtainMessage(0).sendToTarget();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels only queued requests tagged "newsdeclare"; favourite requests use a different
		// tag.
		m_queue.cancelAll("newsdeclare");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
    /**
     * Routes a response packet by namespace and command; any other packet is ignored.
     */
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if(szXNS.equals("XNS_IM")){
			if(szCmd.equals("FETCH_TYPE_NEWS_LIST")){
				OnFetchNewsList(InCmdPacket);
			}
		}
	}
	/**
	 * Every list response, empty or not, stops and hides the loading indicator. A non-empty packet
	 * with the declare type adds exactly one item.
	 */
	private void OnFetchNewsList(CmdPacket InCmdPacket){
		m_bRunning=true;
    	m_progressWheel.stopSpinning();
   	 	m_progressWheel.setVisibility(View.GONE);
   	 	m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
		String szRet = InCmdPacket.GetAttrib("ret");
		String szType=InCmdPacket.GetAttrib("type");
		// A "ret" of "empty" means no item; the list and offset are left as they are.
		if(szRet.equals("empty"))
			return;
		if(szType.equals("申报快讯")){
			ImsNews imsNews=new ImsNews();
			m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket,imsNews);
			m_application.m_IMCImpl.PopCmdPacketToImsNewsComment(InCmdPacket, imsNews.m_imsNewsComment);
			m_declareList.add(imsNews);
			m_adapter.notifyDataSetChanged();
		}
	}
    //刷新申报快讯列表
  	private void RefreshNewsList(){
  		m_nStartRow=0;
  		m_declareList.clear();
  		m_adapter.notifyDataSetChanged();
  		FetchTypeNewsList();
  	}
	//获取新闻列表
	private void FetchTypeNewsList(){
		// Uses the current offset and then advances it at once, so a later onLoadMore asks for the
		// following page even if this response is still pending.
		JsonArrayRequest request=m_application.m_responseSuccess.GetTypeNewsList(m_nStartRow, m_nRowCount, "申报快讯", m_szType, m_szPlace, m_szDepartment, m_szProvince, m_szCity, m_szDistrict);
		m_nStartRow+=m_nRowCount;
		request.setTag("newsdeclare");
		m_queue.add(request);
	}
	private class MyAdapter extends BaseAdapter {

		private class ViewHolder {
			public TextView m_textName;
			public TextView m_textReleastTime;
			public TextView m_textContent;
			public TextView m_textCommentCount;
			public ImageView m_imageDetail;
		}
		private LayoutInflater inflater = null;

		private ViewHolder holder = null;
		private AsyncImageLoader imageLoader;
		private PopupWindow popupWindow;
		/**
		 * List index (header already subtracted) of the row whose popup is showing; both popup
		 * actions use it.
		 */
		private int m_posNews;
		
		public MyAdapter(Context context) {
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			InitPopWindow();
			imageLoader=new AsyncImageLoader(context);
		}

		@Override
		public int getCount() {
			return m_declareList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Fills a row from m_declareList. A reused view may get a slide-up animation, and the row
		 * shows either a thumbnail or a text excerpt, followed by a date and source line.
		 */
		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			holder=null;
			final int position = i ;
			final ImsNews imsNews = m_declareList.get(i);
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView=LayoutInflater.from(getActivity()).inflate(R.layout.list_top_news_item, null);
				holder.m_textName=(TextView)convertView.findViewById(R.id.text_name);
				holder.m_textReleastTime=(TextView)convertView.findViewById(R.id.text_release_time);
				holder.m_textContent=(TextView)convertView.findViewById(R.id.text_content);
				holder.m_textCommentCount=(TextView)convertView.findViewById(R.id.text_comment_count);
				holder.m_imageDetail=(ImageView)convertView.findViewById(R.id.image_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// The animation applies only to the row just below the last visible one. It needs
				// more than two visible rows, or more than one when the item carries a comment.
				int firstPosition = m_List.getFirstVisiblePosition();
				int lastPosition = m_List.getLastVisiblePosition();
				if (position==lastPosition+1&&imsNews.m_imsNewsComment.m_szComment.equals("")) {
					if(lastPosition-firstPosition>2){
						convertView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top));
					}
				}else if(position==lastPosition+1&&!imsNews.m_imsNewsComment.m_szComment.equals("")){
					if(lastPosition-firstPosition>1){
						convertView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top));
					}
				}
			}
			holder.m_textCommentCount.setText(String.valueOf(imsNews.m_ulCommentCount));
			holder.m_textName.setText(imsNews.m_szTitle);
			String szPic=imsNews.m_szPic.trim();
			if(!"".equals(szPic)){
				holder.m_textContent.setVisibility(View.GONE);
				holder.m_imageDetail.setVisibility(View.VISIBLE);
				String szSrcPic=m_application.m_responseSuccess.GetImageUrl(szPic, m_nImageWidth, m_nImageHeight);
				// The placeholder is set first so a reused view never shows the previous row's
				// image; the view is tagged with its URL before loading.
				holder.m_imageDetail.setTag(szSrcPic);
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				if (!TextUtils.isEmpty(szSrcPic)) {
					Bitmap bitmapLocal = imageLoader.loadImage(holder.m_imageDetail,szSrcPic);
					// A bitmap returned at once is shown immediately; otherwise the placeholder
					// stays.
					if (bitmapLocal != null) {
						holder.m_imageDetail.setImageBitmap(bitmapLocal);
					}
				}
			}else{
				holder.m_imageDetail.setVisibility(View.GONE);
				holder.m_textContent.setVisibility(View.VISIBLE);
				String szContent=imsNews.m_szContent.trim();
				// For text split by blank lines, the first paragraph is dropped and the rest are
				// joined. For example "Head\n\nA\n\nB" shows as "AB".
				if(szContent.contains("\n\n")){
					if(!szContent.equals("\n\n")){
						String[] szNewsList=szContent.split("\n\n");
						String szTemp="";
						// 多段时跳过首段
						if(szNewsList.length>=2){
							for(int temp=1;temp<szNewsList.length;temp++)
								szTemp+=szNewsList[temp];
						}
						else szTemp=szNewsList[0];
						szTemp=szTemp.replace("\n\n", "");
						holder.m_textContent.setText(szTemp.trim());
					}
				}
				else
					holder.m_textContent.setText(szContent);
			}
			// For "中央" items the line shows the date and department; for other items it shows the
			// date followed by province, city and district with no separators.
			if(imsNews.m_szType.equals("中央")){
				String sz = String.format("%s %s",
						CMTool.getNewsFormatedTime(imsNews.m_ulDate), imsNews.m_szDepartment);
				holder.m_textReleastTime.setText(sz);
			}else{
				String szType = String.format("%s %s%s%s",
						CMTool.getNewsFormatedTime(imsNews.m_ulDate), imsNews.m_szProvince,imsNews.m_szCity,imsNews.m_szDistrict);
				holder.m_textReleastTime.setText(szType);
			}
			return convertView;
		}
		/**
		 * Builds the popup once, from the adapter's constructor. Both actions need a login:
		 * without one they open Login with mark "login" and leave the popup open.
		 */
		private void InitPopWindow() {
			View popView = inflater.inflate(R.layout.listview_pop, null);
			LinearLayout m_layoutFavourite = (LinearLayout) popView
					.findViewById(R.id.layout_favourite);
			LinearLayout m_layoutComment = (LinearLayout) popView
					.findViewById(R.id.layout_comment);
			m_layoutFavourite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(m_application.IsLogin()){
						// The flag makes OnHttpRequestError pass this request's result text to
						// OnAddFavorite.
						m_bFavorite=true;
						// m_posNews is the row showPop was given.
						JsonArrayRequest request=m_application.m_responseSuccess.AddFavorite(m_application.m_szSessionId, m_declareList.get(m_posNews).m_ulNewsID);
						request.setTag("addfavorite");
						m_queue.add(request);
						popupWindow.dismiss();
					}else{
						Intent intent=new Intent(getActivity(),Login.class);
						intent.putExtra("mark", "login");
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			m_layoutComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	if(m_application.IsLogin()){
						Intent intent=new Intent(getActivity(),NewsCommentActivity.class);
						intent.putExtra("web_newsid", m_declareList.get(m_posNews).m_ulWebNewsID);
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						popupWindow.dismiss();
					}else{
						Intent intent=new Intent(getActivity(),Login.class);
						intent.putExtra("mark", "login");
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
			popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A transparent background drawable is set for the popup window.
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setAnimationStyle(R.style.PopMenuAnimation); // 设置动画
		}
		public void showPop(View parent, int x, int y,int postion) {
			m_posNews = postion;
			// Shows 20 pixels left of the given x.
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x - 20, y);
			// Focus and outside-touch are set after the popup is shown, so update() applies them
			// to the visible popup.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();
			popupWindow.isShowing();
		}
	}
	//添加到收藏夹返回结果
	private void OnAddFavorite(String szResut){
		if(m_bShow){
			if(szResut.contains("ok")){
				Toast toast;
				toast=Toast.makeText(getActivity(), "收藏成功", Toast.LENGTH_SHORT);
				toast.show();
		    }
			else if(szResut.contains("exist")){
				Toast toast;
				toast=Toast.makeText(getActivity(), "已经收藏", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	@Override
	public void onReflash() {
		Handler handler=new Handler();
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				RefreshNewsList();
				SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				m_szTime = format.format(curDate);
				m_List.ReflashComplete();
				m_List.ReflashTime(m_szTime);
			}
			
		}, 500);
	}
	@Override
	public void onLoadMore() {
		Handler handler=new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				FetchTypeNewsList();
				m_List.LoadMoreComplete();
			}
			
		}, 500);
	}
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		for(int i=0; i<jsonArray.length(); i++){
			try{
				String szPacket = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(szPacket);
				OnC2SReceivedPacket(cmdPacket);
			}
			catch(Exception e){
			}
        }
	}
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
		if(m_bFavorite){
			OnAddFavorite(szErrorMsg);
			m_bFavorite=false;
		}
		m_bRunning=true;
		m_progressWheel.stopSpinning();
   	 	m_progressWheel.setVisibility(View.GONE);
   	 	m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
	}
}
