/*
 * Runs a keyword search screen for news items. On open it either shows seven random keyword
 * bubbles or, when a non-empty "key" extra is passed, requests the first page at once. Requests
 * come from application.m_responseSuccess.GetSearchNews, go on the shared Volley queue under the
 * tag "newssearch", and are cancelled in onDestroy; the activity is registered as an IHttpRequest
 * listener from onCreate until onDestroy. OnHttpRequestSuccess turns each returned JSON element
 * into a CmdPacket and routes it by namespace and command to OnFetchNewsList, which appends one
 * ImsNews per packet to m_data, the list MyAdapter renders.
 */
package cn.valvolia.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.CMTool;
import cn.valvolia.app.CmdPacket;
import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.data.ImsNews;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class NewsSearchActivity extends BaseActivity implements IHttpRequest {

	private Button m_btnBack;
	private Button m_btnSearch;
	private Button m_btnChange;
	private ListView m_listIndex;
	private GifView m_viewLoad;
	private EditText m_editSearch;
	private TextView m_textTitle;
	private RequestQueue m_queue;
	private MyAdapter m_adapter;
	private RelativeLayout m_layoutGuide;
	private View m_viewMore;
	/**
	 * Rows shown by MyAdapter, in arrival order. Only OnFetchNewsList adds to it and only
	 * RefreshNewsList clears it, so later pages extend earlier ones.
	 */
	private List<ImsNews> m_data = new ArrayList<ImsNews>();
	/**
	 * Search text, re-read and trimmed from m_editSearch on each fetch, and passed to
	 * NewsViewActivity as the "key" extra.
	 */
	private String m_szKey;
	/**
	 * Offset of the next page to request. FetchNewsList advances it by m_nRowCount as soon as the
	 * request is built, so successive fetches ask for rows 0, 7, 14 and so on.
	 */
	private int m_nStartRow = 0;
	private int m_nRowCount = 7;
	private LinearLayout m_layoutBubbles;
	private TextView m_textBubble1;
	private TextView m_textBubble2;
	private TextView m_textBubble3;
	private TextView m_textBubble4;
	private TextView m_textBubble5;
	private TextView m_textBubble6;
	private TextView m_textBubble7;
	/**
	 * The seven bubble views in one array, so loops can set their text and click listeners. Its
	 * length must match the seven picks made in UpdateBubbles.
	 */
	private TextView[] m_allBubbles = new TextView[7];
	private RelativeLayout m_layoutBubbleIn;
	/**
	 * Fade-in animations for the bubbles. UpdateBubbles starts the same Animation object on
	 * several bubbles at once to stagger their appearance.
	 */
	private Animation m_popupAnim;
	private Animation m_popupAnim100;
	private Animation m_popupAnim200;
	private Animation m_popupAnim300;
	/**
	 * Keyword pool for the bubbles. UpdateBubbles draws seven distinct entries from it, so it
	 * needs at least seven, or the rejection loop there never ends; it holds 44.
	 */
	private String[] m_ranmdonKeys = { "天津","河东区","河西区","南开区","河北区","红桥区","塘沽区","汉沽区","大港区","东丽区","西青区","津南区","北辰区","武清区","宝坻区","蓟县","宁河县","静海县","滨海新区","国务院","发改委","科技部","工信部","财政部","农业部","商务部","生物","医药","材料","能源","节能","环境","高新技术企业","火炬计划","星火计划","重点新产品","科技成果转化","科技创新","知识产权","财税改革","技术创新","创新基金","科技进步奖","研发费用"};
	private Random m_random = new Random();

	/**
	 * Binds views, registers for responses and wires the listeners. Then it picks between bubble
	 * mode and a direct search, depending on the incoming "key" extra.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_search);
		m_listIndex = (ListView) findViewById(R.id.list_news);
		m_layoutGuide = (RelativeLayout) findViewById(R.id.layout_guide);
		m_textTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_btnSearch = (Button) findViewById(R.id.button_search);
		m_editSearch = (EditText) findViewById(R.id.edit_search);
		
		m_layoutBubbles = (LinearLayout)findViewById(R.id.layout_bubbles);
		m_btnChange = (Button)findViewById(R.id.btn_change);
		m_layoutBubbleIn = (RelativeLayout)findViewById(R.id.layout_bubble_in);
		m_popupAnim = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_in);
		m_popupAnim100 = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_in_100);
		m_popupAnim200 = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_in_200);
		m_popupAnim300 = AnimationUtils.loadAnimation(this, R.anim.bubble_fade_in_300);
		
		m_textBubble1 = (TextView)findViewById(R.id.text_bubble1);
		m_textBubble2 = (TextView)findViewById(R.id.text_bubble2);
		m_textBubble3 = (TextView)findViewById(R.id.text_bubble3);
		m_textBubble4 = (TextView)findViewById(R.id.text_bubble4);
		m_textBubble5 = (TextView)findViewById(R.id.text_bubble5);
		m_textBubble6 = (TextView)findViewById(R.id.text_bubble6);
		m_textBubble7 = (TextView)findViewById(R.id.text_bubble7);
		
		m_allBubbles[0] = m_textBubble1;
		m_allBubbles[1] = m_textBubble2;
		m_allBubbles[2] = m_textBubble3;
		m_allBubbles[3] = m_textBubble4;
		m_allBubbles[4] = m_textBubble5;
		m_allBubbles[5] = m_textBubble6;
		m_allBubbles[6] = m_textBubble7;
		
		m_textTitle.setText("政策搜索");
		// Registration here is paired with RemovePacketNotifyListener in onDestroy; the activity
		// must stay registered while its requests are pending.
		MyApplication application = (MyApplication) getApplication();
		m_queue = application.getmRequestQueue();
		application.m_responseSuccess
				.AddPacketNotifyListener((IHttpRequest) this);
		// The loading footer is added before setAdapter; on older platform versions ListView
		// rejects footers added once an adapter is set.
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		m_viewLoad = (GifView) m_viewMore.findViewById(R.id.gif_load1);
		m_viewLoad.setGifImage(R.drawable.loading);
		m_listIndex.addFooterView(m_viewMore);
		m_adapter = new MyAdapter(this);
		m_listIndex.setAdapter(m_adapter);
		
		m_listIndex.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the footer, so the last visible position equals getCount()-1
				// only when the footer is on screen. With 7 rows the count is 8 and the footer
				// sits at index 7. Stopping there asks for the next page.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						m_viewMore.setVisibility(View.VISIBLE);
						FetchNewsList();
					} else {
						m_viewMore.setVisibility(View.INVISIBLE);
					}

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		m_listIndex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions at or past m_data.size() belong to the footer; returning here keeps
				// m_data.get from going out of range.
				if (arg2 >= m_data.size()) {
					return;
				}
				ImsNews newsInfo = m_data.get(arg2);
				Intent intent = new Intent(NewsSearchActivity.this,
						NewsViewActivity.class);
				intent.putExtra("newsid", newsInfo.m_ulNewsID);
				intent.putExtra("key", m_szKey);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}

		});
		
		m_btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key is trimmed, so input of only spaces counts as empty and shows a toast
				// instead of searching.
				m_szKey = m_editSearch.getText().toString().trim();
				if (m_szKey.equals("")) {
					Toast toast = Toast.makeText(NewsSearchActivity.this,
							"请输入的要搜索的内容", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					RefreshNewsList();
				}
			}
		});
		
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		});
		
		m_btnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The inner bubble layout is hidden first; after 400 ms UpdateBubbles makes it
				// visible again with new words. The Handler is made on the UI thread, so run()
				// touches views on that thread.
				m_layoutBubbleIn.setVisibility(View.INVISIBLE);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						m_layoutBubbles.setVisibility(View.VISIBLE);
						UpdateBubbles();							
					}
				}, 400);			
			}
		});

		// A missing or empty "key" extra selects bubble mode. Otherwise the text goes into the
		// search box and the first page is fetched with m_nStartRow still 0. Bubble click
		// listeners are attached only in bubble mode.
		String szKeys = getIntent().getStringExtra("key");
		if (szKeys == null || szKeys.equals("")) {			
			for (int i=0; i<m_allBubbles.length; i++) {
				final int ntemp = i;
				m_allBubbles[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The bubble's word is copied into the search box, because FetchNewsList
						// reads the key from there, not from the bubble.
						m_editSearch.setText(m_allBubbles[ntemp].getText());
						RefreshNewsList();
					}
				});
			}
			// In bubble mode the list is removed from layout, and the bubbles appear after a 500
			// ms delay through UpdateBubbles.
			m_listIndex.setVisibility(View.GONE);
			m_layoutBubbleIn.setVisibility(View.INVISIBLE);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_layoutBubbles.setVisibility(View.VISIBLE);
					UpdateBubbles();							
				}
			}, 500);
		} else {
			m_editSearch.setText(szKeys);
			FetchNewsList();
		}
		
	}

	/**
	 * Pending requests tagged "newssearch" are cancelled and the listener removed, so responses
	 * are not handed to a finished activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication application = (MyApplication) getApplication();
		m_queue.cancelAll("newssearch");
		application.m_responseSuccess
				.RemovePacketNotifyListener((IHttpRequest) this);
	}

	/**
	 * The back key is consumed (returns true) and closes the screen with the same slide-out as
	 * m_btnBack; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * Request errors are ignored; the list and footer keep their current state.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {
	}

	/**
	 * Starts a new search from row 0. The list is cleared and notified before fetching, so old
	 * rows disappear before new ones arrive; the bubbles are removed from layout in favour of the
	 * list.
	 */
	private void RefreshNewsList() {
		m_listIndex.setVisibility(View.VISIBLE);
		m_layoutBubbles.setVisibility(View.GONE);
		m_nStartRow = 0;
		m_data.clear();
		m_adapter.notifyDataSetChanged();
		FetchNewsList();
	}

	/**
	 * Re-reads the key on every call, so a footer-triggered page uses whatever is in the box now.
	 * The offset is advanced before the response arrives; two quick calls ask for rows 0-6 and
	 * 7-13 rather than the same page twice.
	 */
	private void FetchNewsList() {
		m_szKey = m_editSearch.getText().toString().trim();
		MyApplication application = (MyApplication) getApplication();
		JsonArrayRequest request = application.m_responseSuccess
				.GetSearchNews(m_nStartRow, m_nRowCount, m_szKey);
		m_nStartRow += m_nRowCount;
		request.setTag("newssearch");
		m_queue.add(request);
	}

	/**
	 * Only packets with namespace "XNS_IM" and command "FETCH_NEWS_LIST" are handled; all others
	 * are ignored. A null namespace or command throws here, and the exception is swallowed by the
	 * caller's catch.
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();
		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("FETCH_NEWS_LIST")) {
				OnFetchNewsList(InCmdPacket);
			}
		}
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {
		// Each array element is one packet string. Any exception while parsing or handling one
		// element skips only that element, and the loop goes on with the next.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String szContent = jsonArray.getString(i);
				CmdPacket theCmdPacket = new CmdPacket();
				theCmdPacket.SetString(szContent);
				OnC2SReceivedPacket(theCmdPacket);
			} catch (Exception e) {
			}
		}
	}

	private void OnFetchNewsList(CmdPacket InCmdPacket) {
		// An "empty" ret marks that no rows came back. With nothing loaded yet, the guide layout
		// replaces the list. With rows already shown, the list stays and only the footer is
		// hidden.
		if (InCmdPacket.GetAttrib("ret").equals("empty")) {
			if (m_data.size() == 0) {
				m_listIndex.setVisibility(View.GONE);
				m_layoutGuide.setVisibility(View.VISIBLE);
			} else {
				m_listIndex.setVisibility(View.VISIBLE);
				m_layoutGuide.setVisibility(View.GONE);
				m_viewMore.setVisibility(View.INVISIBLE);
			}
		} else {
			MyApplication application = (MyApplication) getApplication();
			// Any other ret is taken as one news row: the packet fills a new ImsNews, which is
			// appended and the adapter notified.
			ImsNews newsInfo = new ImsNews();
			application.m_IMCImpl.PopCmdPacketToImsNews(InCmdPacket, newsInfo);
			m_data.add(newsInfo);
			m_adapter.notifyDataSetChanged();
			m_listIndex.setVisibility(View.VISIBLE);
			m_layoutGuide.setVisibility(View.GONE);
			m_viewMore.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Fills the bubbles with seven distinct random keywords, then applies one of four random
	 * styles. Each style gives bubbles 2 to 7 a permutation of the sizes 55, 65, 70, 75, 80 and 90
	 * dp, plus a background and a fade-in; bubble 1 keeps its size and background and always uses
	 * m_popupAnim.
	 */
	private void UpdateBubbles() {
		m_layoutBubbleIn.setVisibility(View.VISIBLE);
		int arrayCount = m_ranmdonKeys.length;
		// pick 7 distinct random keys for the bubbles
		boolean[] arrayCheck = new boolean[arrayCount];
		List<String> resKey = new ArrayList<String>();
		for (int n=0; n<7; n++) {
			int temp = m_random.nextInt(arrayCount);
			// Rejection sampling: an index already marked in arrayCheck is redrawn. For the
			// seventh pick, 6 of 44 indices are taken, so each draw repeats with probability 6/44.
			while (arrayCheck[temp]) {
				temp = m_random.nextInt(arrayCount);
			}
			resKey.add(m_ranmdonKeys[temp]);
			arrayCheck[temp] = true;
		}
		
		for (int i=0; i<m_allBubbles.length; i++) {
			m_allBubbles[i].setText(resKey.get(i));
		}
		 	
		// nextInt(4) yields 0 to 3, and each value has a case below, so one style is always
		// applied.
		int nStyle = m_random.nextInt(4);
		// These LayoutParams are changed in place and then passed back through setLayoutParams,
		// which makes the views lay out again at the new sizes.
		ViewGroup.LayoutParams layoutOfBubble2 = m_textBubble2.getLayoutParams();
		ViewGroup.LayoutParams layoutOfBubble3 = m_textBubble3.getLayoutParams();
		ViewGroup.LayoutParams layoutOfBubble4 = m_textBubble4.getLayoutParams();
		ViewGroup.LayoutParams layoutOfBubble5 = m_textBubble5.getLayoutParams();
		ViewGroup.LayoutParams layoutOfBubble6 = m_textBubble6.getLayoutParams();
		ViewGroup.LayoutParams layoutOfBubble7 = m_textBubble7.getLayoutParams();
		switch (nStyle) {
			case 0:
				layoutOfBubble2.height = CMTool.dip2px(this, 55);
				layoutOfBubble2.width = CMTool.dip2px(this, 55);
				layoutOfBubble3.height = CMTool.dip2px(this, 75);
				layoutOfBubble3.width = CMTool.dip2px(this, 75);
				layoutOfBubble4.height = CMTool.dip2px(this, 80);
				layoutOfBubble4.width = CMTool.dip2px(this, 80);
				layoutOfBubble5.height = CMTool.dip2px(this, 65);
				layoutOfBubble5.width = CMTool.dip2px(this, 65);
				layoutOfBubble6.height = CMTool.dip2px(this, 90);
				layoutOfBubble6.width = CMTool.dip2px(this, 90);
				layoutOfBubble7.height = CMTool.dip2px(this, 70);
				layoutOfBubble7.width = CMTool.dip2px(this, 70);
				m_textBubble2.setLayoutParams(layoutOfBubble2);
				m_textBubble3.setLayoutParams(layoutOfBubble3);
				m_textBubble4.setLayoutParams(layoutOfBubble4);
				m_textBubble5.setLayoutParams(layoutOfBubble5);
				m_textBubble6.setLayoutParams(layoutOfBubble6);
				m_textBubble7.setLayoutParams(layoutOfBubble7);	
				
				m_textBubble2.setBackgroundResource(R.drawable.shape_circle_purple);
				m_textBubble3.setBackgroundResource(R.drawable.shape_circle_org);
				m_textBubble4.setBackgroundResource(R.drawable.shape_circle_green);
				m_textBubble5.setBackgroundResource(R.drawable.shape_circle_red);
				m_textBubble6.setBackgroundResource(R.drawable.shape_circle_org);
				m_textBubble7.setBackgroundResource(R.drawable.shape_circle_red);
				
				m_textBubble1.startAnimation(m_popupAnim);
				m_textBubble2.startAnimation(m_popupAnim);
				m_textBubble3.startAnimation(m_popupAnim100);
				m_textBubble4.startAnimation(m_popupAnim200);
				m_textBubble5.startAnimation(m_popupAnim100);
				m_textBubble6.startAnimation(m_popupAnim300);
				m_textBubble7.startAnimation(m_popupAnim200);
				break;
			case 1:
				layoutOfBubble2.height = CMTool.dip2px(this, 75);
				layoutOfBubble2.width = CMTool.dip2px(this, 75);
				layoutOfBubble3.height = CMTool.dip2px(this, 55);
				layoutOfBubble3.width = CMTool.dip2px(this, 55);
				layoutOfBubble4.height = CMTool.dip2px(this, 65);
				layoutOfBubble4.width = CMTool.dip2px(this, 65);
				layoutOfBubble5.height = CMTool.dip2px(this, 80);
				layoutOfBubble5.width = CMTool.dip2px(this, 80);
				layoutOfBubble6.height = CMTool.dip2px(this, 70);
				layoutOfBubble6.width = CMTool.dip2px(this, 70);
				layoutOfBubble7.height = CMTool.dip2px(this, 90);
				layoutOfBubble7.width = CMTool.dip2px(this, 90);
				m_textBubble2.setLayoutParams(layoutOfBubble2);
				m_textBubble3.setLayoutParams(layoutOfBubble3);
				m_textBubble4.setLayoutParams(layoutOfBubble4);
				m_textBubble5.setLayoutParams(layoutOfBubble5);
				m_textBubble6.setLayoutParams(layoutOfBubble6);
				m_textBubble7.setLayoutParams(layoutOfBubble7);	
				
				m_textBubble2.setBackgroundResource(R.drawable.shape_circle_org);
				m_textBubble3.setBackgroundResource(R.drawable.shape_circle_purple);
				m_textBubble4.setBackgroundResource(R.drawable.shape_circle_red);
				m_textBubble5.setBackgroundResource(R.drawable.shape_circle_green);
				m_textBubble6.setBackgroundResource(R.drawable.shape_circle_red);
				m_textBubble7.setBackgroundResource(R.drawable.shape_circle_org);
				
				m_textBubble1.startAnimation(m_popupAnim);
				m_textBubble2.startAnimation(m_popupAnim);
				m_textBubble3.startAnimation(m_popupAnim100);
				m_textBubble4.startAnimation(m_popupAnim100);
				m_textBubble5.startAnimation(m_popupAnim200);
				m_textBubble6.startAnimation(m_popupAnim200);
				m_textBubble7.startAnimation(m_popupAnim300);
				break;
			case 2:
				layoutOfBubble2.height = CMTool.dip2px(this, 90);
				layoutOfBubble2.width = CMTool.dip2px(this, 90);
				layoutOfBubble3.height = CMTool.dip2px(this, 70);
				layoutOfBubble3.width = CMTool.dip2px(this, 70);
				layoutOfBubble4.height = CMTool.dip2px(this, 65);
				layoutOfBubble4.width = CMTool.dip2px(this, 65);
				layoutOfBubble5.height = CMTool.dip2px(this, 80);
				layoutOfBubble5.width = CMTool.dip2px(this, 80);
				layoutOfBubble6.height = CMTool.dip2px(this, 55);
				layoutOfBubble6.width = CMTool.dip2px(this, 55);
				layoutOfBubble7.height = CMTool.dip2px(this, 75);
				layoutOfBubble7.width = CMTool.dip2px(this, 75);
				m_textBubble2.setLayoutParams(layoutOfBubble2);
				m_textBubble3.setLayoutParams(layoutOfBubble3);
				m_textBubble4.setLayoutParams(layoutOfBubble4);
				m_textBubble5.setLayoutParams(layoutOfBubble5);
				m_textBubble6.setLayoutParams(layoutOfBubble6);
				m_textBubble7.setLayoutParams(layoutOfBubble7);	
				
				m_textBubble2.setBackgroundResource(R.drawable.shape_circle_org);
				m_textBubble3.setBackgroundResource(R.drawable.shape_circle_org);
				m_textBubble4.setBackgroundResource(R.drawable.shape_circle_green);
				m_textBubble5.setBackgroundResource(R.drawable.shape_circle_red);
				m_textBubble6.setBackgroundResource(R.drawable.shape_circle_purple);
				m_textBubble7.setBackgroundResource(R.drawable.shape_circle_green);
				
				m_textBubble1.startAnimation(m_popupAnim);
				m_textBubble2.startAnimation(m_popupAnim300);
				m_textBubble3.startAnimation(m_popupAnim200);
				m_textBubble4.startAnimation(m_popupAnim100);
				m_textBubble5.startAnimation(m_popupAnim300);
				m_textBubble6.startAnimation(m_popupAnim200);
				m_textBubble7.startAnimation(m_popupAnim100);
				break;
			case 3:
				layoutOfBubble2.height = CMTool.dip2px(this, 75);
				layoutOfBubble2.width = CMTool.dip2px(this, 75);
				layoutOfBubble3.height = CMTool.dip2px(this, 55);
				layoutOfBubble3.width = CMTool.dip2px(this, 55);
				layoutOfBubble4.height = CMTool.dip2px(this, 70);
				layoutOfBubble4.width = CMTool.dip2px(this, 70);
				layoutOfBubble5.height = CMTool.dip2px(this, 90);
				layoutOfBubble5.width = CMTool.dip2px(this, 90);
				layoutOfBubble6.height = CMTool.dip2px(this, 65);
				layoutOfBubble6.width = CMTool.dip2px(this, 65);
				layoutOfBubble7.height = CMTool.dip2px(this, 80);
				layoutOfBubble7.width = CMTool.dip2px(this, 80);
				m_textBubble2.setLayoutParams(layoutOfBubble2);
				m_textBubble3.setLayoutParams(layoutOfBubble3);
				m_textBubble4.setLayoutParams(layoutOfBubble4);
				m_textBubble5.setLayoutParams(layoutOfBubble5);
				m_textBubble6.setLayoutParams(layoutOfBubble6);
				m_textBubble7.setLayoutParams(layoutOfBubble7);	
				
				m_textBubble2.setBackgroundResource(R.drawable.shape_circle_red);
				m_textBubble3.setBackgroundResource(R.drawable.shape_circle_purple);
				m_textBubble4.setBackgroundResource(R.drawable.shape_circle_green);
				m_textBubble5.setBackgroundResource(R.drawable.shape_circle_red);
				m_textBubble6.setBackgroundResource(R.drawable.shape_circle_org);
				m_textBubble7.setBackgroundResource(R.drawable.shape_circle_org);
				
				m_textBubble1.startAnimation(m_popupAnim);
				m_textBubble2.startAnimation(m_popupAnim300);
				m_textBubble3.startAnimation(m_popupAnim100);
				m_textBubble4.startAnimation(m_popupAnim100);
				m_textBubble5.startAnimation(m_popupAnim);
				m_textBubble6.startAnimation(m_popupAnim200);
				m_textBubble7.startAnimation(m_popupAnim200);
				break;
		}
	}

	/**
	 * Renders m_data directly. getItem returns null and getItemId returns 0, so item clicks look
	 * rows up by position in m_data instead.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return m_data.size();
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
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder in its tag; only new rows are inflated
			// and looked up.
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = mInflater.inflate(R.layout.index_news_list, null);
				holder.m_textName = (TextView) arg1
						.findViewById(R.id.text_name);
				holder.m_textType = (TextView) arg1
						.findViewById(R.id.text_type);
				holder.m_textTime = (TextView) arg1
						.findViewById(R.id.text_time);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			holder.m_textName.setText(m_data.get(arg0).m_szTitle);
			// Rows of type "中央" show only the department. Other rows show department, province,
			// city and district joined by single spaces.
			if (m_data.get(arg0).m_szType.equals("中央")) {
				holder.m_textType.setText(m_data.get(arg0).m_szDepartment);
			} else {
				String szType = String.format("%s %s %s %s",
						m_data.get(arg0).m_szDepartment,
						m_data.get(arg0).m_szProvince, m_data.get(arg0).m_szCity,
						m_data.get(arg0).m_szDistrict);
				holder.m_textType.setText(szType);
			}

			// The date field goes through CMTool.getNewsFormatedTime before display.
			holder.m_textTime.setText(CMTool.getNewsFormatedTime(m_data
					.get(arg0).m_ulDate));

			return arg1;
		}

		/**
		 * Caches the three text views of a row so getView skips findViewById on reuse.
		 */
		private final class ViewHolder {
			public TextView m_textName;
			public TextView m_textType;
			public TextView m_textTime;
		}
	}

}
