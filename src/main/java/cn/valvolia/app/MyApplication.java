/*
 * Acts as the process-wide hub of a chat client, which logs in in two stages. Login opens a
 * C2NSession, and a successful MOBILECONNECT reply supplies the address for an EMMTC2SRouter that
 * replaces it. OnC2SConnect then sends LOGIN with the credentials Login stored. Packets reaching
 * OnC2SReceivedPacket go by namespace to the matching IM, group or department manager, then to
 * every registered IPacketNotify listener. The object also keeps the open chat and the last alert
 * time, which decide how incoming messages are announced, and it caches the first usable location
 * fix.
 */
package cn.valvolia.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.data.ImsDepartItem;
import cn.valvolia.data.ImsGroupInfo;
import cn.valvolia.data.ImsGroupItem;
import cn.valvolia.data.ImsGroupMemberItem;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.data.ImsUserItem;
import cn.valvolia.main.MainActivity;
import cn.valvolia.personal.MyLog;
import cn.valvolia.personal.SetMgr;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.List;
import java.util.Vector;

/**
 * Lives as long as the process and implements both session callback interfaces, so the sessions it
 * creates report back to this single object.
 */
public class MyApplication extends Application implements IC2NNotify, IC2SNotify
{
    /**
     * Each ID serves both as the notification ID and as the PendingIntent request code. A new
     * alert of one kind replaces the previous one of that kind instead of stacking.
     */
    private static final int NOTIFY_CHAT_USER = 1;
    private static final int NOTIFY_CHAT_GROUP = 2;
    private static final int NOTIFY_NEWS = 3;
    private static final int NOTIFY_SYSMSG = 4;
    /**
     * An empty string means not yet resolved. Login resolves it once and reuses it for every later
     * login.
     */
    private String m_c2nHost = "";
    private final int m_c2nPort = 6888;
    private RequestQueue m_requestQueue;
    /**
     * Kept because LOGIN is not sent by Login itself but later, from OnC2SConnect.
     */
    private String m_szUserName;
    private String m_szPassword;
    private String m_szVersion;
    /**
     * The first-stage session lives only until MOBILECONNECT succeeds, or until the next Login
     * replaces it.
     */
    private C2NSession m_c2n;
    /**
     * Host and port come from the MOBILECONNECT reply.
     */
    private String m_c2sHost;
    private int m_c2sPort;
    /**
     * A Vector keeps each add and remove synchronized. Delivery iterates a snapshot array, so
     * listeners may remove themselves while being notified.
     */
    private List<IPacketNotify> m_listener;
    public String m_szSessionId = "";
    public String m_szUserAuth;
    public IMCImpl m_IMCImpl;
    public GroupMgrCImpl m_GroupMgrImpl;
    public DepartMgrCImpl m_DepartMgrImpl;
    /**
     * IsLogin treats any non-null router as logged in, even before the server has answered LOGIN.
     * Only Logout and a later MOBILECONNECT replace it.
     */
    public EMMTC2SRouter m_router;
    public IResponseSuccess m_responseSuccess;
    public String m_szLocationProvince = "";
    public String m_szLocationCity = "";
    public String m_szLocationDistrict = "";
    /**
     * Both stay 0.0 until the first accepted location fix.
     */
    public double m_ulatitude = 0.0;
    public double m_ulongitude = 0.0;
    /**
     * The three fields describe the chat screen currently open. Type "" with ID -1 means none, and
     * NotifyChat compares incoming messages against them.
     */
    private boolean m_bIsChatNow = false;
    private long m_ulChatID = -1;
    private String m_szChatType = "";
    /**
     * Uses the units of CMTool.getUnixTime. All three notify methods share it, so sound and
     * vibration from any mix of them fire at most once per 3-unit window.
     */
    private long m_ulLastNotifyTime = 0;
    public LocationClient m_LocationClient;
    private MyLocationListener m_MyLocationListener;

