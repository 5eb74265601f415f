/*
 * Shows a paged, pull-to-refresh list of policy news items inside a fragment, filtered by a region
 * and type choice that is saved to preferences. A page request goes out through the shared Volley
 * queue, and the reply comes back through OnHttpRequestSuccess, where each JSON array element
 * becomes a CmdPacket. That packet passes through OnC2SReceivedPacket to OnFetchNewsList, which
 * appends one item to m_policyList and refreshes MyAdapter. The filter fields, m_policyList and
 * the m_nStartRow paging cursor are shared by the handler, the filter dialog, the refresh and
 * load-more callbacks, and the adapter.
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
import android.view.animation.Animation;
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

public class NewsPolicyFragment extends Fragment implements IHttpRequest, ReFlashListView.IReflashListener{
	
	/**
	 * Supplies the request queue, the shared response dispatcher and the login state.
	 */
	private MyApplication m_application;
	private ReFlashListView m_List;
	private MyAdapter m_adapter;
	private TextView m_textSelect,m_textLoad;
	/**
	 * Backing data for MyAdapter; the adapter reads this field on every call, so replacing the
	 * list object is picked up without a new adapter.
	 */
	private List<ImsNews> m_policyList;
	/**
	 * Offset of the next page to request; FetchTypeNewsList advances it by m_nRowCount after
	 * queuing each request, so successive requests ask for rows 0-7, 8-15 and so on.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 8;
	private RequestQueue m_queue;
	
	/**
	 * Current filter values, each empty when that level is not chosen; they are sent with every
	 * list request and forwarded to the detail screen.
	 */
	private String m_szPlace = "";
	private String m_szDepartment = "";
	private String m_szProvince = "";
	private String m_szCity = "";
	private String m_szDistrict = "";
	private String m_szType = "";
	
	/**
	 * Last refresh label shown in the list header.
	 */
	private String m_szTime;
	
	private EditText m_editRegion;
	private int m_nImageHeight;
	private int m_nImageWidth;
	private ProgressWheel m_progressWheel;
	private ImageView m_imageLogo;
	
	/**
	 * Becomes true once the first list reply or error has arrived; a recreated view then hides the
	 * loading widgets instead of spinning again.
	 */
	private boolean m_bRunning=false;
	/**
	 * True between onResume and onPause, so favourite toasts appear only while the fragment is in
	 * the foreground.
	 */
	private boolean m_bShow=true;
	/**
	 * Marks a pending add-favourite request so that only that result produces a toast.
	 */
	private boolean m_bFavorite = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_application=(MyApplication)this.getActivity().getApplication();
		
		// Created only when absent, so items survive a second onCreate on the same instance.
		if(m_policyList==null)
			m_policyList=new ArrayList<ImsNews>();
		m_adapter = new MyAdapter(getActivity());	
		SimpleDateFormat df = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		m_szTime = df.format(date);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_news_list, container, false);
		
		m_queue = m_application.getmRequestQueue();
		// Registers this fragment for HTTP results; onDestroyView removes it again, so this
		// pairing must stay balanced.
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
		
		m_List = (ReFlashListView) view.findViewById(R.id.list_news);
        m_textSelect=(TextView)view.findViewById(R.id.text_select);    
        m_editRegion=(EditText)view.findViewById(R.id.edit_region);
        
        m_progressWheel = (ProgressWheel) view.findViewById(R.id.progressBarTwo);
        m_textLoad = (TextView) view.findViewById(R.id.text_load);
        m_imageLogo = (ImageView) view.findViewById(R.id.image_logo);
        // The first view shows the spinner; after data or an error has been seen, a rebuilt view
        // hides all three loading widgets at once.
        if(!m_bRunning){
        	m_progressWheel.resetCount();
        	m_progressWheel.spin();
        }else{
        	m_progressWheel.setVisibility(View.GONE);
        	m_textLoad.setVisibility(View.GONE);
        	m_imageLogo.setVisibility(View.GONE);
        }
        
        // Target image size, 100dp by 50dp converted to pixels, passed to the server when building
        // thumbnail URLs.
        m_nImageHeight = CMTool.dip2px(getActivity(), 100);
		m_nImageWidth = CMTool.dip2px(getActivity(), 50);
		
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
				// The popup is anchored at the row's horizontal centre and top edge; the position
				// is shifted by one so that list position 1 addresses element 0 of m_policyList.
				m_adapter.showPop(arg1, location[0] + arg1.getWidth() / 2, location[1], arg2 - 1);
				return true;
			}
		});
		
		m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				Intent intent = new Intent();		
				
				// Same one-row shift as the long-press handler: list position n reads m_policyList
				// element n-1.
				ImsNews newsItem=m_policyList.get(arg2-1);			
								
				intent.setClass(getActivity(),NewsViewActivity.class);				
				intent.putExtra("newsid", newsItem.m_ulNewsID);
				intent.putExtra("type", "政策快讯");
				intent.putExtra("place", m_szPlace);
				intent.putExtra("department", m_szDepartment);
				intent.putExtra("province", m_szProvince);
				
				intent.putExtra("city", m_szCity);
				
				startActivity(intent);
				getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

			}
        	
        });
		
		m_textSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// The dialog subclass stores the chosen filter, updates the region label, saves it
				// under "policy" and restarts paging before handing the values to the base class.
				final NewsSelectDialog m_dialogSelect=new NewsSelectDialog(getActivity(), R.style.myDialogTheme,m_application){
					@Override
					  public void SelectType(String szType,String szDepartment,String szPlace,
								String szProvince,String szCity,String szDistrinct){
						m_szType=szType;
						m_szPlace=szPlace;
						m_szDepartment=szDepartment;
						m_szProvince=szProvince;
						m_szCity=szCity;
						m_szDistrict=szDistrinct;
						
						// Every part except place gets a leading hyphen only when non-empty; for
						// place "", department "X", type "Y" the label becomes "-X-Y", and
						// all-empty parts show the fixed all-regions text.
						String szRegion1 = szType.equals("") ? "" : "-"+szType;
						String szRegion2 = szDepartment.equals("") ? "" : "-"+szDepartment;
						String szRegion3 = szProvince.equals("") ? "" : "-"+szProvince;
						String szRegion4 = szCity.equals("") ? "" : "-"+szCity;
						String szRegion5 = szDistrinct.equals("") ? "" : "-"+szDistrinct;
			
						String szTmp = szPlace+szRegion2+szRegion3+szRegion4+szRegion5+szRegion1;
						if(szTmp == null || szTmp.equals("")){
							m_editRegion.setText("全部");
						}else{
							m_editRegion.setText(szTmp);
						}
						
						// Saved with a " -" separator between all six fields and a trailing space,
						// so the handler's split on "-" always yields six pieces; for example "A -
						// -B - - -C " splits to "A ", " ", "B ", " ", " ", "C ", and trimming
						// gives A, "", B, "", "", C.
						String areatext = m_szPlace+" -"+m_szDepartment+" -"+m_szProvince+" -"+m_szCity+" -"+m_szDistrict+" -"+m_szType+" ";
						SetMgr.PutString("policy", areatext);
						
						RefreshNewsList();
						
						// The base class receives the hyphen-prefixed pieces, not the raw values
						// stored above.
						super.SelectType(szRegion1, szRegion2, szPlace,
								szRegion3, szRegion4, szRegion5);
					}	
				};		
				
				m_dialogSelect.show();
				m_dialogSelect.setCanceledOnTouchOutside(true);
				Window m_dialogWindow = m_dialogSelect.getWindow();	      
				WindowManager.LayoutParams lp = m_dialogWindow.getAttributes();  
				m_dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
				m_dialogWindow.setAttributes(lp);
				
				// The top of the visible display frame is taken as the status bar height.
				Rect frame = new Rect();
			    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			    int m_nStatusBarHeight = frame.top;

				Window dialogWindow = m_dialogSelect.getWindow();	      
				WindowManager m = getActivity().getWindowManager();	      
				Display d = m.getDefaultDisplay(); //为获取屏幕宽、高　  	      
				android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值	     	     
				p.width = d.getWidth();
				// The dialog fills the screen below the status bar minus another 48dp; on a 1920px
				// display with a 72px bar and density 3 that is 1920-72-144 = 1704px.
				int nHeight = d.getHeight() - m_nStatusBarHeight - CMTool.dip2px(getActivity(), 48);
				p.height = nHeight;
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

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		if(isVisibleToUser)
		{
			// Loads only when the page becomes visible with no items; the work is posted to
			// m_Handler, so it runs after this call returns rather than inside it.
			if(m_policyList==null || m_policyList.size()==0 )
				m_Handler.obtainMessage(0).sendToTarget();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels only the list requests; requests tagged "addfavorite" stay queued.
		m_queue.cancelAll("newspolicy");
		m_application.m_responseSuccess.RemovePacketNotifyListener(this);
	}
	
	Handler m_Handler=new Handler(){  		      
        @Override  
        public void handleMessage(Message msg) {  
              
            switch( msg.what){  
                case 0:  
                	// Message 0 performs a full reload: paging restarts at row 0 with a page size
                	// of 8 and a fresh list.
                	m_nStartRow = 0;
            		m_nRowCount = 8;
                	m_policyList=new ArrayList<ImsNews>();
                	// Restores the filter written by SelectType; the six indexes match the six
                	// fields of that saved string.
                	String szDeclare = SetMgr.GetString("policy", "");
                	if( szDeclare != null && !szDeclare.equals("")){
                		String[] strArray = szDeclare.split("-");
                		m_szPlace = strArray[0].trim();
                		m_szDepartment = strArray[1].trim();
                		m_szProvince = strArray[2].trim();
                		m_szCity = strArray[3].trim();
                		m_szDistrict = strArray[4].trim();
                		m_szType = strArray[5].trim();
                		
                		String szType = m_szType.equals("") ? "" : "-"+m_szType;
                		String szDepartment = m_szDepartment.equals("") ? "" : "-"+m_szDepartment;
                		String szProvince = m_szProvince.equals("") ? "" : "-"+m_szProvince;
                		String szCity = m_szCity.equals("") ? "" : "-"+m_szCity;
                		String szDistrict = m_szDistrict.equals("") ? "" : "-"+m_szDistrict;
                		
                		// Builds the region label the same way SelectType does, with place
                		// unprefixed and the other parts hyphen-prefixed when present.
                		String szTmp = m_szPlace+szDepartment+szProvince+szCity+szDistrict+szType;
                		if( szTmp!=null && !szTmp.equals("") )
                			m_editRegion.setText(szTmp);
                		else
                			m_editRegion.setText("全部");
                		
                	}

            		FetchTypeNewsList();
					// Reattaches the adapter after the list object was replaced above.
					m_List.setAdapter(m_adapter);		
					break;
            }  
            super.handleMessage(msg);  
        }  
    };  
    
  //C2S请求返回
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
	{
		String szXNS=InCmdPacket.GetXns();
		String szCmd=InCmdPacket.GetCmd();
		
		// Only FETCH_TYPE_NEWS_LIST packets in the XNS_IM namespace are handled; every other
		// packet is ignored.
		if(szXNS.equals("XNS_IM"))
		{			
			if(szCmd.equals("FETCH_TYPE_NEWS_LIST")){				
				OnFetchNewsList(InCmdPacket);
			}
			
		}		
		
	}
	
	/**
	 * Called once per packet, so each reply element adds at most one item; an "empty" reply or a
	 * different type adds nothing but still hides the loading widgets.
	 */
	private void OnFetchNewsList(CmdPacket InCmdPacket){		
		m_bRunning=true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);

		String szRet = InCmdPacket.GetAttrib("ret");
		String szType = InCmdPacket.GetAttrib("type");
		
		if( !szRet.equals( "empty" )&& szType.equals("政策快讯")  ){
			ImsNews imsNews=new ImsNews();			
			
			// Fills both the news fields and the attached comment from the same packet.
			m_application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, imsNews);
			m_application.m_IMCImpl.PopCmdPacketToImsNewsComment(InCmdPacket, imsNews.m_imsNewsComment);

			m_policyList.add( imsNews );			
			m_adapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Restarts paging from row 0 and empties the list before asking for the first page, so old
	 * items are not mixed with new ones.
	 */
	private void RefreshNewsList(){
		
		m_nStartRow = 0;
		m_policyList.clear();
		m_adapter.notifyDataSetChanged();
		
		FetchTypeNewsList();
	}
	
	private void FetchTypeNewsList(){
		JsonArrayRequest jsonArrayRequest=m_application.m_responseSuccess.GetTypeNewsList(m_nStartRow,m_nRowCount,"政策快讯",m_szType,m_szPlace,m_szDepartment,m_szProvince,m_szCity,m_szDistrict);
		
		// The cursor is advanced when the request is queued, not when it succeeds, so a failed
		// page is skipped by the next load-more.
		m_nStartRow += m_nRowCount;
		jsonArrayRequest.setTag("newspolicy");
		m_queue.add(jsonArrayRequest);
	}
	
	/**
	 * The result text is matched by substring: "ok" means added, "exist" means already a
	 * favourite, and any other text shows nothing.
	 */
	private void OnAddFavorite(String szResut){
		if(m_bShow){
			if(szResut.contains("ok")){
				Toast toast=Toast.makeText(getActivity(),"收藏成功", Toast.LENGTH_SHORT);
				toast.show();
			}else if(szResut.contains("exist")){
				Toast toast=Toast.makeText(getActivity(),"已经收藏", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	/**
	 * After a 500ms delay it restarts the list and stamps a new time; the header is marked
	 * complete as soon as the request is queued, not when its rows arrive.
	 */
	@Override
	public void onReflash() {		
		Handler handler=new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){
				RefreshNewsList();
				
				SimpleDateFormat df = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");//设置日期格式
				Date date = new Date(System.currentTimeMillis());
				m_szTime = df.format(date);
				
				m_List.ReflashComplete();
				m_List.ReflashTime(m_szTime);
			}
		},500);
	}

	/**
	 * Requests the page at the current cursor after 500ms and ends the footer state right after
	 * queuing.
	 */
	@Override
	public void onLoadMore()
	{
		Handler handler=new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){	
				FetchTypeNewsList();
				m_List.LoadMoreComplete();
			}
		},500);
	}
	
	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray)
	{
		// Each array element is parsed on its own, and a failing element is skipped without
		// stopping the loop.
		for(int i=0;i<jsonArray.length();i++)
		{
			try{			
				String szResult=jsonArray.getString(i).toString();
				CmdPacket cmdPacket=new CmdPacket();
				cmdPacket.SetString(szResult);
				OnC2SReceivedPacket(cmdPacket);
			}catch(Exception e){
				
			}
			
		}		
	}
	
	@Override
	public void OnHttpRequestError(String szErrorMsg)
	{
		// Favourite replies are read here from the error text; the flag is cleared so a later list
		// error does not show a toast.
		if(m_bFavorite){
			OnAddFavorite(szErrorMsg);
			m_bFavorite=false;
		}
		
		// Any error also ends the first-load state and hides the loading widgets.
		m_bRunning=true;
		m_progressWheel.stopSpinning();
		m_progressWheel.setVisibility(View.GONE);
		m_textLoad.setVisibility(View.GONE);
		m_imageLogo.setVisibility(View.GONE);
	}
	
	private class MyAdapter extends BaseAdapter{
		
		LayoutInflater inflater = null;		
		ViewHolder holder = null;
		
		/**
		 * Row index chosen by the last long press; both popup actions read the item at this index.
		 */
		private int m_posNews;
		private PopupWindow popupWindow;
		
		private AsyncImageLoader imageLoader;

		public MyAdapter(Context context) {
			
			inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			initPopWindow();
			
			imageLoader=new AsyncImageLoader(context);
		}
		
		@Override
		public int getCount() {
			return m_policyList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int arg0, View arg1, ViewGroup arg2) {
			
			final ImsNews imsNews=m_policyList.get(arg0);
			holder = null;
			
			if (arg1 == null) 
			{					 
				holder = new ViewHolder();		
				// New rows are inflated only when there is no recycled view; recycled rows reuse
				// the ViewHolder stored in their tag.
				arg1= LayoutInflater.from(getActivity()).inflate(R.layout.list_top_news_item, null);
				
				holder.m_textName=(TextView)arg1.findViewById(R.id.text_name);
				holder.m_textReleastTime=(TextView)arg1.findViewById(R.id.text_release_time);
				holder.m_textContent=(TextView)arg1.findViewById(R.id.text_content);	
				holder.m_imageDetail=(ImageView)arg1.findViewById(R.id.image_detail);		

				arg1.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)arg1.getTag(); 
				
				int firstPosition = m_List.getFirstVisiblePosition(); 
				int lastPosition = m_List.getLastVisiblePosition(); 
				// A recycled row bound just below the last visible one slides in from the bottom,
				// but only when more than 2 rows are visible (more than 1 if the item has a
				// comment).
				if( arg0 ==  (lastPosition+1) ){
					
					if( imsNews.m_imsNewsComment.m_szComment.equals("") ){
						if( (lastPosition-firstPosition) > 2 ){
							Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top);
							arg1.setAnimation(animation);
						}
					}else{
						if( (lastPosition-firstPosition) > 1 ){
							Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top);
							arg1.setAnimation(animation);
						}
					}
																
				}
			}
			
			holder.m_textName.setText(imsNews.m_szTitle);
			
			String szPic = imsNews.m_szPic.trim();
			if("".equals(szPic))
			{
				holder.m_imageDetail.setImageBitmap(null);
				String szContent=imsNews.m_szContent.trim();

				holder.m_textContent.setVisibility(View.VISIBLE);
				holder.m_imageDetail.setVisibility(View.GONE);
				
				// The first block before a blank line is dropped and the rest joined;
				// "T\n\nP1\n\nP2" shows "P1P2", while text with no blank line appears unchanged.
				if( szContent.contains("\n\n") ){
					if(!szContent.equals("\n\n")){
						
						String[] strArray = szContent.split("\n\n");
						
						String body = "";
						if( strArray.length >= 2 ){
							for( int i=1;i<strArray.length;i++ ){
								body = body + strArray[i];
							}

						}else{
							body = strArray[0];
						}
						
						body = body.replace("\n\n", "");
						holder.m_textContent.setText(body.trim());
					}
				}else{
					holder.m_textContent.setText( szContent );
				}
			}
			else
			{

				holder.m_textContent.setVisibility(View.GONE);
				holder.m_imageDetail.setVisibility(View.VISIBLE);
				
				// Items with a picture show only the image, sized by the dimensions computed in
				// onCreateView.
				String szUrl=m_application.m_responseSuccess.GetImageUrl(szPic, m_nImageWidth, m_nImageHeight);
				holder.m_imageDetail.setTag(szUrl);

				// The placeholder stays until loadImage returns a bitmap; a null return leaves it
				// in place.
				holder.m_imageDetail.setImageResource(R.drawable.image_load);
				if(!TextUtils.isEmpty(szUrl))
				{
					Bitmap bitmap = imageLoader.loadImage(holder.m_imageDetail,szUrl);
					if (bitmap != null) {
						holder.m_imageDetail.setImageBitmap(bitmap);
					} 
				}
			}
			
			// Items of that one type show the release time with the department; all others show
			// the time with province, city and district joined without spaces.
			if(imsNews.m_szType.equals("中央"))
			{
				String sz=String.format("%s %s",CMTool.getNewsFormatedTime(imsNews.m_ulDate),imsNews.m_szDepartment);
				holder.m_textReleastTime.setText(sz);
			}
			else
			{
				String szType=String.format("%s %s%s%s",CMTool.getNewsFormatedTime(imsNews.m_ulDate),imsNews.m_szProvince,imsNews.m_szCity,imsNews.m_szDistrict);
				holder.m_textReleastTime.setText( szType );
			}
			
			return arg1;
		}
		
		private class ViewHolder {
			
			public  TextView m_textName;
			public  TextView m_textReleastTime;
			public  TextView m_textContent;
			public  ImageView m_imageDetail;
		}
		
		/**
		 * Built once per adapter, so a single popup is reused for every row.
		 */
		private void initPopWindow(){
			
			View popView = inflater.inflate(R.layout.listview_pop, null);  
			LinearLayout m_layoutFavourite = (LinearLayout) popView.findViewById(R.id.layout_favourite);
			LinearLayout m_layoutComment = (LinearLayout) popView.findViewById(R.id.layout_comment);
						
			m_layoutFavourite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					// Both actions need a logged-in user; otherwise the login screen opens and the
					// popup stays up.
					if(m_application.IsLogin())
					{

						// Set before queuing, so the result arriving in OnHttpRequestError is
						// routed to OnAddFavorite.
						m_bFavorite = true;
						
						JsonArrayRequest jsonArrayRequest=m_application.m_responseSuccess.AddFavorite(m_application.m_szSessionId, m_policyList.get(m_posNews).m_ulNewsID);
						jsonArrayRequest.setTag("addfavorite");
						m_queue.add(jsonArrayRequest);
						
						popupWindow.dismiss();
					}
					else
					{
						Intent intent = new Intent(getActivity(),Login.class);		
						intent.putExtra("mark", "login");		
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
				
			});
			
			m_layoutComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if(m_application.IsLogin()){
						Intent intent=new Intent(getActivity(),NewsCommentActivity.class);
						intent.putExtra("web_newsid", m_policyList.get(m_posNews).m_ulWebNewsID);
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						popupWindow.dismiss();
					}else{
						Intent intent = new Intent(getActivity(),Login.class);		
						intent.putExtra("mark", "login");		
						startActivity(intent);
						getActivity().getParent().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}

				}
			});
			
			popupWindow=new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
			// A non-null background lets the popup close when the user touches outside it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setAnimationStyle(R.style.PopMenuAnimation);
		}
		
		public void showPop(View parent, int x, int y, int postion){
			m_posNews = postion;
			// Shown 20px left of the given x at the row's top edge; focus and outside touch are
			// set afterwards, and update() applies them to the window already showing.
			popupWindow.showAtLocation(parent,Gravity.NO_GRAVITY, x-20, y);
			popupWindow.setFocusable(true);  
			popupWindow.setOutsideTouchable(true);  
			popupWindow.update();  
			popupWindow.isShowing();
		}

	}
}
