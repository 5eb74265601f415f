/*
 * Shows, depending on the login state and the user type in the application's CTP user info, either
 * a login prompt, a paged notice feed under a shortcut header, or a pull-to-refresh
 * service-provider list. onResume picks the mode each time the screen returns. Notice and service
 * pages are fetched by direct calls to ChuangMgr in pages of m_nRowCount rows, and both kinds of
 * fetch advance the one shared m_nStartRow offset. A four-page banner in the active header is
 * advanced every five seconds by a scheduled background task, which hands each page change to
 * m_Handler on the main thread. A broadcast carrying the "logonout" extra resets paging, banner
 * and list data, so the next onResume starts over.
 */
package cn.valvolia.chuang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.BaseActivity;
import cn.valvolia.R;
import cn.valvolia.app.MyApplication;
import cn.valvolia.contact.QRGroupActivity;
import cn.valvolia.data.ImsCTPUserInfo;
import cn.valvolia.data.ImsChuangNotice;
import cn.valvolia.data.ImsServiceInfo;
import cn.valvolia.main.Login;
import cn.valvolia.main.LoginWebActivity;
import cn.valvolia.view.ReFlashListView;

import com.ant.liao.GifView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 *         创通猫界面
 * 
 */
public class ChuangActivity extends BaseActivity implements
		ReFlashListView.IReflashListener {

	private Button m_btnLogin;
	private TextView m_textTitle;

	/**
	 * Header of m_listNotice, inflated in InitViews; it holds the shortcut tiles and, for QIYE and
	 * FUWUJIGOU users, the banner.
	 */
	private View m_viewHead;
	/**
	 * Footer of m_listNotice with the loading GIF; the scroll listener shows it at the bottom, and
	 * FetchNoticeList hides it after each fetch.
	 */
	private View m_viewMore;
	private LinearLayout m_layoutService;
	private LinearLayout m_layoutInfo;
	private LinearLayout m_layoutChuang;
	/**
	 * Visible only for QIYE users; m_layoutFuWu below is visible only for FUWUJIGOU users.
	 */
	private LinearLayout m_layoutQiYe;// 企业
	private LinearLayout m_layoutFuWu;// 服务机构
	private LinearLayout m_layoutBuyedService;// 已订购服务
	private LinearLayout m_layoutMyChuang;// 我的创新
	private LinearLayout m_layoutProductComment;// 产品点评
	private LinearLayout m_layoutProductRight;// 维权
	private LinearLayout m_layoutMyApply;// 我的申请
	private LinearLayout m_layoutChat;// 私聊
	private LinearLayout m_layoutSign;// 签到

	private LinearLayout m_layoutFuwuBuyed;// 已购服务产品
	private LinearLayout m_layoutFuwuService;// 购买服务产品
	private LinearLayout m_layoutFuWuComment;// 我提供的服务点评
	private LinearLayout m_layoutFuwuRight;// 维权

	private GifView m_viewLoad;
	private ImageView m_imageScan;// 二维码扫描
	private ListView m_listNotice;// 未登录、企业、服务机构
	private RelativeLayout m_layoutlogin;// 登陆按钮
	private MyApplication m_application;
	private ImsCTPUserInfo m_ctpUserUserInfo;
	/**
	 * FetchNoticeList may replace this list object with the one ChuangMgr returns, so the adapter
	 * is handed the current list through SetList after each fetch.
	 */
	private List<ImsChuangNotice> m_dataNotice;// 告示列表
	private ChuangNoticeAdapter m_adapterNotice;
	private ServiceAdapter m_adapter;
	/**
	 * Null until the first service fetch; FetchServiceList may replace it with the returned list,
	 * as with m_dataNotice.
	 */
	private List<ImsServiceInfo> m_data;// 服务商列表
	private ReFlashListView m_listChuang;// 创建用户
	/**
	 * Header of m_listChuang; it hosts the banner for PT users.
	 */
	private View m_viewCuangHead;
	/**
	 * Shared by FetchServiceList and FetchNoticeList and advanced by m_nRowCount after each
	 * non-null page; for example, after two pages it is 16 and the next request starts at row 16.
	 * Only RefreshServiceList and the logout broadcast reset it to 0.
	 */
	private int m_nStartRow = 0;// 开始行
	private int m_nRowCount = 8;// 行数
	/**
	 * Set when a notice fetch returns null, which stops scroll-triggered loads until the logout
	 * broadcast clears it.
	 */
	private boolean m_bStop;// 是否停止加载
	/**
	 * Lets onResume build the banner only once per login; the logout broadcast clears it.
	 */
	private boolean m_bStartBanner;// 轮播是否已启动
	private String m_szTime;// 刷新时间
	private MyBroadcastReceiver m_Receiver;
	/**
	 * Set to "QY" or "JG" in onResume and passed to GetPopMsg on every later page load.
	 */
	private String m_strType = "";// 类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuang);
		// InitViews adds the header and footer to m_listNotice before setAdapter is called below,
		// the order that older ListView versions require.
		InitViews();
		m_application = (MyApplication) getApplication();
		m_dataNotice = new ArrayList<ImsChuangNotice>();
		m_adapterNotice = new ChuangNoticeAdapter(ChuangActivity.this,
				m_dataNotice);
		m_listNotice.setAdapter(m_adapterNotice);

		// 绑定BroadcastReceiver
		m_Receiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyBroadcastReceiver.TAG);// 只有持有相同的action的接受者才能接收此广播
		// Registered for the whole life of the activity, not only while it is resumed; onDestroy
		// unregisters it.
		registerReceiver(m_Receiver, filter);
	}

	/**
	 * 
	 * 界面初始化
	 */
	private void InitViews() {
		m_textTitle = (TextView) this.findViewById(R.id.edit_text);
		m_textTitle.setText("创通票");
		m_btnLogin = (Button) this.findViewById(R.id.btn_login);
		// Inflated without a parent and attached later as the header of m_listNotice.
		m_viewHead = LayoutInflater.from(this).inflate(
				R.layout.activity_notice_head, null);
		m_layoutService = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_service);
		m_layoutInfo = (LinearLayout) m_viewHead.findViewById(R.id.layout_info);
		m_layoutChuang = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_chuang);
		m_layoutQiYe = (LinearLayout) m_viewHead.findViewById(R.id.layout_qiye);
		m_layoutFuWu = (LinearLayout) m_viewHead.findViewById(R.id.layout_fuwu);
		m_layoutBuyedService = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_buyed_service);
		m_layoutMyChuang = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_my_chuang);
		m_layoutProductComment = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_product_comment);
		m_layoutProductRight = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_ticket_right);
		m_layoutMyApply = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_my_apply);
		m_layoutChat = (LinearLayout) m_viewHead.findViewById(R.id.layout_chat);
		m_layoutSign = (LinearLayout) m_viewHead.findViewById(R.id.layout_sign);

		m_layoutFuwuBuyed = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_fuwu_buyed);
		m_layoutFuwuService = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_fuwu_service);
		m_layoutFuWuComment = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_fuwu_comment);
		m_layoutFuwuRight = (LinearLayout) m_viewHead
				.findViewById(R.id.layout_fuwu_right);
		m_layoutlogin = (RelativeLayout) this.findViewById(R.id.layout_unlogin);
		m_imageScan = (ImageView) this.findViewById(R.id.image_scan);
		m_viewMore = getLayoutInflater().inflate(R.layout.get_more, null);
		m_viewLoad = (GifView) m_viewMore.findViewById(R.id.gif_load1);
		m_viewLoad.setGifImage(R.drawable.loading);
		m_viewCuangHead = LayoutInflater.from(this).inflate(
				R.layout.activity_chuang_back, null);
		m_listChuang = (ReFlashListView) this.findViewById(R.id.list_chuang);
		m_listChuang.addHeaderView(m_viewCuangHead);
		// 更新时间
		SimpleDateFormat format = new SimpleDateFormat("更新于 yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		m_szTime = format.format(date);
		m_listChuang.ReflashTime(m_szTime);
		// Makes ReFlashListView call back onReflash and onLoadMore on this activity.
		m_listChuang.SetInterface(this);
		// 信息流LISTVIEW
		m_listNotice = (ListView) this.findViewById(R.id.list_notice);
		m_listNotice.addHeaderView(m_viewHead);
		m_listNotice.addFooterView(m_viewMore);
		m_listNotice.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only when scrolling has stopped and paging has not ended.
				if (m_bStop == false
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断滚动到底部
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						m_viewMore.setVisibility(View.VISIBLE);

						FetchNoticeList(m_strType);
					} else {
						m_viewMore.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
		// 动态模块按钮
		m_layoutService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChuangActivity.this,
						ServiceListActivity.class);
				startActivity(intent);
				// Assumes the activity is embedded in a parent activity, because getParent()
				// returns null otherwise; every navigation handler here relies on it.
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChuangActivity.this,
						ApplyServiceActivity.class);
				// The only difference from m_layoutMyApply, which also opens ApplyServiceActivity,
				// is this "type" extra ("FWJG" here, "QY" there).
				intent.putExtra("type", "FWJG");
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutChuang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChuangActivity.this,
						ChuangListActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutBuyedService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChuangActivity.this,
						CompanyContactActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutMyChuang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChuangActivity.this,
						MyChuangActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutProductComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Five tiles share OnUNOpen: product comment, product rights, service comment,
				// service rights and chat.
				OnUNOpen();
			}
		});

		m_layoutProductRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				OnUNOpen();
			}
		});

		m_layoutMyApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChuangActivity.this,
						ApplyServiceActivity.class);
				intent.putExtra("type", "QY");
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutFuwuBuyed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChuangActivity.this,
						ServiceContactActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutFuwuService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChuangActivity.this,
						ServiceListActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_layoutFuWuComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				OnUNOpen();
			}
		});

		m_layoutFuwuRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				OnUNOpen();
			}
		});

		m_layoutChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OnUNOpen();
			}
		});

		m_layoutSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ChuangActivity.this,LoginWebActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		// 跳转登陆按钮
		m_btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChuangActivity.this, Login.class);
				// The "mark" extra of "login" is passed to Login with the request.
				intent.putExtra("mark", "login");
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

		m_imageScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The scan icon is visible only while logged in, as onResume sets it.
				Intent intent = new Intent(ChuangActivity.this,
						QRGroupActivity.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});

	}

	private void OnUNOpen() {
		Toast.makeText(ChuangActivity.this, "暂未开通该功能", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver twice, or one never
		// registered, throws.
		unregisterReceiver(m_Receiver);
		if (scheduledExecutorService != null) {
			// Stops the banner thread, so ScrollTask posts nothing to m_Handler after the activity
			// is gone.
			scheduledExecutorService.shutdownNow();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, for example after Login finishes, so the layout
		// follows the current login state rather than the state at creation.
		if (m_application.IsLogin()) {
			m_layoutlogin.setVisibility(View.GONE);
			m_imageScan.setVisibility(View.VISIBLE);
			m_ctpUserUserInfo = m_application.m_IMCImpl.GetCTPUserInfo();
			String result = m_ctpUserUserInfo.m_strType;
			// A type other than QIYE, FUWUJIGOU or PT leaves the visibility of the lists as it
			// was.
			if (result != null) {
				// 企业
				if (result.equals("QIYE")) {
					m_layoutQiYe.setVisibility(View.VISIBLE);
					m_layoutFuWu.setVisibility(View.GONE);
					m_listChuang.setVisibility(View.GONE);
					m_listNotice.setVisibility(View.VISIBLE);
					m_strType = "QY";
					// Fetches only when empty, so coming back from a child screen does not append
					// the first page again.
					if (m_dataNotice.isEmpty()) {
						FetchNoticeList(m_strType);
					}
					if (!m_bStartBanner) {
						InitBanner(m_viewHead);
					}
				} else if (result.equals("FUWUJIGOU")) {// 服务机构
					m_layoutFuWu.setVisibility(View.VISIBLE);
					m_layoutQiYe.setVisibility(View.GONE);
					m_listChuang.setVisibility(View.GONE);
					m_listNotice.setVisibility(View.VISIBLE);
					m_strType = "JG";
					if (m_dataNotice.isEmpty()) {
						FetchNoticeList(m_strType);
					}
					if (!m_bStartBanner) {
						InitBanner(m_viewHead);
					}
				} else if (result.equals("PT")) {// 猫仔服务商
					m_listChuang.setVisibility(View.VISIBLE);
					m_listNotice.setVisibility(View.GONE);
					m_layoutFuWu.setVisibility(View.GONE);
					m_layoutQiYe.setVisibility(View.GONE);
					// Called on every PT resume; it builds a new adapter each time, but fetches
					// only while m_data is null or empty.
					GetServiceList();
					if (!m_bStartBanner) {
						InitBanner(m_viewCuangHead);
					}
				}
			}

		} else {
			m_layoutlogin.setVisibility(View.VISIBLE);
			m_listNotice.setVisibility(View.GONE);
			m_listChuang.setVisibility(View.GONE);
			m_imageScan.setVisibility(View.GONE);
		}

	}

	private void GetServiceList() {
		// 用创通的数据框架
		if (m_data == null || m_data.isEmpty()) {
			FetchServiceList();
		}
		// FetchServiceList leaves m_data null when its first call returns null; an empty list here
		// keeps the adapter and later clear calls working.
		if (m_data == null) {
			m_data = new ArrayList<ImsServiceInfo>();
		}
		// A fresh adapter and click listener on each call, bound to whatever object m_data
		// currently is.
		m_adapter = new ServiceAdapter(this, m_data);
		m_listChuang.setAdapter(m_adapter);
		m_listChuang.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The list puts two rows ahead of the first service entry, so click position 2
				// maps to m_data index 0. Changing the header views on m_listChuang changes this
				// offset. A tap on the banner row is ignored.
				if (arg2 < 2) {
					return;
				}
				ImsServiceInfo ImsServiceInfo = m_data.get(arg2 - 2);
				Intent intent = new Intent(ChuangActivity.this,
						ServiceProgramListActivity.class);
				// Passes the provider's m_szSCID as "servicepid".
				intent.putExtra("servicepid", ImsServiceInfo.m_szSCID);
				getParent().startActivity(intent);
				getParent().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		});
	}

	@Override
	public void onReflash() {
		// The Handler is bound to the calling thread's looper, and the reload runs there after 500
		// ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				RefreshServiceList();
				// 更新时间
				SimpleDateFormat format = new SimpleDateFormat(
						"更新于 yyyy-MM-dd HH:mm:ss");
				Date date = new Date(System.currentTimeMillis());
				m_szTime = format.format(date);

				// Completes the refresh state first, then shows the new timestamp.
				m_listChuang.ReflashComplete();
				m_listChuang.ReflashTime(m_szTime);

			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Appends the next page at m_nStartRow; SetList is needed because FetchServiceList
				// may have swapped m_data for a new list.
				FetchServiceList();
				m_adapter.SetList(m_data);
				m_adapter.notifyDataSetChanged();
				m_listChuang.LoadMoreComplete();
			}
		}, 500);
	}

	private void RefreshServiceList() {
		// Relies on m_data being non-null, which GetServiceList ensures before the list becomes
		// visible.
		m_data.clear();
		// Resetting to 0 after the clear makes FetchServiceList treat the result as the first
		// page, so m_data becomes the returned list and SetList must follow.
		m_nStartRow = 0;// 首次加载的时候为0
		FetchServiceList();
		m_adapter.SetList(m_data);
		m_adapter.notifyDataSetChanged();
	}

	private void FetchServiceList() {
		List<ImsServiceInfo> list = ChuangMgr.GetAllSCRealNameInfo(this,
				m_nStartRow, m_nRowCount);

		// A null result leaves m_data and m_nStartRow unchanged, so the next call asks for the
		// same rows again.
		if (list != null) {
			// 如果m_data不为空，则追加数据
			if (m_data != null && m_data.size() > 0) {
				m_data.addAll(list);
			} else {// 否则为第一页数据
				m_data = list;
			}
			// Rows 0 to 7 are requested first; the next call starts at 8.
			m_nStartRow += m_nRowCount;

		}
	}

	// 信息流获取信息
	private void FetchNoticeList(String szType) {
		// The user ID is read from the current CTP user info on each call.
		String szUserID = m_application.m_IMCImpl.GetCTPUserInfo().m_strID;
		List<ImsChuangNotice> list = ChuangMgr.GetPopMsg(szUserID, szType,
				m_nStartRow, m_nRowCount);
		if (list != null) {
			// INVISIBLE keeps the footer's space in the list, unlike GONE in the null branch.
			m_viewMore.setVisibility(View.INVISIBLE);
			if (m_dataNotice != null && m_dataNotice.size() > 0) {
				m_dataNotice.addAll(list);
			} else {
				m_dataNotice = list;
			}
			m_adapterNotice.SetList(m_dataNotice);
			// A non-null but empty result still advances the offset and does not stop paging; only
			// null ends it.
			m_nStartRow += m_nRowCount;
		} else {
			m_viewMore.setVisibility(View.GONE);
			// Paging ends here, so the scroll listener makes no more requests.
			m_bStop = true;
		}
	}

	// 广告轮播
	private List<ImageView> imageViews; // 滚动图片集合
	private View dot0, dot1, dot2, dot3; // 小圆点视图
	private List<View> dots; // 小圆点视图集合
	private ViewPager adViewPager; // 滚动视图
	/**
	 * Written both by ScrollTask on the executor thread and by MyPageChangeListener on the main
	 * thread.
	 */
	private int currentItem = 0; // 当前页面

	private ScheduledExecutorService scheduledExecutorService;

	// 切换页面任务
	private class ScrollTask implements Runnable {

		public void run() {
			synchronized (adViewPager) {
				// Wraps around: with 4 images, item 3 is followed by 0.
				currentItem = (currentItem + 1) % imageViews.size();
				m_Handler.sendEmptyMessage(1);
			}
		}

	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the UI
	 * thread.
	 */
	Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// setCurrentItem triggers onPageSelected, which moves the focused dot.
				adViewPager.setCurrentItem(currentItem);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	// listview的头部
	private void InitBanner(View view) {
		// New lists are created on every call, so the rebuild after logout does not reuse old
		// image views.
		m_bStartBanner = true;
		imageViews = new ArrayList<ImageView>();
		dots = new ArrayList<View>();
		// The dots and the pager are looked up in the header passed in, so the same code serves
		// both m_viewHead and m_viewCuangHead.
		dot0 = view.findViewById(R.id.v_dot0);
		dot1 = view.findViewById(R.id.v_dot1);
		dot2 = view.findViewById(R.id.v_dot2);
		dot3 = view.findViewById(R.id.v_dot3);

		dots.add(dot0);
		dots.add(dot1);
		dots.add(dot2);
		dots.add(dot3);

		// Needs dots filled first, because addDynamicView indexes dots 0 to 3.
		addDynamicView();// 动态添加图片和下面指示的圆点
		// 设置页面监听
		adViewPager = (ViewPager) view.findViewById(R.id.vp);

		adViewPager.setAdapter(new MyBannerdapter());// 设置填充ViewPager页面的适配器
		adViewPager.setOnPageChangeListener(new MyPageChangeListener());
		startAd();
	}

	/**
	 * 添加动态视图
	 */
	private void addDynamicView() {
		// Exactly four images, matching the four dots and getCount; changing one of the three
		// means changing all of them.
		for (int i = 0; i < 4; i++) {
			ImageView view = new ImageView(this);
			if (i == 0) {
				view.setBackgroundResource(R.drawable.image_banner1);
			} else if (i == 1) {
				view.setBackgroundResource(R.drawable.image_banner2);
			} else if (i == 2) {
				view.setBackgroundResource(R.drawable.image_banner3);
			} else if (i == 3) {
				view.setBackgroundResource(R.drawable.image_banner4);
			}
			imageViews.add(view);
			dots.get(i).setVisibility(View.VISIBLE);

		}
	}

	/**
	 * 开始轮播图切换
	 */
	private void startAd() {
		// On a rebuild after logout, this stops the previous task, so two tasks never advance the
		// same pager.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdownNow();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 当Activity显示出来后，每五秒钟切换一次图片显示
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5, 5,
				TimeUnit.SECONDS);
	}

	private class MyBannerdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The cached ImageView is added as is; destroyItem removes it when the page leaves the
			// pager's range, so it can be added again later.
			ImageView iv = imageViews.get(position);
			((ViewPager) container).addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

	}

	/*
	 * 当轮播切换中的时候修改对应的小圆点
	 */
	private class MyPageChangeListener implements
			android.support.v4.view.ViewPager.OnPageChangeListener {
		/**
		 * Starts at 0, so the first selection resets dot 0 to normal.
		 */
		private int oldPosition = 0;

		/**
		 * 当一个新的页面被选中的时候，调用此方法
		 */
		public void onPageSelected(int position) {
			// Updating currentItem here makes automatic scrolling continue from a page the user
			// swiped to.
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(
					R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(
					R.drawable.dot_focused);
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

	}

	class MyBroadcastReceiver extends BroadcastReceiver {// 使用内部类
		/**
		 * The same string is the filter action in onCreate; senders must use it for the broadcast
		 * to arrive.
		 */
		public static final String TAG = "cn.valvolia.ChuangActivity";// action常量，自定义

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TAG.equals(intent.getAction())) {// 如果名字匹配，则进入if分支，以防该广播被其他地方调用
				// Only broadcasts with "logonout" set to true reset state; all others are ignored.
				boolean bLogonOut = intent.getBooleanExtra("logonout", false);
				if (bLogonOut == true) {
					m_nStartRow = 0;
					m_bStop = false;
					// With this cleared, the next onResume rebuilds the banner, and startAd
					// replaces the executor that is still running.
					m_bStartBanner = false;
					if (m_data != null) {
						m_data.clear();
						m_adapter.notifyDataSetChanged();
					}
					if (m_dataNotice != null) {
						m_dataNotice.clear();
						m_adapterNotice.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