    @Override
    public void onCreate()
    {
        super.onCreate();
        CMTool.InitAppDir();
        SetMgr.Init(this);
        MyLog.i(getClass().getName(), "Start");
        m_responseSuccess = new IResponseSuccess();
        m_requestQueue = Volley.newRequestQueue(this);
        // The listener list and the managers exist before any session is created, so packet
        // callbacks never find them null.
        m_listener = new Vector<IPacketNotify>();
        m_IMCImpl = new IMCImpl(this);
        m_GroupMgrImpl = new GroupMgrCImpl(this);
        m_DepartMgrImpl = new DepartMgrCImpl(this);
        DBMgr.InitDB(getResources(), false);

        CMTool.SaveTrafficStats(this);

        // Location is requested at launch. The listener stops the client after the first usable
        // fix.
        InitLocation();
    }

    @Override
    public void onTerminate()
    {
        MyLog.i(getClass().getName(), "Terminate");
        super.onTerminate();
    }

    /**
     * Returns true once MOBILECONNECT has produced a router, until Logout. It does not wait for
     * the LOGIN reply.
     */
    public boolean IsLogin()
    {
        return (m_router != null);
    }

    public RequestQueue getmRequestQueue()
    {
        return m_requestQueue;
    }

    /**
     * Returns false only when CheckNetwork fails; the credentials are stored even then. True means
     * only that stage one started. The outcome arrives later through OnC2NReceivedPacket or
     * OnC2NConnectError.
     */
    public boolean Login(String szUserName, String szPassword, String szVersion)
    {
        m_szUserName = szUserName;
        m_szPassword = szPassword;
        m_szVersion = szVersion;
        if ( !CMTool.CheckNetwork(MyApplication.this) ) return false;
        // Closes any first-stage session still pending, so repeated calls leave at most one open.
        if ( m_c2n != null )
        {
            m_c2n.close();
            m_c2n = null;
        }
        if ( m_c2nHost.equals("") ) m_c2nHost = GetInetAddress.GetInetAddress("server.example");
        m_c2n = new C2NSession(this, m_c2nHost, m_c2nPort);
        m_c2n.connect();
        return true;
    }

    /**
     * Closes and drops only the second-stage router. The stored credentials and m_c2n are not
     * touched.
     */
    public void Logout()
    {
        if (m_router != null)
        {
            m_router.close();
            m_router = null;
        }
    }

    /**
     * Resets the three managers and clears the open-chat state, so the next message is judged as
     * if no chat screen is open.
     */
    public void InitAppData()
    {
        m_IMCImpl.InitAppData();
        m_GroupMgrImpl.InitAppData();
        m_DepartMgrImpl.InitAppData();
        m_bIsChatNow = false;
        m_ulChatID = -1;
        m_szChatType = "";
    }

    /**
     * Precondition: a router must exist, meaning IsLogin is true.
     */
    public void SendCmdPacket(CmdPacket InCmdPacket)
    {
        m_router.SendCmdPacket(InCmdPacket);
    }

    /**
     * Listeners see every C2S packet after the built-in manager has handled it. Adding one
     * listener twice notifies it twice, and each remove drops one occurrence.
     */
    public void AddPacketNotifyListener(IPacketNotify notify)
    {
        m_listener.add(notify);
    }

    public void RemovePacketNotifyListener(IPacketNotify notify)
    {
        m_listener.remove(notify);
    }

    public ImsUserInfo GetLocalUserInfo()
    {
        return m_IMCImpl.GetLocalUserInfo();
    }

    public long GetLocalUserID()
    {
        return m_IMCImpl.GetLocalUserID();
    }

    public ImsUserInfo GetUserInfo(long ulUserID)
    {
        return m_IMCImpl.GetUserInfo(ulUserID);
    }

    public List<ImsUserItem> GetUserItem(long ulGroupID)
    {
        return m_IMCImpl.GetUserItemList(ulGroupID);
    }

    public List<ImsGroupItem> GetUserGroupItem()
    {
        return m_IMCImpl.GetUserGroupItem();
    }

    public ImsGroupInfo GetGroupInfo(long ulGroupID)
    {
        return m_GroupMgrImpl.GetGroupInfo(ulGroupID);
    }

    public ImsGroupMemberItem GetGroupMemberItem(long ulGroupID, long ulUserID)
    {
        return m_GroupMgrImpl.GetGroupMemberItem(ulGroupID, ulUserID);
    }

    public List<ImsGroupMemberItem> GetGroupMemberList(String szGroupID)
    {
        return m_GroupMgrImpl.GetGroupMemberList(szGroupID);
    }

    public List<ImsGroupInfo> GetGroupItem()
    {
        return m_GroupMgrImpl.GetGroupItem();
    }

    public List<ImsDepartItem> GetImsDepartItem()
    {
        return m_DepartMgrImpl.GetImsDepartItem();
    }

    /**
     * While these fields are set, messages matching this type and ID only vibrate and post no
     * notification.
     */
    public void SetIsChatNow(String szType, long ulID)
    {
        m_bIsChatNow = true;
        m_szChatType = szType;
        m_ulChatID = ulID;
    }

    public void SetNotChatNow()
    {
        m_bIsChatNow = false;
        m_szChatType = "";
        m_ulChatID = -1;
    }

    /**
     * The pattern waits 0 ms, vibrates 250 ms, pauses 250 ms and vibrates 250 ms; repeat index -1
     * plays it once. Unlike the notify paths, it ignores settings and the throttle.
     */
    public void VibrateNotice()
    {
        Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        long pattern[] = {0,250,250,250};
        vib.vibrate(pattern,-1);
    }

    /**
     * A message for the open chat only vibrates, if msg_vibrate is on, with no notification and no
     * throttle. Otherwise the type picks the notification ID. Any type other than "user" or
     * "group" builds the notification, then returns without posting or alerting.
     */
    public void NotifyChat(String szTitle, String szContent, String szType, long ulID)
    {
        if (m_bIsChatNow && m_szChatType.equals(szType) && ulID == m_ulChatID)
        {
            if (SetMgr.GetBoolean("msg_vibrate", true))
            {
                Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                long pattern[] = {0,250,250,250};
                vib.vibrate(pattern,-1);
            }
        }
        else
        {
            // The ticker shows "title：content" with the content passed through
            // CMTool.EmotionToChianReplace. The expanded view at the setLatestEventInfo call shows
            // the raw szContent.
            String szTicker = String.format("%s：%s", szTitle, CMTool.EmotionToChianReplace(szContent));
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager manager = (NotificationManager) getSystemService(ns);

            Notification notification = new Notification(R.drawable.notify, szTicker, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // MainActivity reads "type" and "id" to open the chat that was tapped.
            notificationIntent.putExtra("type", szType).putExtra("id", ulID);
            // Each notification has a request code of its own: one PendingIntent for all would carry the extras of the last one posted.
            PendingIntent contentIntent = PendingIntent.getActivity(this, szType.equals("group") ? NOTIFY_CHAT_GROUP : NOTIFY_CHAT_USER, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(this, szTitle, szContent, contentIntent);
            if ( szType.equals("user") ) manager.notify(NOTIFY_CHAT_USER, notification);
            else if ( szType.equals("group") ) manager.notify(NOTIFY_CHAT_GROUP, notification);
            else return;
            // Example with m_ulLastNotifyTime 100: a message at 102 posts silently. One at 103
            // plays sound, vibrates per the settings, and moves the time to 103.
            if (CMTool.getUnixTime()-m_ulLastNotifyTime >= 3)
            {
                if (SetMgr.GetBoolean("msg_sound", true))
                {
                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    RingtoneManager.getRingtone(this, sound).play();
                }
                if (SetMgr.GetBoolean("msg_vibrate", true))
                {
                    Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    long pattern[] = {0,250,250,250};
                    vib.vibrate(pattern,-1);
                }
                m_ulLastNotifyTime = CMTool.getUnixTime();
            }
            // In the foreground the entry is removed right after posting. The user still gets the
            // sound and vibration but finds nothing left in the notification bar.
            if (CMTool.isRunningForeground(this))
            {
                if (szType.equals("user"))
                {
                    manager.cancel(NOTIFY_CHAT_USER);
                }
                else if (szType.equals("group"))
                {
                    manager.cancel(NOTIFY_CHAT_GROUP);
                }
            }
        }
    }

    /**
     * Unlike chat and system messages, this skips the whole notification inside the 3-unit window,
     * not just the sound. Flag 0 reuses any existing PendingIntent for this request code as it is.
     */
    public void NotifyNewsAlert()
    {
        if (CMTool.getUnixTime() - m_ulLastNotifyTime >= 3)
        {
            String szTicker = "您订阅的政策有更新";
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager manager = (NotificationManager) getSystemService(ns);

            Notification notification = new Notification(R.drawable.notify, szTicker, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("type", "subscribe");
            PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFY_NEWS, notificationIntent, 0);

            notification.setLatestEventInfo(this, "订阅更新", szTicker, contentIntent);
            manager.notify(NOTIFY_NEWS, notification);
            if (CMTool.getUnixTime() - m_ulLastNotifyTime >= 3)
            {
                // News uses its own news_sound and news_vibrate settings, separate from the msg_
                // ones.
                if (SetMgr.GetBoolean("news_sound", true))
                {
                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    RingtoneManager.getRingtone(this, sound).play();
                }
                if (SetMgr.GetBoolean("news_vibrate", true))
                {
                    Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    long pattern[] = {0,250,250,250};
                    vib.vibrate(pattern,-1);
                }
                m_ulLastNotifyTime = CMTool.getUnixTime();
            }
            if (CMTool.isRunningForeground(this)) manager.cancel(NOTIFY_NEWS);
            // Always set, so even a silent news alert restarts the window for every notify method.
            m_ulLastNotifyTime = CMTool.getUnixTime();
        }
    }

    /**
     * Always posts, like a chat message. The 3-unit window limits only sound and vibration, which
     * follow the news_ settings.
     */
    public void NotifySysMsg()
    {
        String szTicker = "您有新的未读公告";
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager manager = (NotificationManager) getSystemService(ns);

        Notification notification = new Notification(R.drawable.notify, szTicker, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("type", "sysmsg");
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFY_SYSMSG, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(this, "电子公告", szTicker, contentIntent);
        manager.notify(NOTIFY_SYSMSG, notification);
        if (CMTool.getUnixTime() - m_ulLastNotifyTime >= 3)
        {
            if (SetMgr.GetBoolean("news_sound", true))
            {
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                RingtoneManager.getRingtone(this, sound).play();
            }
            if (SetMgr.GetBoolean("news_vibrate", true))
            {
                Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                long pattern[] = {0,250,250,250};
                vib.vibrate(pattern,-1);
            }
            m_ulLastNotifyTime = CMTool.getUnixTime();
        }
        if (CMTool.isRunningForeground(this)) manager.cancel(NOTIFY_SYSMSG);
    }

    /**
     * The null guard stops a second client or listener from being created. Since the field stays
     * set after the listener stops the client, later calls request no new fix.
     */
    public void InitLocation()
    {
        if (m_LocationClient == null)
        {
            m_LocationClient = new LocationClient(this);
            m_MyLocationListener = new MyLocationListener();
            m_LocationClient.registerLocationListener(m_MyLocationListener);
            try
            {
                LocationClientOption option = new LocationClientOption();
                // Options: bd09ll coordinates, a scan every 5000 ms until stopped, and address
                // data, so province, city and district can be filled.
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                option.setCoorType("bd09ll");
                option.setScanSpan(5000);
                option.setIsNeedAddress(true);
                option.setNeedDeviceDirect(true);
                m_LocationClient.setLocOption(option);

                m_LocationClient.start();
                // An immediate request is made only if start has already taken effect. Otherwise
                // the periodic scan delivers the first fix.
                if ( m_LocationClient.isStarted() ) m_LocationClient.requestLocation();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies every listed ImsUserInfo field, password included, under fixed attribute names.
     * Numeric fields go through PutAttribUL or PutAttribUS.
     */
    public void PushUserInfoToCmdPacket(CmdPacket OutCmdPacket, ImsUserInfo UserInfo)
    {
        OutCmdPacket.PutAttribUL("userid", UserInfo.m_ulUserID);
        OutCmdPacket.PutAttrib("username", UserInfo.m_szUserName);
        OutCmdPacket.PutAttrib("password", UserInfo.m_szPassword);
        OutCmdPacket.PutAttrib("nickname", UserInfo.m_szNickName);
        OutCmdPacket.PutAttrib("email", UserInfo.m_szEmail);
        OutCmdPacket.PutAttribUS("gender", UserInfo.m_usGender);
        OutCmdPacket.PutAttrib("telephone", UserInfo.m_szTelephone);
        OutCmdPacket.PutAttrib("mobile", UserInfo.m_szMobile);
        OutCmdPacket.PutAttrib("company", UserInfo.m_szCompany);
        OutCmdPacket.PutAttribUS("status", UserInfo.m_usStatus);
        OutCmdPacket.PutAttrib("ipinfo", UserInfo.szIpInfo);
        OutCmdPacket.PutAttribUS("onlinedays", UserInfo.m_usOnlineDays);
        OutCmdPacket.PutAttribUS("onlinetoday", UserInfo.m_usOnlineToday);
        OutCmdPacket.PutAttrib("version", UserInfo.szVersion);
    }

    @Override
    public void OnC2NReceivedPacket(CmdPacket InCmdPacket)
    {
        // Only a successful MOBILECONNECT in XNS_C2N acts. Other packets and error codes leave the
        // first-stage session open and change nothing.
        if (InCmdPacket.GetXns().equals("XNS_C2N") && InCmdPacket.GetCmd().equals("MOBILECONNECT"))
        {
            if (InCmdPacket.GetAttrib("errcode").equals("ok"))
            {
                m_c2sHost = InCmdPacket.GetAttrib("ip");
                // The port arrives as an unsigned-long attribute and is cast down to int.
                m_c2sPort = (int) InCmdPacket.GetAttribUL("port");
                // The first-stage session is closed and any earlier router replaced, so at most
                // one connection stays open.
                if (m_c2n != null)
                {
                    m_c2n.close();
                    m_c2n = null;
                }
                if (m_router != null)
                {
                    m_router.close();
                    m_router = null;
                }
                m_router = new EMMTC2SRouter(this, m_c2sHost, m_c2sPort);
                m_router.connect();
            }
        }
    }

    /**
     * Only shows a toast. m_c2n keeps whatever state the session left, and a retry means calling
     * Login again.
     */
    @Override
    public void OnC2NConnectError()
    {
        Toast toast = Toast.makeText(this, "网络错误，暂时无法访问", Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void OnC2SConnect(String szVersion)
    {
        // Sends LOGIN with the name, password and version stored by Login, plus an empty domain
        // and client "android".
        CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "LOGIN", 0, 0);
        OutCmdPacket.PutAttrib("username", m_szUserName);
        OutCmdPacket.PutAttrib("userpass", m_szPassword);
        OutCmdPacket.PutAttrib("domain", "");
        OutCmdPacket.PutAttrib("version", m_szVersion);
        OutCmdPacket.PutAttrib("client", "android");
        SendCmdPacket(OutCmdPacket);
    }

    @Override
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket)
    {
        // At most one manager sees a packet, chosen by exact namespace match. Unknown namespaces
        // reach only the listeners.
        String szXNS = InCmdPacket.GetXns();
        if ( szXNS.equals("XNS_IM") )
        {
            m_IMCImpl.OnC2SReceivedPacket(InCmdPacket);
        }
        else if ( szXNS.equals("XNS_GROUP") )
        {
            m_GroupMgrImpl.OnC2SReceivedPacket(InCmdPacket);
        }
        else if ( szXNS.equals("XNS_DEPART") )
        {
            m_DepartMgrImpl.OnC2SReceivedPacket(InCmdPacket);
        }
        // Iterating a snapshot array rather than the Vector means a listener that adds or removes
        // listeners here causes no ConcurrentModificationException.
        for (IPacketNotify notify : m_listener.toArray(new IPacketNotify[0])) notify.OnC2SReceivedPacket(InCmdPacket);
    }

    @Override
    public void OnC2SConnectError()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("type", "networkerror");
        // NEW_TASK is required because an Application context has no activity task to start into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public class MyLocationListener implements BDLocationListener
    {
        @Override
        public void onReceivePoi(BDLocation location)
        {
        }

        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // Only network, GPS or cached fixes are accepted. Any other result is ignored, and the
            // client keeps scanning every 5000 ms.
            if (location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeCacheLocation)
            {
                m_szLocationProvince = location.getProvince();
                m_szLocationCity = location.getCity();
                m_szLocationDistrict = location.getDistrict();
                m_ulatitude = location.getLatitude();
                m_ulongitude = location.getLongitude();
                // Stops after the first accepted fix, so the fields keep the launch-time position.
                // Nothing in this class starts the client again.
                m_LocationClient.unRegisterLocationListener(m_MyLocationListener);
                m_LocationClient.stop();
            }
        }
    }
}
