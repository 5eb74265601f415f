/*
 * Holds the per-login state of an instant-messaging client and moves commands between it and the
 * server. Outgoing requests are built as XNS_IM or XNS_GROUP CmdPackets and handed to
 * MyApplication.SendCmdPacket. Incoming packets enter through OnC2SReceivedPacket, either directly
 * or via OnHttpRequestSuccess, which unpacks a JSON array of serialized packets; each is routed by
 * command name to a private On* handler. Those handlers update shared in-memory state: contacts in
 * a map keyed by group ID string, a conversation list mixing "user" and "sys" entries, system
 * notifications, alert marks, meeting tickets and image download sessions. InitAppData allocates
 * those lists and seeds three built-in contact groups, and handlers that read the fields directly
 * need it to have run first. The Pop* helpers copy packet attributes into data objects, and
 * PushImsMessageToCmdPakcet does the reverse for chat messages.
 */
package cn.valvolia.app;

import android.os.Handler;

import cn.valvolia.BmpDownloadSession;
import cn.valvolia.contact.UserItemComparator;
import cn.valvolia.data.ImsCTPUserInfo;
import cn.valvolia.data.ImsCorpInfo;
import cn.valvolia.data.ImsExpertInfo;
import cn.valvolia.data.ImsGroupItem;
import cn.valvolia.data.ImsGroupMemberItem;
import cn.valvolia.data.ImsMeeting;
import cn.valvolia.data.ImsMeetingTicket;
import cn.valvolia.data.ImsMessage;
import cn.valvolia.data.ImsMessageItem;
import cn.valvolia.data.ImsMessageItemComparator;
import cn.valvolia.data.ImsNews;
import cn.valvolia.data.ImsNewsAlert;
import cn.valvolia.data.ImsNewsAlertMark;
import cn.valvolia.data.ImsNewsComment;
import cn.valvolia.data.ImsNewsFile;
import cn.valvolia.data.ImsPolicy;
import cn.valvolia.data.ImsPolicyAlert;
import cn.valvolia.data.ImsPolicyAlertMark;
import cn.valvolia.data.ImsPolicyNotify;
import cn.valvolia.data.ImsPolicyType;
import cn.valvolia.data.ImsServicerInfo;
import cn.valvolia.data.ImsSysMsg;
import cn.valvolia.data.ImsSysMsgItem;
import cn.valvolia.data.ImsSysNotify;
import cn.valvolia.data.ImsTechnologyInfo;
import cn.valvolia.data.ImsUserInfo;
import cn.valvolia.data.ImsUserItem;
import cn.valvolia.data.ImsWechatNews;
import cn.valvolia.meeting.ImsMeetingTicketComparator;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Implements IHttpRequest: OnHttpRequestSuccess receives a JSON array whose string elements are
 * parsed as command packets and dispatched like any other incoming packet, while
 * OnHttpRequestError ignores failures.
 */
public class IMCImpl implements IHttpRequest {

	/**
	 * Android app context
	 */
	private MyApplication m_application;

	/**
	 * Volley request queue taken from the application; only GetLoginUser adds requests to it, each
	 * tagged "impl".
	 */
	private RequestQueue m_queue;

	/**
	 * Local user information
	 */
	private ImsUserInfo m_localUserInfo;

	/**
	 * 创特派用户信息
	 */
	private ImsCTPUserInfo m_ctpInfo;

	/**
	 * 系统信息
	 */
	private ImsSysMsgItem m_imsSysMsgItem;

	/**
	 * 是否已有留言的通知
	 */
	private boolean m_bIsLeaveWordNotified = false;

	/**
	 * List of ImsMessageItem
	 */
	private List<ImsMessageItem> m_listMessageItem;

	/**
	 * List of ImsUserItem
	 */
	private Map<String, List<ImsUserItem>> m_listUserItems;

	/**
	 * List of ImsGroupItem
	 */
	private List<ImsGroupItem> m_listUserGroupItems;

	/**
	 * 系统通知table
	 */
	private List<ImsSysNotify> m_listSysNotify;

	/**
	 * 新闻提醒
	 */
	private List<ImsNewsAlertMark> m_listNewsAlert;

	/**
	 * 政策提醒
	 */
	private List<ImsPolicyAlertMark> m_listPolicyAlert;

	/**
	 * Meeting tickets from the server, de-duplicated by ticket ID in OnMeetingTickets and
	 * re-sorted with ImsMeetingTicketComparator after each addition; null until InitAppData or
	 * GetMeetingTicket creates it.
	 */
	private List<ImsMeetingTicket> m_listMeetingTickets;

	/**
	 * 新闻赞同列表
	 */
	private List<Long> m_listAgreeNews;

	/**
	 * 新闻非议列表
	 */
	private List<Long> m_listDisAgreeNews;

	/**
	 * 图片下载列表
	 */
	private List<BmpDownloadSession> m_listBmpSessions;

	/**
	 * Constructor
	 */
	public IMCImpl(MyApplication application) {
		// Initialize application pointer
		m_application = application;

		// The queue is cached here for later use by GetLoginUser. The next step registers this
		// object as a listener on the application's shared response handler, so constructing an
		// instance has a side effect on that handler.
		m_queue = m_application.getmRequestQueue();

		// Add packet received notify to application
		m_application.m_responseSuccess.AddPacketNotifyListener(this);
	}

	/**
	 * Initialize application related data
	 * 
	 */
	public void InitAppData() {

		// Resets the per-login state: the system message item is cleared so GetSysMsgItem reloads
		// it from the database, and the message, contact, group, notification, alert, ticket and
		// agree/disagree lists are each replaced by fresh empty ones. The local user info, the
		// image download sessions and the leave-word notification flag are left as they are.
		m_imsSysMsgItem = null;
		m_listMessageItem = new ArrayList<ImsMessageItem>();
		m_listUserItems = new HashMap<String, List<ImsUserItem>>();
		m_listUserGroupItems = new ArrayList<ImsGroupItem>();
		m_listSysNotify = new ArrayList<ImsSysNotify>();
		m_listNewsAlert = new ArrayList<ImsNewsAlertMark>();
		m_listPolicyAlert = new ArrayList<ImsPolicyAlertMark>();
		m_listMeetingTickets = new ArrayList<ImsMeetingTicket>();
		m_listAgreeNews = new ArrayList<Long>();
		m_listDisAgreeNews = new ArrayList<Long>();
		// Seeds three built-in contact groups with IDs -1, 0 and 1, labelled recent contacts, my
		// friends and strangers. Only groups 0 and 1 get an empty user list in m_listUserItems
		// here; group -1 has none, so GetUserItemList(-1) returns null until a USER_ITEM packet
		// with group -1 creates one.
		ImsGroupItem imsFriendGroup = new ImsGroupItem(-1L, "最近联系人");
		m_listUserGroupItems.add(imsFriendGroup);

		ImsGroupItem imsStrangerGroup = new ImsGroupItem(0L, "我的好友");
		m_listUserGroupItems.add(imsStrangerGroup);
		// Contact lists are keyed by the group ID as a decimal string, so 0L becomes "0"; every
		// lookup in this class goes through String.valueOf on the ID to match these keys.
		m_listUserItems.put(String.valueOf(imsStrangerGroup.m_ulGroupID),
				new ArrayList<ImsUserItem>());

		ImsGroupItem imsLatestContactFriendGroup = new ImsGroupItem(1L, "陌生人");
		m_listUserGroupItems.add(imsLatestContactFriendGroup);
		m_listUserItems.put(
				String.valueOf(imsLatestContactFriendGroup.m_ulGroupID),
				new ArrayList<ImsUserItem>());

	}

	/**
	 * Send command packet
	 * 
	 */
	public void SendCmdPacket(CmdPacket outPacket) {
		m_application.SendCmdPacket(outPacket);
	}

	public MyApplication GetApplication() {
		return m_application;
	}

	/**
	 * Get local user information
	 * 
	 */
	public ImsUserInfo GetLocalUserInfo() {
		// Lazily creates an empty ImsUserInfo so callers never get null. OnLocalUserInfo and
		// OnSetUserInfo later replace this object with a new one filled from the server, and
		// references taken earlier keep pointing at the old object.
		if (m_localUserInfo == null)
			m_localUserInfo = new ImsUserInfo();
		return m_localUserInfo;
	}

	/**
	 * 获取创特派信息
	 * 
	 */
	public ImsCTPUserInfo GetCTPUserInfo() {
		// Same lazy pattern as GetLocalUserInfo; SetCTPUserInfo may replace the object, even with
		// null, in which case the next call here creates an empty one again.
		if (m_ctpInfo == null)
			m_ctpInfo = new ImsCTPUserInfo();
		return m_ctpInfo;
	}

	public void SetCTPUserInfo(ImsCTPUserInfo Info) {
		m_ctpInfo = Info;
	}

	/**
	 * Get local user ID
	 * 
	 */
	public long GetLocalUserID() {
		// Returns 0 before OnLocalUserInfo has run, so any command built before login carries user
		// ID 0; unlike GetLocalUserInfo, this getter does not create the object.
		return (m_localUserInfo == null) ? 0 : m_localUserInfo.m_ulUserID;
	}

	/**
	 * Flattens every contact group except the one keyed "-1" into a new list of ImsUserInfo.
	 * Groups are visited in HashMap iteration order, so only the order inside each group is
	 * predictable. Returns an empty list if InitAppData has not run.
	 */
	public List<ImsUserInfo> getImsUserInfoList() {
		List<ImsUserInfo> imsUserInfos = new ArrayList<ImsUserInfo>();
		if (m_listUserItems != null) {
			ImsUserItem imsItem;
			Iterator<Map.Entry<String, List<ImsUserItem>>> iter = m_listUserItems
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<ImsUserItem>> entry = iter.next();

				if (entry.getKey().equals("-1")) {
					continue;
				}

				Iterator<ImsUserItem> iter2 = entry.getValue().iterator();

				while (iter2.hasNext()) {
					imsItem = iter2.next();
					imsUserInfos.add(imsItem.m_ImsUserInfo);
				}
			}
		}

		return imsUserInfos;
	}

	/**
	 * Get user information by user ID
	 * 
	 */
	public ImsUserInfo GetUserInfo(long ulUserID) {
		// Linear search over every group, the "-1" key included, returning the first contact with
		// the ID or null. OnUserItem removes a user from its old lists before inserting, so a user
		// ID normally sits in one list only.
		if (m_listUserItems != null) {
			ImsUserItem imsItem;
			Iterator<Map.Entry<String, List<ImsUserItem>>> iter = m_listUserItems
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<ImsUserItem>> entry = iter.next();
				Iterator<ImsUserItem> iter2 = entry.getValue().iterator();
				while (iter2.hasNext()) {
					imsItem = iter2.next();
					if (imsItem.m_ImsUserInfo.m_ulUserID == ulUserID) {
						return imsItem.m_ImsUserInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get user item by user ID
	 * 
	 */
	public ImsUserItem GetUserItem(long ulUserID) {
		// Same search as GetUserInfo, but returns the wrapping ImsUserItem, which also carries the
		// group ID, chat time, invitator and accept flag.
		if (m_listUserItems != null) {
			ImsUserItem imsItem;
			Iterator<Map.Entry<String, List<ImsUserItem>>> iter = m_listUserItems
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<ImsUserItem>> entry = iter.next();
				Iterator<ImsUserItem> iter2 = entry.getValue().iterator();
				while (iter2.hasNext()) {
					imsItem = iter2.next();
					if (imsItem.m_ImsUserInfo.m_ulUserID == ulUserID) {
						return imsItem;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A user counts as a friend when found in any group other than the one keyed "1", which
	 * InitAppData seeds as the strangers group; contacts under "-1", if such a list exists, count
	 * as friends too.
	 */
	public boolean IsMyFriend(long ulUserID) {
		if (m_listUserItems != null) {
			ImsUserItem imsItem;
			Iterator<Map.Entry<String, List<ImsUserItem>>> iter = m_listUserItems
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, List<ImsUserItem>> entry = iter.next();

				if (entry.getKey().equals("1")) {
					continue;
				}

				Iterator<ImsUserItem> iter2 = entry.getValue().iterator();

				while (iter2.hasNext()) {
					imsItem = iter2.next();
					if (imsItem.m_ImsUserInfo.m_ulUserID == ulUserID) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the live list rather than a copy, so changes by the caller alter the shared state;
	 * the result is null for an unknown group or before InitAppData.
	 */
	public List<ImsUserItem> GetUserItemList(long ulGroupID) {
		return (m_listUserItems != null) ? m_listUserItems.get(String
				.valueOf(ulGroupID)) : null;
	}

	/**
	 * Get user group items
	 * 
	 */
	public List<ImsGroupItem> GetUserGroupItem() {
		// Lazy creation keeps callers from seeing null; InitAppData replaces this list with one
		// seeded with the three built-in groups.
		if (m_listUserGroupItems == null)
			m_listUserGroupItems = new ArrayList<ImsGroupItem>();
		return m_listUserGroupItems;
	}

	/**
	 * 新闻提醒列表
	 * 
	 */
	public List<ImsNewsAlertMark> GetNewsAlertMark() {
		// Lazy creation keeps callers from seeing null before InitAppData; OnDeleteNewsAlert
		// removes entries from this same list when the server confirms a deletion.
		if (m_listNewsAlert == null)
			m_listNewsAlert = new ArrayList<ImsNewsAlertMark>();
		return m_listNewsAlert;
	}

	public List<ImsMeetingTicket> GetMeetingTicket() {
		// Lazy creation; GetMeetingTicketExist reads the list through this getter, whereas
		// GetMeetingTicketInfo and OnMeetingTickets read the field directly.
		if (m_listMeetingTickets == null)
			m_listMeetingTickets = new ArrayList<ImsMeetingTicket>();
		return m_listMeetingTickets;
	}

	/**
	 * Reads the field directly, so InitAppData or GetMeetingTicket must have created the list
	 * first; returns the first ticket whose ticket ID matches, or null.
	 */
	public ImsMeetingTicket GetMeetingTicketInfo(long ulMeetingTicketID) {
		ImsMeetingTicket imsMeetingTicket;
		Iterator<ImsMeetingTicket> iter = m_listMeetingTickets.iterator();
		while (iter.hasNext()) {
			imsMeetingTicket = iter.next();
			if (imsMeetingTicket.m_ulTicketID == ulMeetingTicketID) {
				return imsMeetingTicket;
			}
		}
		return null;
	}

	/**
	 * True when any ticket matches both the mobile string and the meeting ID. The mobile test
	 * calls equals on each ticket's stored mobile, so every ticket in the list needs a non-null
	 * m_szMobile. Example: a ticket with mobile "123" for meeting 7 makes (7, "123") true and (8,
	 * "123") false.
	 */
	public boolean GetMeetingTicketMobile(long ulMeetingID, String ulMoblie) {
		if (m_listMeetingTickets != null) {
			ImsMeetingTicket imsMeetingTicket;
			Iterator<ImsMeetingTicket> iter = m_listMeetingTickets.iterator();
			while (iter.hasNext()) {
				imsMeetingTicket = iter.next();
				if (imsMeetingTicket.m_szMobile.equals(ulMoblie)) {
					if (imsMeetingTicket.m_ulMeetingID == ulMeetingID) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Finds the local user's own ticket for a meeting by requiring both the ticket's user ID to
	 * equal GetLocalUserID and the meeting ID to match; tickets of other people for the same
	 * meeting are skipped. Returns null when none matches.
	 */
	public ImsMeetingTicket GetMeetingTicketExist(long ulMeetingID) {
		ImsMeetingTicket imsMeetingTicket;
		Iterator<ImsMeetingTicket> iter = GetMeetingTicket().iterator();
		while (iter.hasNext()) {
			imsMeetingTicket = iter.next();
			if (imsMeetingTicket.m_ulUserID == GetLocalUserID()) {
				if (imsMeetingTicket.m_ulMeetingID == ulMeetingID) {
					return imsMeetingTicket;
				}
			}
		}
		return null;
	}

	/**
	 * 政策提醒列表
	 * 
	 */
	public List<ImsPolicyAlertMark> GetPolicyAlertMark() {
		if (m_listPolicyAlert == null)
			m_listPolicyAlert = new ArrayList<ImsPolicyAlertMark>();
		return m_listPolicyAlert;
	}

	/**
	 * Get system notification items
	 * 
	 */
	public List<ImsSysNotify> GetSysNotifyList() {
		// Returns the live list, null before InitAppData; OnFetchBulletin inserts each new
		// notification at index 0, so the newest comes first.
		return m_listSysNotify;
	}

	/**
	 * Confirm system notification
	 * 
	 */
	public void ConfirmSysNotify(ImsSysNotify sysNotify) {
		// Removes the notification, then the conversation entry pointing at that same object,
		// compared by identity rather than equals. The break right after the removal ends the
		// for-each loop before its iterator is used on the changed list, which would otherwise
		// throw ConcurrentModificationException.
		m_listSysNotify.remove(sysNotify);
		for (ImsMessageItem item : m_listMessageItem) {
			if (item.m_imsSysNotify == sysNotify) {
				m_listMessageItem.remove(item);
				break;
			}
		}
	}

	/**
	 * Get system message item
	 * 
	 */
	public ImsSysMsgItem GetSysMsgItem() {
		// Built on first use and again after InitAppData clears it, with its message loaded from
		// the database for the current local user; if the local user is not known yet, the lookup
		// runs with ID 0.
		if (m_imsSysMsgItem == null) {
			m_imsSysMsgItem = new ImsSysMsgItem();
			m_imsSysMsgItem.m_imsSysMsg = DBMgr
					.GetLatestSysMsg(GetLocalUserID());
		}
		return m_imsSysMsgItem;
	}

	public List<ImsMessageItem> GetImsMessageItem() {
		// Lazy creation so callers can add to or read the conversation list before InitAppData
		// without a null check.
		if (m_listMessageItem == null)
			m_listMessageItem = new ArrayList<ImsMessageItem>();
		return m_listMessageItem;
	}

	/**
	 * Sums the unread counts of chat conversations only; "sys" entries are excluded. Example:
	 * entries user(2), sys(3), user(1) give 3. Returns 0 before InitAppData.
	 */
	public int GetMessageCount() {
		int nTotal = 0;
		if (m_listMessageItem != null) {
			for (ImsMessageItem item : m_listMessageItem) {
				if (item.m_szType.equals("user"))
					nTotal += item.m_nMessageCount;
			}
		}

		return nTotal;
	}

	/**
	 * Counts pending notifications by list size and gives 0 while the list does not exist yet.
	 */
	public int GetSysNotifyCount() {
		int nTotal = 0;
		if (m_listSysNotify != null) {
			nTotal = m_listSysNotify.size();
		}

		return nTotal;
	}

	public void AddImsMessageItem(ImsMessage imsMessage) {
		// Silently does nothing before InitAppData or for a null message.
		if (m_listMessageItem == null || imsMessage == null)
			return;
		long ulUserID;
		// Each conversation is keyed by the other party: for a message the local user sent that is
		// the recipient, for an incoming one the sender.
		if (imsMessage.m_ulFromUserID == GetLocalUserID())
			ulUserID = imsMessage.m_ulToUserID;
		else
			ulUserID = imsMessage.m_ulFromUserID;

		ImsMessageItem messageItem = null;
		int nIndex = 0;
		// Searches "user" entries for that party while nIndex tracks the position of the current
		// entry. Example: list [sys, A, B] with a message involving B gives nIndex 2, and the swap
		// yields [B, A, sys]. The break right after the swap means the iterator is not touched
		// again once the list has changed.
		for (ImsMessageItem item : m_listMessageItem) {
			if (!item.m_szType.equals("user")) {
				nIndex++;
				continue;
			}
			if (item.m_imsMessage.m_ulFromUserID == ulUserID
					|| item.m_imsMessage.m_ulToUserID == ulUserID) {
				messageItem = item;
				if (nIndex != 0) {
					Collections.swap(m_listMessageItem, nIndex, 0);
				}
				break;
			}
			nIndex++;
		}

		// A first message with this party creates a new entry at the front of the list.
		if (messageItem == null) {
			messageItem = new ImsMessageItem();
			m_listMessageItem.add(0, messageItem);
		}

		// Only incoming messages raise the unread count; messages the local user sent, such as
		// those from SendMessage, leave it unchanged.
		if (imsMessage.m_ulToUserID == GetLocalUserID())
			messageItem.m_nMessageCount++;
		messageItem.m_imsMessage = imsMessage;
		messageItem.m_szType = new String("user");

		// Collections.sort is stable, so the swap and the front insertion above only decide the
		// order among entries that ImsMessageItemComparator treats as equal.
		ImsMessageItemComparator comparator = new ImsMessageItemComparator();
		Collections.sort(m_listMessageItem, comparator);

	}

	/**
	 * Get message between local user and friend
	 * 
	 */
	public ImsMessageItem GetFriendMessage(long ulFromUID) {
		ImsMessageItem imsMessageItem;
		// Reads the field directly, so InitAppData must have run; returns the first "user"
		// conversation whose latest message has the given ID as sender or recipient, or null.
		Iterator<ImsMessageItem> iter = m_listMessageItem.iterator();
		while (iter.hasNext()) {
			imsMessageItem = iter.next();
			if (imsMessageItem.m_szType.equals("user")) {
				if (imsMessageItem.m_imsMessage.m_ulFromUserID == ulFromUID
						|| imsMessageItem.m_imsMessage.m_ulToUserID == ulFromUID) {
					return imsMessageItem;
				}
			}
		}

		return null;
	}

	/**
	 * 绑定个推
	 * 
	 */
	public void BindGetui(String szClientID) {
		// Sends the push client ID for the local user; as in many requests in this class, both
		// user-ID slots of the packet carry the local ID.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "BIND_GETUI",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttrib("clientid", szClientID);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * Set user information to server
	 * 
	 */
	public void SetUserInfo() {
		// Serializes the current m_localUserInfo through the application's
		// PushUserInfoToCmdPacket; a SET_USERINFO packet from the server is handled by
		// OnSetUserInfo, which replaces the local object.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "SET_USERINFO",
				GetLocalUserID(), GetLocalUserID());
		m_application.PushUserInfoToCmdPacket(outPacket, m_localUserInfo);
		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * Update user status
	 * 
	 */
	public void UpdateUserStatus() {
		// Sends the status already stored in m_localUserInfo, so the local user info must exist;
		// the client field is always "android".
		CmdPacket outPacket = new CmdPacket("XNS_IM", "UPDATE_USER_STATUS",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUS("status", m_localUserInfo.m_usStatus);
		outPacket.PutAttrib("client", "android");
		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * Send message
	 * 
	 */
	public void SendMessage(ImsMessage message) {
		// The zero IDs given here are overwritten by PushImsMessageToCmdPakcet, which sets the
		// from and to UIDs from the message. After sending, the message is saved to the local
		// database and merged into the conversation list, so it appears in the chat without
		// waiting for a reply.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "MESSAGE", 0, 0);
		PushImsMessageToCmdPakcet(message, OutCmdPacket);
		m_application.SendCmdPacket(OutCmdPacket);

		DBMgr.InsertImsMsg(m_application.GetLocalUserID(), message);
		AddImsMessageItem(message);
	}

	/**
	 * Send video message
	 * 
	 */
	public void SendVideoMessage(ImsMessage message) {
		// Unlike SendMessage, nothing is stored in the database or added to the conversation list
		// here.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "MESSAGE_VIDEO", 0, 0);
		PushImsMessageToCmdPakcet(message, OutCmdPacket);
		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 添加新闻评论
	 * 
	 */
	public void AddNewsComment(long ulWebNewsID, String ulUserName,
			String ulNickName, String ulComment) {
		// The strings are sent exactly as given, without the null-to-empty replacement that the
		// news list requests apply.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "ADD_NEWS_COMMENT",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("web_newsid", ulWebNewsID);
		outCmdPacket.PutAttrib("username", ulUserName);
		outCmdPacket.PutAttrib("nickname", ulNickName);
		outCmdPacket.PutAttrib("comment", ulComment);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 取回新闻评论列表
	 * 
	 * @param ulWebNewsID
	 *            :web新闻ID号
	 * @param ulStartRow
	 *            :起始行
	 * @param ulRowCount
	 *            :返回的行数
	 */
	public void FetchNewsComment(long ulWebNewsID, long ulStartRow,
			long ulRowCount) {
		// Paging is by row offset and row count; for example startrow 20 with rowcount 10 asks for
		// the third page of ten comments.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "FETCH_NEWS_COMMENT",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("web_newsid", ulWebNewsID);
		outCmdPacket.PutAttribUL("startrow", ulStartRow);
		outCmdPacket.PutAttribUL("rowcount", ulRowCount);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * Fetch news alerts
	 * 
	 * @return void
	 */
	public void FetchNewsAlert() {
		// Carries no attributes beyond the user IDs; FETCH_NEWS_ALERT is not among the commands
		// OnC2SReceivedPacket dispatches.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "FETCH_NEWS_ALERT",
				GetLocalUserID(), GetLocalUserID());

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 获取赞同列表
	 * 
	 */
	public List<Long> getListAgreeNews() {
		// Returns the live list; in this class it is only created by InitAppData and never filled,
		// so its contents are managed by whoever holds the reference.
		return m_listAgreeNews;
	}

	/**
	 * 获取非议列表
	 * 
	 * @return
	 */
	public List<Long> getListDisAgreeNews() {
		return m_listDisAgreeNews;
	}

	/**
	 * 获取数据库新闻的条数
	 * 
	 * @return void
	 */
	public void FetchNewsCount() {
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "FETCH_NEWS_COUNT",
				GetLocalUserID(), GetLocalUserID());

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 下拉刷新新闻列表
	 * 
	 * @param ulStartRow
	 *            :起始行
	 * @param ulRowCount
	 *            :返回的行数
	 * @param szProvince
	 *            :省份
	 * @param szCity
	 *            :地市
	 * @param szDistrict
	 *            :行政区
	 * @return void 类型的返回值
	 */
	public void FetchNewsList(long ulStartRow, long ulRowCount, String szType,
			String szPlace, String szDepartment, String szProvince,
			String szCity, String szDistrict, String szIndustry, String szField,
			String szScale, String szTopNews) {
		// Asks for one page of news by row offset and count with ten filter fields. Every null
		// filter is sent as an empty string, so the packet always carries every key and the server
		// sees "" instead of an absent attribute.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_NEWS_LIST",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("startrow", ulStartRow);
		OutCmdPacket.PutAttribUL("rowcount", ulRowCount);
		OutCmdPacket.PutAttrib("type", (szType == null) ? "" : szType);
		OutCmdPacket.PutAttrib("place", (szPlace == null) ? "" : szPlace);
		OutCmdPacket.PutAttrib("department",
				(szDepartment == null) ? "" : szDepartment);
		OutCmdPacket.PutAttrib("province",
				(szProvince == null) ? "" : szProvince);
		OutCmdPacket.PutAttrib("city", (szCity == null) ? "" : szCity);
		OutCmdPacket.PutAttrib("district",
				(szDistrict == null) ? "" : szDistrict);
		OutCmdPacket.PutAttrib("industry", (szIndustry == null) ? ""
				: szIndustry);
		OutCmdPacket.PutAttrib("field", (szField == null) ? "" : szField);
		OutCmdPacket.PutAttrib("scale", (szScale == null) ? "" : szScale);
		OutCmdPacket
				.PutAttrib("topnews", (szTopNews == null) ? "" : szTopNews);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 上拉加载更多新闻
	 * 
	 * @param ulNewsID
	 *            :新闻ID
	 * @param ulDate
	 *            :新闻中的日期
	 * @param szProvince
	 *            :省份
	 * @param szCity
	 *            :地市
	 * @param szDistrict
	 *            :行政区
	 * @return void 类型的返回值
	 */
	public void FetchNextNews(long ulNewsID, long ulDate, String szType,
			String szPlace, String szDepartment, String szProvince,
			String szCity, String szDistrict, String szIndustry, String szField,
			String szScale, String szTopNews) {
		// Pages from the last item shown, sending its newsid and date instead of startrow and
		// rowcount, with the same ten filters and null-to-empty rule as FetchNewsList.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_NEXT_NEWS",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("newsid", ulNewsID);
		OutCmdPacket.PutAttribUL("date", ulDate);
		OutCmdPacket.PutAttrib("type", (szType == null) ? "" : szType);
		OutCmdPacket.PutAttrib("place", (szPlace == null) ? "" : szPlace);
		OutCmdPacket.PutAttrib("department",
				(szDepartment == null) ? "" : szDepartment);
		OutCmdPacket.PutAttrib("province",
				(szProvince == null) ? "" : szProvince);
		OutCmdPacket.PutAttrib("city", (szCity == null) ? "" : szCity);
		OutCmdPacket.PutAttrib("district",
				(szDistrict == null) ? "" : szDistrict);
		OutCmdPacket.PutAttrib("industry", (szIndustry == null) ? ""
				: szIndustry);
		OutCmdPacket.PutAttrib("field", (szField == null) ? "" : szField);
		OutCmdPacket.PutAttrib("scale", (szScale == null) ? "" : szScale);
		OutCmdPacket
				.PutAttrib("topnews", (szTopNews == null) ? "" : szTopNews);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 获取相关新闻列表
	 * 
	 * @param ulNewsID
	 *            :新闻ID
	 * @param szProvince
	 *            :省份
	 * @param szCity
	 *            :地市
	 * @param szDistrict
	 *            :行政区
	 * @return void 类型的返回值
	 */
	public void FetchRelatedNews(long ulNewsID, String szType, String szPlace,
			String szDepartment, String szProvince, String szCity,
			String szDistrict, String szIndustry, String szField, String szScale) {
		// Same filters as FetchNewsList except topnews, keyed by a single news ID instead of a row
		// range.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_RELATED_NEWS",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("newsid", ulNewsID);
		OutCmdPacket.PutAttrib("type", (szType == null) ? "" : szType);
		OutCmdPacket.PutAttrib("place", (szPlace == null) ? "" : szPlace);
		OutCmdPacket.PutAttrib("department",
				(szDepartment == null) ? "" : szDepartment);
		OutCmdPacket.PutAttrib("province",
				(szProvince == null) ? "" : szProvince);
		OutCmdPacket.PutAttrib("city", (szCity == null) ? "" : szCity);
		OutCmdPacket.PutAttrib("district",
				(szDistrict == null) ? "" : szDistrict);
		OutCmdPacket.PutAttrib("industry", (szIndustry == null) ? ""
				: szIndustry);
		OutCmdPacket.PutAttrib("field", (szField == null) ? "" : szField);
		OutCmdPacket.PutAttrib("scale", (szScale == null) ? "" : szScale);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 按新闻类型获取新闻列表
	 * 
	 * @param ulStartRow
	 *            :起始行
	 * @param ulRowCount
	 *            :返回的行数
	 * @param szNewsType
	 *            :新闻类型
	 * @param szType
	 *            :企业
	 * @param szPlace
	 *            :场所
	 * @param szDepartment
	 *            :部院
	 * @param szProvince
	 *            :省份
	 * @param szCity
	 *            :城市
	 * @param szDistrict
	 *            :地域
	 * @return void 类型的返回值
	 */
	public void FetchTypeNewsList(long ulStartRow, long ulRowCount,
			String szNewsType, String szType, String szPlace,
			String szDepartment, String szProvince, String szCity,
			String szDistrict) {
		// Adds newstype to a reduced filter set: industry, field, scale and topnews are not sent.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
				"FETCH_TYPE_NEWS_LIST", GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("startrow", ulStartRow);
		OutCmdPacket.PutAttribUL("rowcount", ulRowCount);
		OutCmdPacket.PutAttrib("newstype", (szNewsType == null) ? ""
				: szNewsType);
		OutCmdPacket.PutAttrib("type", (szType == null) ? "" : szType);
		OutCmdPacket.PutAttrib("place", (szPlace == null) ? "" : szPlace);
		OutCmdPacket.PutAttrib("department",
				(szDepartment == null) ? "" : szDepartment);
		OutCmdPacket.PutAttrib("province",
				(szProvince == null) ? "" : szProvince);
		OutCmdPacket.PutAttrib("city", (szCity == null) ? "" : szCity);
		OutCmdPacket.PutAttrib("district",
				(szDistrict == null) ? "" : szDistrict);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 按地区获取新闻列表
	 * 
	 * @param ulStartRow
	 *            :起始行
	 * @param ulRowCount
	 *            :返回的行数
	 * @param szType
	 *            :企业
	 * @param szPlace
	 *            :场所
	 * @param szDepartment
	 *            :部院
	 * @param szProvince
	 *            :省份
	 * @param szCity
	 *            :城市
	 * @param szDistrict
	 *            :地域
	 * @return void 类型的返回值
	 */
	public void FetchRegionNewsList(long ulStartRow, long ulRowCount,
			String szType, String szPlace, String szDepartment,
			String szProvince, String szCity, String szDistrict) {
		// Same filters as FetchTypeNewsList without the newstype key.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
				"FETCH_REGION_NEWS_LIST", GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("startrow", ulStartRow);
		OutCmdPacket.PutAttribUL("rowcount", ulRowCount);
		OutCmdPacket.PutAttrib("type", (szType == null) ? "" : szType);
		OutCmdPacket.PutAttrib("place", (szPlace == null) ? "" : szPlace);
		OutCmdPacket.PutAttrib("department",
				(szDepartment == null) ? "" : szDepartment);
		OutCmdPacket.PutAttrib("province",
				(szProvince == null) ? "" : szProvince);
		OutCmdPacket.PutAttrib("city", (szCity == null) ? "" : szCity);
		OutCmdPacket.PutAttrib("district",
				(szDistrict == null) ? "" : szDistrict);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 根据政策ID取得政策解读列表
	 * 
	 * @param ulStartRow
	 *            :起始行
	 * @param ulRowCount
	 *            :返回的行数
	 * @param ulPolicyID
	 *            :政策ID
	 * @return void 类型的返回值
	 */
	public void FetchPolicyNewsList(long ulStartRow, long ulRowCount,
			long ulPolicyID) {
		// The policy ID goes under the key "policy", while AddPolicyAlert uses "policyid" for the
		// same kind of value.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
				"FETCH_POLICY_NEWS_LIST", GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("startrow", ulStartRow);
		OutCmdPacket.PutAttribUL("rowcount", ulRowCount);
		OutCmdPacket.PutAttribUL("policy", ulPolicyID);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 给定新闻id号，获取单条新闻内容
	 * 
	 * @param ulNewsID
	 *            :新闻ID号
	 * @return void 类型的返回值
	 */
	public void FetchNews(long ulNewsID) {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_NEWS",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("newsid", ulNewsID);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 下拉获取会议列表
	 * 
	 * @param:ulStartRow:起始行
	 * @param:ulRowCount:返回的行数
	 * @return void 类型的返回值
	 */
	public void FetchMeetingList(long ulStartRow, long ulRowCount) {
		// Pages meetings by row offset and count with no filters.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_MEETING_LIST",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("startrow", ulStartRow);
		OutCmdPacket.PutAttribUL("rowcount", ulRowCount);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 给定会议id号，根据id号获取会议信息
	 * 
	 * @param:ulMeetingID:会议ID号
	 * @return void 类型的返回值
	 */
	public void FetchMeeting(long ulMeetingID) {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_MEETING",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("meetingid", ulMeetingID);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 获取会议门票
	 * 
	 * @return void
	 */
	public void FetchMeetingTicketList() {
		// Each FETCH_MEETING_TICKET packet the server sends back is dispatched to OnMeetingTickets
		// and parsed as one ticket.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM",
				"FETCH_MEETING_TICKET", GetLocalUserID(), GetLocalUserID());

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 报名参会
	 * 
	 * @param szName
	 * @param szMobile
	 * @param szEmail
	 * @param szOther
	 * @param ulMeetingID
	 * @param ulMajorTicketID
	 */
	public void JoinMeeting(String szName, String szMobile, String szEmail,
			String szOther, long ulMeetingID, long ulMajorTicketID) {
		// Ticket fields use the ticket_ prefix that PopCmdPacketToImsMeetingTicket reads back; a
		// JOIN_MEETING reply is handled by OnMeetingTickets exactly like a fetched ticket.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "JOIN_MEETING",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("ticket_name", szName);
		outPacket.PutAttrib("ticket_mobile", szMobile);
		outPacket.PutAttrib("ticket_email", szEmail);
		outPacket.PutAttrib("ticket_other", szOther);
		outPacket.PutAttribUL("ticket_meetingid", ulMeetingID);
		outPacket.PutAttribUL("ticket_majorticketid", ulMajorTicketID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 再次参会
	 * 
	 * @param ulTicketID
	 * @param szName
	 * @param szMobile
	 * @param szEmail
	 * @param szOther
	 * @param ulMeetingID
	 */
	public void RejoinMeeting(long ulTicketID, String szName, String szMobile,
			String szEmail, String szOther, long ulMeetingID) {
		// Identifies the existing ticket by ticket_id and sends no major ticket ID, unlike
		// JoinMeeting.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "REJOIN_MEETING",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("ticket_id", ulTicketID);
		outPacket.PutAttrib("ticket_name", szName);
		outPacket.PutAttrib("ticket_mobile", szMobile);
		outPacket.PutAttrib("ticket_email", szEmail);
		outPacket.PutAttrib("ticket_other", szOther);
		outPacket.PutAttribUL("ticket_meetingid", ulMeetingID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 给定技术ID号，获取该项技术的详细信息
	 * 
	 * @param:szTechnologyId:技术ID号
	 * @return void 类型的返回值
	 */
	public void FetchTechnology(String szTechnologyId) {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_TECHNOLOGY",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttrib("technologyid", szTechnologyId);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 根据搜索条件，查询类似的技术列表
	 * 
	 * @param:szKey:搜索的关键字
	 * @param:ulStartRow:起始行
	 * @param:ulRowCount:返回的行数
	 * @return void 类型的返回值
	 */
	public void SearchTechnology(String szKey, String szType, long ulStartRow,
			long ulRowCount) {
		// Only the key gets the null-to-empty replacement; the type string is sent as given.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "SEARCH_TECHNOLOGY",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttrib("key", (szKey == null) ? "" : szKey);
		OutCmdPacket.PutAttrib("type", szType);
		OutCmdPacket.PutAttribUL("startrow", ulStartRow);
		OutCmdPacket.PutAttribUL("rowcount", ulRowCount);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 根据ulNewsID获取文献文件列表
	 * 
	 * @param ulNewsID
	 *            :新闻ID号
	 * @return void 类型的返回值
	 */
	public void FetchNewsFile(long ulNewsID) {
		// Requests the file list attached to one news item; files are read back with
		// PopCmdPacketToImsNewsFile.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_NEWS_FILE",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("newsid", ulNewsID);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Fetch web news
	 * 
	 * @return void
	 */
	public void FetchWebNews(long ulWebNewsID) {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_WEB_NEWS",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("web_newsid", ulWebNewsID);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 摇一摇取得新闻
	 * 
	 * @param szProvince
	 *            :省份
	 * @param szCity
	 *            :城市
	 * @return void 类型的返回值
	 */
	public void FetchShakeNews(String szProvince, String szCity) {
		// Province and city are sent as given, with no null replacement.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "SHAKE_NEWS",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttrib("province", szProvince);
		OutCmdPacket.PutAttrib("city", szCity);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 根据新闻提醒的ID号更新匹配新闻的条数
	 * 
	 * @param ulAlertID
	 *            :新闻提醒ID号
	 * @return void 类型的返回值
	 */
	public void UpdateNewsAlertMatchNum(long ulAlertID) {
		// News alerts are addressed by "alertid" while the policy variant below uses "id"; these
		// match the keys that OnDeleteNewsAlert and OnDeletePolicyAlert read from their replies.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM",
				"UPDATE_ALERT_MATCHNUM", GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("alertid", ulAlertID);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 根据政策提醒的ID 更新政策匹配的个数
	 * 
	 * @param ulAlertID
	 *            :政策提醒ID号
	 * @return void 类型的返回值
	 */
	public void UpdatePolicyAlertMatchNum(long ulAlertID) {
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM",
				"UPDATE_POLICY_MATCHNUM", GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("id", ulAlertID);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 根据用户的ID查询用户信息
	 * 
	 * @param:ulUserID：用户ID号
	 * @return void 类型的返回值
	 */
	public void FetchUserBaseInfo(long ulUserID) {
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "FETCH_USER_BASEINFO",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("userid", ulUserID);

		m_application.SendCmdPacket(outCmdPacket);

	}

	/**
	 * 根据搜索条件来查询新闻
	 * 
	 * @param ulStartRow
	 *            :起始行
	 * @param ulRowCount
	 *            :返回的行数
	 * @param szKey
	 *            :搜索的关键字
	 */
	public void SearchNews(long ulStartRow, long ulRowCount, String szKey) {
		// Pages search results by offset and count; a null key is sent as "".
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "SEARCH_NEWS",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("startrow", ulStartRow);
		OutCmdPacket.PutAttribUL("rowcount", ulRowCount);
		OutCmdPacket.PutAttrib("key", (szKey == null) ? "" : szKey);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Accept friend
	 * 
	 */
	public void AcceptFriend(ImsSysNotify sysNotify) {
		// Addressed to the requester's ID taken from the notification rather than to the local
		// user. The notification and its conversation entry are then dropped locally without
		// waiting for a reply, with the same identity match and break as ConfirmSysNotify.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "ACCEPT_FRIEND",
				GetLocalUserID(), sysNotify.m_ulFromUID);

		m_application.SendCmdPacket(outCmdPacket);

		m_listSysNotify.remove(sysNotify);

		for (ImsMessageItem item : m_listMessageItem) {
			if (item.m_imsSysNotify == sysNotify) {
				m_listMessageItem.remove(item);
				break;
			}
		}
	}

	/**
	 * Reject friend
	 * 
	 */
	public void RejectFriend(ImsSysNotify sysNotify) {
		// Mirrors AcceptFriend with REJECT_FRIEND; the local cleanup is identical.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "REJECT_FRIEND",
				GetLocalUserID(), sysNotify.m_ulFromUID);

		m_application.SendCmdPacket(outCmdPacket);

		m_listSysNotify.remove(sysNotify);

		for (ImsMessageItem item : m_listMessageItem) {
			if (item.m_imsSysNotify == sysNotify) {
				m_listMessageItem.remove(item);
				break;
			}
		}
	}

	/**
	 * Delete news alert
	 * 
	 * @param ulAlertID
	 *            : Database ID
	 */
	public void DeleteNewsAlert(long ulAlertID) {
		// Only sends the request; the local alert mark is removed in OnDeleteNewsAlert once a
		// reply with ret "err_no" arrives.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "DELETE_NEWS_ALERT",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("alertid", ulAlertID);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 添加新闻提醒
	 * 
	 * @param newsAlert
	 *            :场所、部院、省份、地市、行政区和类型
	 */
	public void AddNewsAlert(ImsNewsAlert newsAlert) {
		// Copies six criteria from the alert; its ID, match count, add time and user ID are not
		// sent.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "ADD_NEWS_ALERT",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttrib("place", newsAlert.m_strPlace);
		outCmdPacket.PutAttrib("department", newsAlert.m_strDepartment);
		outCmdPacket.PutAttrib("province", newsAlert.m_strProvince);
		outCmdPacket.PutAttrib("city", newsAlert.m_strCity);
		outCmdPacket.PutAttrib("district", newsAlert.m_strDistrict);
		outCmdPacket.PutAttrib("type", newsAlert.m_strType);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * Add friend
	 * 
	 */
	public void AddFriend(long ulUserID) {
		// The greeting embeds the local nickname via String.format, so m_localUserInfo must
		// already be set when this is called.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "ADD_FRIEND",
				GetLocalUserID(), ulUserID);
		outPacket.PutAttrib("message",
				String.format("我是%s，想加您为好友。", m_localUserInfo.m_szNickName));

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 增加到陌生人
	 * 
	 * @param ulUserID
	 * @return void
	 */
	public void AddTempFriend(long ulUserID) {
		// Builds the user IDs from the application's GetLocalUserID rather than this class's; the
		// target user goes in "friendid".
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "ADD_TEMP_FRIEND",
				m_application.GetLocalUserID(), m_application.GetLocalUserID());
		OutCmdPacket.PutAttribUL("friendid", ulUserID);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Add user group
	 * 
	 */
	public void AddUserGroup(String szGroupName) {
		// Local state is not changed here; entries join the group list only when GROUP_ITEM
		// packets reach OnUserGroupItem.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "ADD_GROUP",
				m_application.GetLocalUserID(), m_application.GetLocalUserID());
		OutCmdPacket.PutAttrib("groupname", szGroupName);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Update friend group
	 * 
	 */
	public void UpdateFriendGroup(Long ulUserID, Long ulGroupID) {
		// The contact is moved locally only when an UPDATE_FRIEND_GROUP packet reaches
		// OnUpdateFriendGroup.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
				"UPDATE_FRIEND_GROUP", m_application.GetLocalUserID(),
				m_application.GetLocalUserID());
		OutCmdPacket.PutAttribUL("userid", ulUserID);
		OutCmdPacket.PutAttribUL("groupid", ulGroupID);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Update user group
	 * 
	 */
	public void UpdateUserGroup(Long ulGroupID, String szGroupName) {
		// Renaming is reflected locally when a GROUP_ITEM packet with the same group ID reaches
		// OnUserGroupItem, which updates only the name.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "UPDATE_GROUP",
				m_application.GetLocalUserID(), m_application.GetLocalUserID());
		OutCmdPacket.PutAttribUL("groupid", ulGroupID);
		OutCmdPacket.PutAttrib("groupname", szGroupName);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Delete user group
	 * 
	 */
	public void DeleteUserGroup(Long ulGroupID) {
		// The group and its contact list are dropped locally by OnDeleteUserGroup when a
		// DELETE_GROUP packet arrives.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "DELETE_GROUP",
				m_application.GetLocalUserID(), m_application.GetLocalUserID());
		OutCmdPacket.PutAttribUL("groupid", ulGroupID);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Search friend
	 * 
	 */
	public void SearchFriend(String szUserName, int nStartRow, int nRowCount) {
		// The int row arguments are widened to long for PutAttribUL.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "SEARCH_FRIEND",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("username", szUserName);
		outPacket.PutAttribUL("startrow", nStartRow);
		outPacket.PutAttribUL("rowcount", nRowCount);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * Send feedback
	 * 
	 */
	public void SendFeedback(String szFeedback, String szEmail, String szProduct) {
		// The platform attribute is always "android".
		CmdPacket outPacket = new CmdPacket("XNS_IM", "ADD_USER_FEEDBACK",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("product", szProduct);
		outPacket.PutAttrib("feedback", szFeedback);
		outPacket.PutAttrib("email", szEmail);
		outPacket.PutAttrib("platform", "android");

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 为政策添加提醒
	 * 
	 * @param ulPolicyId
	 *            :政策ID
	 * @param strTitle
	 *            :标题
	 * @return void
	 */
	public void AddPolicyAlert(long ulPolicyId, String strTitle) {
		// The policy ID goes under "policyid" together with a title; the alert mark list is not
		// changed here.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "ADD_POLICY_ALERT",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("policyid", ulPolicyId);
		outCmdPacket.PutAttrib("title", strTitle);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 删除政策提醒
	 * 
	 * @param ulID
	 *            :政策提醒ID
	 * @return void
	 */
	public void DeletePolicyAlert(long ulID) {
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "DELETE_POLICY_ALERT",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("id", ulID);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 获取服务商列表
	 * 
	 * @param nStartRow
	 *            :起始行
	 * @param nRowCount
	 *            :返回的行数
	 * @param szServname
	 *            :服务商名称
	 * @param szServtype
	 *            :服务商类型
	 * @param szProvince
	 *            :省份
	 * @param szCity
	 *            :城市
	 * @return void
	 */
	public void FetchServicerList(int nStartRow, int nRowCount,
			String szServname, String szServtype, String szProvince,
			String szCity) {
		// Sent under the SEARCH_SERVICER command; all strings go as given, with no null
		// replacement.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "SEARCH_SERVICER",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("startrow", nStartRow);
		outPacket.PutAttribUL("rowcount", nRowCount);
		outPacket.PutAttrib("servname", szServname);
		outPacket.PutAttrib("servtype", szServtype);
		outPacket.PutAttrib("province", szProvince);
		outPacket.PutAttrib("city", szCity);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 下拉获取科技成果
	 * 
	 * @param nStartRow
	 * @param nRowCount
	 * @param szTechType
	 * @param szIndustry
	 */
	public void FetchTechnologyList(int nStartRow, int nRowCount,
			String szTechType, String szIndustry) {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "FETCH_TECHNOLOGY_LIST",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("startrow", nStartRow);
		outPacket.PutAttribUL("rowcount", nRowCount);
		outPacket.PutAttrib("industry", szIndustry);
		outPacket.PutAttrib("type", szTechType);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 按照中央和地方的ID查询政策列表
	 * 
	 * @param strCentralID
	 *            :中央ID
	 * @param strLocalID
	 *            :地方ID
	 * @return void
	 */
	public void FetchPolicyList(String strCentralID, String strLocalID) {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "FETCH_POLICY_LIST",
				GetLocalUserID(), GetLocalUserID());

		outPacket.PutAttrib("centralid", strCentralID);
		outPacket.PutAttrib("localid", strLocalID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 查询政策类型列表
	 */
	public void FetchPolicyType() {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "FETCH_POLICY_TYPE",
				GetLocalUserID(), GetLocalUserID());

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 获取政策的提醒
	 * 
	 */
	public void FetchPolicyAlert() {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "FETCH_POLICY_ALERT",
				GetLocalUserID(), GetLocalUserID());

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 按照用户id，查询服务商的信息
	 * 
	 * @param ulUserID
	 */
	public void FetchServicerInfo(long ulUserID) {
		CmdPacket outPacket = new CmdPacket("XNS_IM",
				"FETCH_USER_SERVICERINFO", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("userid", ulUserID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 获取微信订阅列表
	 * 
	 */
	public void FetchWechatNewsList() {
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM",
				"FETCH_WECHAT_NEWS_LIST", GetLocalUserID(), GetLocalUserID());
		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 查询微信订阅新闻
	 * 
	 * @param newsid
	 */
	public void FetchWechatNews(long newsid) {
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "FETCH_WECHAT_NEWS",
				GetLocalUserID(), GetLocalUserID());
		outCmdPacket.PutAttribUL("newsid", newsid);
		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 根据用户ID查询企业的信息
	 * 
	 * @param ulUserID
	 *            :用户ID号
	 * @return void
	 */
	public void FetchImsCorpInfo(long ulUserID) {
		CmdPacket outPacket = new CmdPacket("XNS_IM",
				"FETCH_USER_CORPORATIONINFO", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("userid", ulUserID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 根据用户ID查询专家的信息
	 * 
	 * @param ulUserID
	 *            :用户ID号
	 * @return void
	 */
	public void FetchImsExpertInfo(long ulUserID) {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "FETCH_USER_EXPERTINFO",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("userid", ulUserID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 发送通讯录里的电话号码过去，用于转换成uid号。
	 * 
	 * @param szNumbers
	 */
	public void FetchAddressBookFriend(String szNumbers) {
		// All phone numbers travel in one "telephone" attribute, joined however the caller formats
		// the string.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "FETCH_ADDRESS_BOOK_FRIEND",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("telephone", szNumbers);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 搜索专家
	 * 
	 * @param startrow
	 * @param rowcount
	 * @param szExpertType
	 * @param szExpertName
	 */
	public void FetchExpert(long startrow, long rowcount, String szExpertType,
			String szExpertName) {
		// The type goes under the key "field" and the name under "expertpname", exactly as written
		// here.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "SEARCH_EXPERT",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("startrow", startrow);
		outPacket.PutAttribUL("rowcount", rowcount);
		outPacket.PutAttrib("field", szExpertType);
		outPacket.PutAttrib("expertpname", szExpertName);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 查询收藏列表
	 * 
	 * @param ulStartRow
	 * @param ulRowCount
	 */
	public void FetchFavoriteNewsList(long ulStartRow, long ulRowCount) {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "FETCH_FAVORITE",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("startrow", ulStartRow);
		outPacket.PutAttribUL("rowcount", ulRowCount);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 添加到新闻收藏
	 * 
	 * @param ulNewsID
	 */
	public void AddFavorite(long ulNewsID) {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "ADD_FAVORITE",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("newsid", ulNewsID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 查询政策信息列表
	 * 
	 * @param strKey
	 */
	public void SearchPolicyList(String strKey) {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "SEARCH_POLICY_LIST",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("key", strKey);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 政策查询到新闻中，没找到新闻，改为政策的条件时， 获得政策新闻
	 * 
	 * @param ulNewsID
	 */
	public void AddPolicyInfomation(long ulNewsID) {
		CmdPacket outPacket = new CmdPacket("XNS_IM",
				"ADD_POLICY_INFORMATION", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("newsid", ulNewsID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 删除收藏
	 * 
	 * @param ulNewsID
	 */
	public void DelFavoriteNews(long ulNewsID) {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "DEL_FAVORITE",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("newsid", ulNewsID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 删除所有收藏
	 */
	public void OnDelAllFavorite() {
		CmdPacket outPacket = new CmdPacket("XNS_IM", "DEL_ALL_FAVORITE",
				GetLocalUserID(), GetLocalUserID());

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 删除最近联系人
	 * 
	 * @param ulFriendID
	 *            :要删除的friendid
	 */
	public void DeleteRecentFriend(long ulFriendID) {
		// The friend ID is placed in the packet's second user-ID slot instead of an attribute; the
		// local list is pruned by OnDeleteRecentFriend, which reads "friendid" from the reply.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "DELETE_RECENT_FRIEND",
				GetLocalUserID(), ulFriendID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 删除好友
	 * 
	 * @param ulFriendID
	 */
	public void DeleteFriend(long ulFriendID) {
		// Local removal happens in OnDeleteFriend, which reads the "userid" attribute of the
		// incoming packet.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "DELETE_FRIEND",
				GetLocalUserID(), ulFriendID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 删除一条漫游聊天记录
	 * 
	 * @param szUID
	 *            :要删除的漫游历史记录uid
	 */
	public void DeleteHistoryWord(String szUID) {
		// Identifies one stored record by its uid string, the same value PopCmdPakcetToImsMessage
		// reads into m_szUID.
		CmdPacket outPacket = new CmdPacket("XNS_IM", "DELETE_HISTORYWORD",
				GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttrib("uid", szUID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 删除漫游聊天记录
	 * 
	 * @param ulFriendID
	 */
	public void DeleteAllHistoryWord(long ulFriendID) {
		// Clears the whole stored history with one friend, passed in "friendid".
		CmdPacket outPacket = new CmdPacket("XNS_IM",
				"DELETE_ALL_HISTORYWORD", GetLocalUserID(), GetLocalUserID());
		outPacket.PutAttribUL("friendid", ulFriendID);

		m_application.SendCmdPacket(outPacket);
	}

	/**
	 * 获取头像
	 * 
	 * @param m_ulUserID
	 *            :用户ID号
	 */
	public void GetHeaderPhoto(long m_ulUserID) {
		// The user IDs are taken through the application's m_IMCImpl reference rather than from
		// this object directly.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "GET_HEADER_PHOTO",
				m_application.m_IMCImpl.GetLocalUserID(),
				m_application.m_IMCImpl.GetLocalUserID());
		outCmdPacket.PutAttribUL("userid", m_ulUserID);

		m_application.SendCmdPacket(outCmdPacket);

	}

	/**
	 * 设置头像
	 * 
	 * @param buf
	 * @param ulHeaderPhoto
	 */

	public void SetHeaderPhoto(ByteBuffer buf, long ulHeaderPhoto) {
		// The image bytes go into the packet's binary data slot via PutAttribDT, next to the
		// numeric headerphoto value.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "SET_HEADER_PHOTO",
				m_application.m_IMCImpl.GetLocalUserID(),
				m_application.m_IMCImpl.GetLocalUserID());
		outCmdPacket.PutAttribUL("headerphoto", ulHeaderPhoto);
		outCmdPacket.PutAttribDT(buf);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 同步头像到数据库里面
	 * 
	 * @param ulUserHeader
	 */
	public void SetPicture(long ulUserHeader) {
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "SET_PICTURE",
				m_application.m_IMCImpl.GetLocalUserID(),
				m_application.m_IMCImpl.GetLocalUserID());
		outCmdPacket.PutAttribUL("userheader", ulUserHeader);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 扫描二维码登陆客户端
	 * 
	 */
	public void ScanQRCodeLogin(String strSererid, long ulSessionID,
			String strLoginName, String strPassword) {
		// Sends the login name and password together with the target server and session ID passed
		// in by the caller.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "SCAN_QR_CODE_LOGIN",
				m_application.m_IMCImpl.GetLocalUserID(),
				m_application.m_IMCImpl.GetLocalUserID());
		OutCmdPacket.PutAttrib("toserverid", strSererid);
		OutCmdPacket.PutAttribUL("tosessionid", ulSessionID);
		OutCmdPacket.PutAttrib("username", strLoginName);
		OutCmdPacket.PutAttrib("password", strPassword);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Sessions are keyed by file name: an existing one is resumed, otherwise a new one is created,
	 * registered and started. Registering before Start means the session is already findable by
	 * OnDownloadBmpData when data for it arrives. Sessions are never removed from this list in
	 * this class.
	 */
	public void RequestBmpDownload(String szFileName) {
		if (m_listBmpSessions == null) {
			m_listBmpSessions = new ArrayList<BmpDownloadSession>();
		}

		BmpDownloadSession BmpSession = GetBmpDownloadSession(szFileName);
		if (BmpSession != null) {
			BmpSession.Resume();
		} else {
			BmpSession = new BmpDownloadSession(this, szFileName);
			m_listBmpSessions.add(BmpSession);
			BmpSession.Start();
		}
	}

	/**
	 * Returns the first session whose file name equals the argument, or null; incoming image data
	 * is matched against names built in OnDownloadBmpData.
	 */
	public BmpDownloadSession GetBmpDownloadSession(String szFileName) {
		if (m_listBmpSessions != null) {
			Iterator<BmpDownloadSession> iter = m_listBmpSessions.iterator();
			BmpDownloadSession bmpSession;
			while (iter.hasNext()) {
				bmpSession = iter.next();
				if (bmpSession.m_szFileName.equals(szFileName)) {
					return bmpSession;
				}
			}
		}

		return null;
	}

	public List<BmpDownloadSession> GetBmpDownloadSessionList() {
		// Lazy creation so the caller always gets a list, possibly empty.
		if (m_listBmpSessions == null) {
			m_listBmpSessions = new ArrayList<BmpDownloadSession>();
		}
		return m_listBmpSessions;
	}

	/**
	 * Received C2S packet
	 * 
	 */
	public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
		// Only the XNS_IM namespace is handled; other namespaces and unknown commands fall through
		// and are dropped. Each branch maps one command name to one handler, and
		// FETCH_MEETING_TICKET and JOIN_MEETING both go to OnMeetingTickets.
		String szXNS = InCmdPacket.GetXns();
		String szCmd = InCmdPacket.GetCmd();

		if (szXNS.equals("XNS_IM")) {
			if (szCmd.equals("LOCAL_USER_INFO")) {
				OnLocalUserInfo(InCmdPacket);
			} else if (szCmd.equals("LOGIN")) {
				OnLogin(InCmdPacket);
			} else if (szCmd.equals("FETCH_SYSMSG")) {
				OnFetchSysMsg(InCmdPacket);
			} else if (szCmd.equals("FETCH_NEW_SYSMSG")) {
				OnFetchNewSysMsg(InCmdPacket);
			} else if (szCmd.equals("USER_ITEM")) {
				OnUserItem(InCmdPacket);
			} else if (szCmd.equals("GROUP_ITEM")) {
				OnUserGroupItem(InCmdPacket);
			} else if (szCmd.equals("DELETE_GROUP")) {
				OnDeleteUserGroup(InCmdPacket);
			} else if (szCmd.equals("UPDATE_FRIEND_GROUP")) {
				OnUpdateFriendGroup(InCmdPacket);
			} else if (szCmd.equals("SET_USERINFO")) {
				OnSetUserInfo(InCmdPacket);
			} else if (szCmd.equals("UPDATE_USER_STATUS")) {
				OnUpdateUserStatus(InCmdPacket);
			} else if (szCmd.equals("DELETE_FRIEND")) {
				OnDeleteFriend(InCmdPacket);
			} else if (szCmd.equals("MESSAGE")) {
				OnMessage(InCmdPacket);
			} else if (szCmd.equals("HAS_BULLETIN")) {
				OnHasBulletin(InCmdPacket);
			} else if (szCmd.equals("FETCH_BULLETIN")) {
				OnFetchBulletin(InCmdPacket);
			} else if (szCmd.equals("FETCH_LEAVEWORD")) {
				OnFetchLeaveWord(InCmdPacket);
			} else if (szCmd.equals("DELETE_RECENT_FRIEND")) {
				OnDeleteRecentFriend(InCmdPacket);
			} else if (szCmd.equals("MESSAGE_BMP")) {
				OnDownloadBmpData(InCmdPacket);
			} else if (szCmd.equals("LOGIN_SESSION")) {
				OnLoginSession(InCmdPacket);
			} else if (szCmd.equals("DELETE_NEWS_ALERT")) {
				OnDeleteNewsAlert(InCmdPacket);
			} else if (szCmd.equals("DELETE_POLICY_ALERT")) {
				OnDeletePolicyAlert(InCmdPacket);
			} else if (szCmd.equals("FETCH_MEETING_TICKET")) {
				OnMeetingTickets(InCmdPacket);
			} else if (szCmd.equals("JOIN_MEETING")) {
				OnMeetingTickets(InCmdPacket);
			}
		}
	}

	/**
	 * 登录
	 * 
	 */
	public void GetLoginUser() {
		// Reads the session ID stored by OnLoginSession, so that value must be set before this
		// runs.
		String szSSID = m_application.m_szSessionId;
		JsonArrayRequest request = m_application.m_responseSuccess
				.GetLoginUser(szSSID);
		// The "impl" tag lets pending requests from this class be cancelled together through
		// Volley's RequestQueue.cancelAll with the same tag.
		request.setTag("impl");
		m_queue.add(request);
	}

	/**
	 * Login session
	 * 
	 */
	private void OnLoginSession(CmdPacket inCmdPacket) {
		// The session must be stored before GetLoginUser is called, because GetLoginUser reads it
		// back from the application.
		m_application.m_szSessionId = inCmdPacket.GetAttrib("session");

		GetLoginUser();
	}

	/**
	 * Local user information
	 * 
	 */
	private void OnLocalUserInfo(CmdPacket InCmdPacket) {
		// Replaces rather than fills the existing object, so references obtained earlier from
		// GetLocalUserInfo keep the old data.
		m_localUserInfo = new ImsUserInfo();
		PopCmdPacketToUserInfo(InCmdPacket, m_localUserInfo);
	}

	/**
	 * Login
	 * 
	 */
	private void OnLogin(CmdPacket InCmdPacket) {
		// A ret of 0 means success; any other value skips all of the follow-up requests below.
		short sRet = InCmdPacket.GetAttribUS("ret");
		if (sRet == 0) {
			// Initialize application data
			m_application.InitAppData();

			// 获取好友分组
			CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_GROUP_LIST",
					GetLocalUserID(), GetLocalUserID());
			// Contact groups and friends are requested at once, ahead of the delayed requests
			// scheduled below.
			m_application.SendCmdPacket(OutCmdPacket);

			final CmdPacket OutCmdPacket2 = new CmdPacket("XNS_IM",
					"FETCH_FRIEND_LIST", GetLocalUserID(), GetLocalUserID());
			m_application.SendCmdPacket(OutCmdPacket2);

			// 延时从服务器获取群列表和部门信息
			Handler handler = new Handler();
			// new Handler() binds to the calling thread's Looper, so OnLogin must run on a thread
			// that has one, and both delayed tasks run on that thread. After 1500 ms the XNS_GROUP
			// chat-group list and the XNS_DEPART root are requested; after 3000 ms the bulletins
			// and leave words follow.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					// 获取群列表
					CmdPacket OutCmdPacket = new CmdPacket("XNS_GROUP",
							"FETCH_GROUP_LIST", GetLocalUserID(),
							GetLocalUserID());
					m_application.SendCmdPacket(OutCmdPacket);

					// 获取部门信息
					final CmdPacket OutCmdPacket1 = new CmdPacket("XNS_DEPART",
							"FETCH_DEPART_ROOT", GetLocalUserID(),
							GetLocalUserID());
					m_application.SendCmdPacket(OutCmdPacket1);
				}
			}, 1500);

			// 获取通知和留言
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// FetchBulletin and FetchLeaveWord each start a chain: every FETCH_BULLETIN or
					// FETCH_LEAVEWORD reply handled by this class sends the same request again, so
					// pending items are pulled one packet per round trip.
					FetchBulletin();// 获取系统通知

					FetchLeaveWord(); // 获取系统留言

					m_application.m_GroupMgrImpl.FetchGroupLeaveWord();// 获取群系统留言

					m_application.m_GroupMgrImpl.FetchBulletin();
				}
			}, 3000);

			// Update user location
			UpdateUserLoaction();

		}
	}

	/**
	 * 系统通知
	 * 
	 */
	public void SendSysMsg(Long ulTime, String szTitle, String szIntro,
			String szUrl, String szType, String szRecvUserID) {
		// The sender's ID and nickname come from the local user, so GetLocalUserInfo must already
		// hold data from the server; all recipient IDs are passed as one string in "recvuser".
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "SEND_SYS_MSG",
				GetLocalUserID(), GetLocalUserID());

		// 发送时间
		outCmdPacket.PutAttribUL("time", ulTime);
		// 发送人ID
		outCmdPacket.PutAttribUL("senduserid", GetLocalUserID());
		// 消息标题
		outCmdPacket.PutAttrib("title", szTitle);
		// 消息内容描述
		outCmdPacket.PutAttrib("intro", szIntro);
		// 消息链接
		outCmdPacket.PutAttrib("url", szUrl);
		// 消息类型
		outCmdPacket.PutAttrib("type", szType);
		// 发送的用户昵称
		outCmdPacket.PutAttrib("senduser", GetLocalUserInfo().m_szNickName);
		// 接收用户的id
		outCmdPacket.PutAttrib("recvuser", szRecvUserID);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 逐条取回未读系统消息
	 * 
	 * @param InCmdPacket
	 */
	private void OnFetchSysMsg(CmdPacket InCmdPacket) {
		// The reply lists unread message IDs under numbered keys msgid0, msgid1 and so on up to
		// count - 1, and each one gets its own FETCH_NEW_SYSMSG request. Example: count 2 sends
		// requests for msgid0 and msgid1, while count 0 sends nothing.
		long ulMsgCount = InCmdPacket.GetAttribUL("count");
		for (int i = 0; i < ulMsgCount; i++) {
			long ulMsgID = InCmdPacket.GetAttribUL(String
					.format("msgid%d", i));

			CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
					"FETCH_NEW_SYSMSG", GetLocalUserID(), GetLocalUserID());
			OutCmdPacket.PutAttribUL("msgid", ulMsgID);
			m_application.SendCmdPacket(OutCmdPacket);
		}
	}

	/**
	 * Received new system message
	 * 
	 * @param InCmdPacket
	 */
	private void OnFetchNewSysMsg(CmdPacket InCmdPacket) {
		// A fresh item is built when none exists or it holds no message, which restarts the count
		// in that case; otherwise the existing message object is overwritten in place and the
		// count rises by one per packet.
		if (m_imsSysMsgItem == null || m_imsSysMsgItem.m_imsSysMsg == null) {
			m_imsSysMsgItem = new ImsSysMsgItem();
		}
		m_imsSysMsgItem.m_nMsgCount++;
		PopCmdPacketToImsSysMsg(InCmdPacket, m_imsSysMsgItem.m_imsSysMsg);

		// Notify system message
		m_application.NotifySysMsg();

		// Saved after the notification, using the same object that is now shown as the latest
		// system message.
		DBMgr.InsertSysMsg(GetLocalUserID(), m_imsSysMsgItem.m_imsSysMsg);

	}

	/**
	 * Receive item information of user
	 * 
	 */
	private void OnUserItem(CmdPacket InCmdPacket) {
		// Handles one contact per packet. The loop below first removes the user from whatever list
		// currently holds it, at most one removal per list, so a packet with a new group ID moves
		// the contact instead of duplicating it; each break ends the inner loop right after its
		// removal so the changed list is not iterated further.
		ImsUserItem imsUserItem = new ImsUserItem();
		PopCmdPacketToImsUserItem(InCmdPacket, imsUserItem);

		// Check whether user already in other list
		for (Map.Entry<String, List<ImsUserItem>> entry : m_listUserItems.entrySet()) {
			for (ImsUserItem userItem : entry.getValue()) {
				if (userItem.m_ImsUserInfo.m_ulUserID == imsUserItem.m_ImsUserInfo.m_ulUserID) {
					entry.getValue().remove(userItem);
					break;
				}
			}
		}

		// Put user item into group list
		List<ImsUserItem> listUserItem = m_listUserItems.get(String
				.valueOf(imsUserItem.m_ulGroupID));
		// Groups not announced yet get their list created on demand, keyed by the decimal group
		// ID.
		if (listUserItem == null) {
			listUserItem = new ArrayList<ImsUserItem>();
			m_listUserItems.put(String.valueOf(imsUserItem.m_ulGroupID),
					listUserItem);
		}

		listUserItem.add(imsUserItem);

		// Sort table for online latest user
		UserItemComparator comparator = new UserItemComparator();
		// Each insertion re-sorts only the list of the contact's own group.
		Collections.sort(listUserItem, comparator);

		// Add message item
		if (imsUserItem.m_ulChatTime > 0) {
			// A positive chat time marks a recent conversation. Its entry uses the last stored
			// message with this contact, or a placeholder from the contact to the local user when
			// the database has none, and the entry's time is set to the chat time. This path reads
			// m_localUserInfo directly, so the local user must be known.
			ImsMessageItem item = new ImsMessageItem();
			item.m_imsMessage = DBMgr.GetLastImsMsg(m_localUserInfo.m_ulUserID,
					m_localUserInfo.m_ulUserID, imsUserItem.m_ImsUserInfo.m_ulUserID);
			if (item.m_imsMessage == null) {
				item.m_imsMessage = new ImsMessage();
				item.m_imsMessage.m_ulToUserID = m_localUserInfo.m_ulUserID;
				item.m_imsMessage.m_ulFromUserID = imsUserItem.m_ImsUserInfo.m_ulUserID;
			}
			item.m_imsMessage.m_ulTime = imsUserItem.m_ulChatTime;
			item.m_szType = new String("user");

			// Remove existing message item
			for (ImsMessageItem imsMessageItem : m_listMessageItem) {
				ImsUserInfo imsUserInfo;
				// The partner is resolved through the application's user lookup; if nothing is
				// found, the method returns and the new entry is never added. When
				// m_listMessageItem is empty the loop body never runs, so this check is skipped
				// and the entry is added.
				if (GetLocalUserID() == item.m_imsMessage.m_ulFromUserID) {
					imsUserInfo = m_application
							.GetUserInfo(item.m_imsMessage.m_ulToUserID);
				} else {
					imsUserInfo = m_application
							.GetUserInfo(item.m_imsMessage.m_ulFromUserID);
				}

				if (imsUserInfo == null) {
					return;
				}

				// Drops the existing conversation with the same partner so the new entry replaces
				// it rather than appearing twice.
				if (imsMessageItem.m_szType.equals("user")) {
					if (imsMessageItem.m_imsMessage.m_ulFromUserID == imsUserInfo.m_ulUserID
							|| imsMessageItem.m_imsMessage.m_ulToUserID == imsUserInfo.m_ulUserID) {
						m_listMessageItem.remove(imsMessageItem);
						break;
					}
				}
			}

			m_listMessageItem.add(item);
			// Sort message table
			ImsMessageItemComparator comparator2 = new ImsMessageItemComparator();
			Collections.sort(m_listMessageItem, comparator2);
		}
	}

	/**
	 * 删除政策提醒的结果
	 * 
	 */
	private void OnDeletePolicyAlert(CmdPacket InCmdPacket) {
		// The server reports success as ret "err_no"; only then is the first mark with the
		// returned ID removed, by index inside a counted loop that stops right after the removal.
		String ret = InCmdPacket.GetAttrib("ret");
		if (ret.equals("err_no")) {
			long ulID = InCmdPacket.GetAttribUL("id");

			for (int i = 0; i < m_listPolicyAlert.size(); i++) {
				if (m_listPolicyAlert.get(i).m_ImsPolicyAlert.m_ulID == ulID) {
					m_listPolicyAlert.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * 添加群
	 * 
	 */
	public void AddGroup(long ulGroupHeader, String szGroupName,
			long ulGroupType, String szGroupProvince, String szGroupCity,
			String szGroupTheme, String szGroupBulletion) {
		// Creates a chat group in the XNS_GROUP namespace, unlike AddUserGroup, which creates a
		// contact group under XNS_IM.
		CmdPacket outCmdPacket = new CmdPacket("XNS_GROUP", "ADD_GROUP",
				GetLocalUserID(), GetLocalUserID());

		outCmdPacket.PutAttribUL("groupheader", ulGroupHeader);
		// 群名称
		outCmdPacket.PutAttrib("groupname", szGroupName);
		// 群类型
		outCmdPacket.PutAttribUL("grouptype", ulGroupType);
		// 群的省份
		outCmdPacket.PutAttrib("groupprovince", szGroupProvince);
		// 群的地市
		outCmdPacket.PutAttrib("groupcity", szGroupCity);
		// 群的行业
		outCmdPacket.PutAttrib("grouptheme", szGroupTheme);
		// 群的简介
		outCmdPacket.PutAttrib("groupbulletin", szGroupBulletion);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * 邀请成员到群组
	 * 
	 * @param ulFriendID
	 *            :好友的ID
	 * @param ulGroupID
	 *            :群组的ID
	 * @param szGroupName
	 *            :留言
	 * @return void 类型的返回值
	 */
	public void InviteGroupMember(long ulFriendID, long ulGroupID,
			String szGroupName) {
		// Addressed to the invited friend's ID; the szGroupName argument is sent under the "msg"
		// key.
		CmdPacket outCmdPacket = new CmdPacket("XNS_GROUP",
				"INVITE_GROUP_MEMBER", GetLocalUserID(), ulFriendID);
		outCmdPacket.PutAttribUL("groupid", ulGroupID);
		outCmdPacket.PutAttrib("msg", szGroupName);

		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * Get Group item information
	 * 
	 */
	private void OnUserGroupItem(CmdPacket InCmdPacket) {
		// A known group ID only updates the name and returns, which also applies to the built-in
		// groups -1, 0 and 1. A new ID is appended and gets an empty contact list only if none
		// exists, so a list OnUserItem already created for it keeps its contacts.
		ImsGroupItem imsGroupItem = new ImsGroupItem();
		PopCmdPacketToImsGroupItem(InCmdPacket, imsGroupItem);

		for (ImsGroupItem groupItem : m_listUserGroupItems) {
			if (groupItem.m_ulGroupID == imsGroupItem.m_ulGroupID) {
				groupItem.m_szGroupName = imsGroupItem.m_szGroupName;
				return;
			}
		}

		m_listUserGroupItems.add(imsGroupItem);

		if (m_listUserItems.get(String.valueOf(imsGroupItem.m_ulGroupID)) == null) {
			List<ImsUserItem> listUserItem = new ArrayList<ImsUserItem>();
			m_listUserItems.put(String.valueOf(imsGroupItem.m_ulGroupID),
					listUserItem);
		}
	}

	/**
	 * Delete user group
	 * 
	 */
	private void OnDeleteUserGroup(CmdPacket InCmdPacket) {
		// Removes the first group with that ID, then drops the group's entire contact list, so its
		// contacts disappear from every lookup in this class.
		long ulGroupID = InCmdPacket.GetAttribUL("groupid");
		for (ImsGroupItem groupItem : m_listUserGroupItems) {
			if (groupItem.m_ulGroupID == ulGroupID) {
				m_listUserGroupItems.remove(groupItem);
				break;
			}
		}

		if (m_listUserItems != null) {
			m_listUserItems.remove(String.valueOf(ulGroupID));
		}
	}

	/**
	 * Update friend group
	 * 
	 */
	private void OnUpdateFriendGroup(CmdPacket InCmdPacket) {
		// Takes the user out of its current list, relabels the item with the new group ID and
		// appends it to that group's list, creating the list if needed. Unlike OnUserItem, the
		// target list is not re-sorted. If the user is not found anywhere, nothing changes.
		long ulUserID = InCmdPacket.GetAttribUL("userid");
		long ulGroupID = InCmdPacket.GetAttribUL("groupid");

		if (m_listUserItems != null) {
			ImsUserItem imsGroupUserItem = null;
			for (Map.Entry<String, List<ImsUserItem>> entry : m_listUserItems
					.entrySet()) {
				for (ImsUserItem imsUserItem : entry.getValue()) {
					if (imsUserItem.m_ImsUserInfo.m_ulUserID == ulUserID) {
						imsGroupUserItem = imsUserItem;
						entry.getValue().remove(imsUserItem);
						break;
					}
				}
			}

			if (imsGroupUserItem != null) {
				imsGroupUserItem.m_ulGroupID = ulGroupID;
				List<ImsUserItem> listUserItems = m_listUserItems.get(String
						.valueOf(ulGroupID));
				if (listUserItems == null) {
					listUserItems = new ArrayList<ImsUserItem>();
					m_listUserItems.put(String.valueOf(ulGroupID), listUserItems);
				}
				listUserItems.add(imsGroupUserItem);
			}
		}
	}

	/**
	 * Update user information
	 * 
	 */
	private void OnSetUserInfo(CmdPacket InCmdPacket) {
		// The packet's user ID decides the target: the local user gets its whole info object
		// replaced, while for a contact the first matching item in each list gets the new info
		// object and keeps its other fields such as group ID and chat time.
		ImsUserInfo imsUserInfo = new ImsUserInfo();
		PopCmdPacketToUserInfo(InCmdPacket, imsUserInfo);

		if (imsUserInfo.m_ulUserID == GetLocalUserID()) {
			m_localUserInfo = imsUserInfo;
		} else {
			for (Map.Entry<String, List<ImsUserItem>> entry : m_listUserItems
					.entrySet()) {
				for (ImsUserItem imsItem : entry.getValue()) {
					if (imsItem.m_ImsUserInfo.m_ulUserID == imsUserInfo.m_ulUserID) {
						imsItem.m_ImsUserInfo = imsUserInfo;
						break;
					}
				}
			}
		}
	}

	/**
	 * Update user status
	 * 
	 */
	private void OnUpdateUserStatus(CmdPacket InCmdPacket) {
		// The user ID comes from the packet header's sender ID, while status and client come from
		// attributes. For a contact, its group list is re-sorted with UserItemComparator right
		// after the change.
		long ulUserID = InCmdPacket.GetFromUID();

		if (ulUserID == GetLocalUserID()) {
			m_localUserInfo.m_usStatus = InCmdPacket.GetAttribUS("status");
			m_localUserInfo.szClient = InCmdPacket.GetAttrib("client");
		} else {
			for (Map.Entry<String, List<ImsUserItem>> entry : m_listUserItems
					.entrySet()) {
				for (ImsUserItem imsItem : entry.getValue()) {
					if (imsItem.m_ImsUserInfo.m_ulUserID == ulUserID) {
						imsItem.m_ImsUserInfo.m_usStatus = InCmdPacket
								.GetAttribUS("status");
						imsItem.m_ImsUserInfo.szClient = InCmdPacket
								.GetAttrib("client");
						// Sort table for online latest user
						UserItemComparator comparator = new UserItemComparator();
						Collections.sort(entry.getValue(), comparator);
						break;
					}
				}
			}
		}
	}

	/**
	 * Delete friend
	 * 
	 */
	private void OnDeleteFriend(CmdPacket InCmdPacket) {
		// Removes the user from every contact list and then the first "user" conversation that
		// involves them; each break stops iteration right after a removal.
		long ulUserID = InCmdPacket.GetAttribUL("userid");

		for (Map.Entry<String, List<ImsUserItem>> entry : m_listUserItems
				.entrySet()) {
			for (ImsUserItem imsItem : entry.getValue()) {
				if (imsItem.m_ImsUserInfo.m_ulUserID == ulUserID) {
					entry.getValue().remove(imsItem);
					break;
				}
			}
		}

		for (ImsMessageItem item : m_listMessageItem) {
			if (item.m_szType.equals("user")) {
				if (item.m_imsMessage.m_ulFromUserID == ulUserID
						|| item.m_imsMessage.m_ulToUserID == ulUserID) {
					m_listMessageItem.remove(item);
					break;
				}
			}
		}
	}

	/**
	 * Message
	 * 
	 */
	private void OnMessage(CmdPacket InCmdPacket) {
		// Order matters here: the message is merged into the conversation list, raising the unread
		// count when it is addressed to the local user, then stored, then announced. A
		// notification is shown only when the sender is found in the contact lists, and its text
		// first passes through CMTool.EmotionToChianReplace.
		ImsMessage imsMessage = new ImsMessage();
		PopCmdPakcetToImsMessage(InCmdPacket, imsMessage);

		AddImsMessageItem(imsMessage);

		// Save message
		DBMgr.InsertImsMsg(GetLocalUserID(), imsMessage);

		// Notify message
		ImsUserInfo imsUserInfo = GetUserInfo(imsMessage.m_ulFromUserID);
		if (imsUserInfo != null) {

			m_application.NotifyChat(
					imsUserInfo.m_szNickName,
					CMTool.EmotionToChianReplace(imsMessage.m_szMessage),
					"user", imsUserInfo.m_ulUserID);
		}

	}

	/**
	 * Receive HAS_BULLETIN message
	 * 
	 * @param InCmdPacket
	 */
	private void OnHasBulletin(CmdPacket InCmdPacket) {
		// Responds to the server's hint by requesting bulletins; it reads m_localUserInfo
		// directly, so the local user must be set.
		CmdPacket outCmdPacket = new CmdPacket("XNS_IM", "FETCH_BULLETIN",
				m_localUserInfo.m_ulUserID, m_localUserInfo.m_ulUserID);
		m_application.SendCmdPacket(outCmdPacket);
	}

	/**
	 * Each bulletin vibrates the device, is parsed and is placed at the head of the notification
	 * list.
	 */
	private void OnFetchBulletin(CmdPacket InCmdPacket) {
		// Shake notice
		m_application.VibrateNotice();

		ImsSysNotify noitify = new ImsSysNotify();
		PopCmdPacketToImsSysNotify(InCmdPacket, noitify);

		m_listSysNotify.add(0, noitify);

		ImsMessageItem imsSysItem = null;
		// Only one "sys" conversation entry is kept: it is taken out, its unread count raised and
		// its notification replaced by the newest, then put back at the front. Example: an entry
		// with count 2 becomes count 3 showing this bulletin. The list is not re-sorted here,
		// unlike in AddImsMessageItem.
		for (ImsMessageItem imsMessageItem : m_listMessageItem) {
			if (imsMessageItem.m_szType.equals("sys")) {
				imsSysItem = imsMessageItem;
				m_listMessageItem.remove(imsMessageItem);
				break;
			}
		}

		if (imsSysItem == null) {
			imsSysItem = new ImsMessageItem();
		}
		imsSysItem.m_imsSysNotify = noitify;
		imsSysItem.m_nMessageCount++;
		imsSysItem.m_szType = new String("sys");

		m_listMessageItem.add(0, imsSysItem);

		// Requests the next bulletin; the chain continues for as long as the server keeps
		// answering with FETCH_BULLETIN packets.
		FetchBulletin();
	}

	/**
	 * Fetch leave word
	 * 
	 * @param InCmdPacket
	 */
	private void OnFetchLeaveWord(CmdPacket InCmdPacket) {
		// Offline messages are handled like live ones, merged into the conversations and saved,
		// and each one ends with another FETCH_LEAVEWORD request, so stored messages are pulled
		// one per round trip.
		ImsMessage imsMessage = new ImsMessage();
		PopCmdPakcetToImsMessage(InCmdPacket, imsMessage);

		AddImsMessageItem(imsMessage);

		// Save message
		DBMgr.InsertImsMsg(GetLocalUserID(), imsMessage);

		// Notify message
		if (m_bIsLeaveWordNotified == false) {
			// Only the first leave word produces a chat notification. The flag is set even when
			// the sender is unknown, and nothing in this class clears it, so later logins on the
			// same instance give no notification for leave words.
			ImsUserInfo imsUserInfo = GetUserInfo(imsMessage.m_ulFromUserID);
			if (imsUserInfo != null) {
				m_application.NotifyChat(
						imsUserInfo.m_szNickName,
						CMTool.EmotionToChianReplace(imsMessage.m_szMessage),
						"user", imsUserInfo.m_ulUserID);
			}
			m_bIsLeaveWordNotified = true;
		}
		// Fetch leave word again
		FetchLeaveWord();
	}

	/**
	 * 删除一个最近联系人
	 * 
	 * @param InCmdPacket
	 */
	private void OnDeleteRecentFriend(CmdPacket InCmdPacket) {
		// Removes only the conversation entry with that friend; the contact lists stay as they
		// are.
		long ulFriendID = InCmdPacket.GetAttribUL("friendid");
		for (ImsMessageItem item : m_listMessageItem) {
			if (item.m_szType.equals("user")) {
				if (item.m_imsMessage.m_ulFromUserID == ulFriendID
						|| item.m_imsMessage.m_ulToUserID == ulFriendID) {
					m_listMessageItem.remove(item);
					break;
				}
			}
		}
	}

	/**
	 * 获取会议门票
	 * 
	 * @param InCmdPacket
	 */
	private void OnMeetingTickets(CmdPacket InCmdPacket) {
		// The ticket is parsed before the duplicate check, and a ticket ID already in the list
		// ends the method, so an existing ticket is neither replaced nor updated. New tickets are
		// appended and the list is re-sorted. The field is read directly, so InitAppData must have
		// run.
		ImsMeetingTicket imsMeetingTicket = new ImsMeetingTicket();
		PopCmdPacketToImsMeetingTicket(InCmdPacket, imsMeetingTicket);

		long ulTicketID = InCmdPacket.GetAttribUL("ticket_ticketid");
		for (ImsMeetingTicket item : m_listMeetingTickets) {
			if (item.m_ulTicketID == ulTicketID) {
				return;
			}
		}

		m_listMeetingTickets.add(imsMeetingTicket);

		PopCmdPacketToImsMeetingTicket(InCmdPacket, imsMeetingTicket);
		ImsMeetingTicketComparator comparator = new ImsMeetingTicketComparator();
		Collections.sort(m_listMeetingTickets, comparator);

	}

	/**
	 * 删除新闻提醒的结果
	 * 
	 */
	private void OnDeleteNewsAlert(CmdPacket InCmdPacket) {
		// Same success convention as OnDeletePolicyAlert: only ret "err_no" removes a mark,
		// matched by alertid, with a break right after the removal.
		String ret = InCmdPacket.GetAttrib("ret");
		if (ret.equals("err_no")) {
			long ulAlertID = InCmdPacket.GetAttribUL("alertid");
			for (ImsNewsAlertMark item : m_listNewsAlert) {
				if (item.m_imsNewsAlert.m_ulAlertID == ulAlertID) {
					m_listNewsAlert.remove(item);
					break;
				}
			}
		}
	}

	/**
	 * 下载图片处理
	 * 
	 * @param InCmdPacket
	 */
	private void OnDownloadBmpData(CmdPacket InCmdPacket) {
		// Rebuilds the session's file name from the header user IDs plus the time and index
		// attributes. Example: from 10, to 20, time 500 and number 2 give "10-20-500-2.bmp".
		// Packets without a matching session are dropped; otherwise the total length is recorded
		// and any data chunk is handed to the session.
		long ulFromID = InCmdPacket.GetFromUID();
		long ulToID = InCmdPacket.GetToUID();
		long ulTime = InCmdPacket.GetAttribUL("time");
		long ulIndex = InCmdPacket.GetAttribUL("number");

		String szFileName = String.format("%d-%d-%d-%d.bmp", ulFromID, ulToID,
				ulTime, ulIndex);
		BmpDownloadSession bmpDownloadSession = GetBmpDownloadSession(szFileName);
		if (bmpDownloadSession != null) {
			bmpDownloadSession.m_ulFileLength = InCmdPacket
					.GetAttribUL("length");
			ByteBuffer bb = InCmdPacket.GetAttribDT();

			if (bb != null) {
				bmpDownloadSession.RecvData(bb);
			}
		}

	}

	/**
	 * 上线留言系统
	 * 
	 */
	public void FetchLeaveWord() {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_LEAVEWORD",
				GetLocalUserID(), GetLocalUserID());
		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 根据用户id，查询漫游的历史聊天记录
	 * 
	 * @param ulUserID
	 * @param szKey
	 * @param nStartRow
	 * @param nRowCount
	 */
	public void FetchHistoryWord(long ulUserID, String szKey, int nStartRow,
			int nRowCount) {
		// Pages a friend's stored chat history by offset and count with an optional keyword; a
		// null keyword is sent as "".
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_HISTORYWORD",
				GetLocalUserID(), GetLocalUserID());
		OutCmdPacket.PutAttribUL("friendid", ulUserID);
		OutCmdPacket.PutAttrib("key", (szKey == null) ? "" : szKey);
		OutCmdPacket.PutAttribUL("startrow", nStartRow);
		OutCmdPacket.PutAttribUL("rowcount", nRowCount);

		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * 获取系统通知
	 * 
	 */
	public void FetchBulletin() {
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM", "FETCH_BULLETIN",
				GetLocalUserID(), GetLocalUserID());
		m_application.SendCmdPacket(OutCmdPacket);
	}

	/**
	 * Update user location
	 * 
	 */
	public void UpdateUserLoaction() {
		// Sends only when a province is known; the city is sent as stored even if null. Latitude
		// and longitude go as doubles via PutAttribDB.
		CmdPacket OutCmdPacket = new CmdPacket("XNS_IM",
				"UPDATE_USER_LOCATION", GetLocalUserID(), GetLocalUserID());
		if (m_application.m_szLocationProvince != null) {
			OutCmdPacket.PutAttrib("province",
					m_application.m_szLocationProvince);
			OutCmdPacket.PutAttrib("city", m_application.m_szLocationCity);
			OutCmdPacket.PutAttribDB("latitude", m_application.m_ulatitude);
			OutCmdPacket.PutAttribDB("longitude", m_application.m_ulongitude);

			m_application.SendCmdPacket(OutCmdPacket);
		}
	}

	/**
	 * Pop command packet to user information
	 * 
	 */
	public void PopCmdPacketToUserInfo(CmdPacket InCmdPacket,
			ImsUserInfo UserInfo) {
		// Copies fifteen attributes into the given object, overwriting each of those fields. The
		// same reader fills contacts, comment authors and group members, so all of those packets
		// share these keys.
		UserInfo.m_ulUserID = InCmdPacket.GetAttribUL("userid");
		UserInfo.m_szUserName = InCmdPacket.GetAttrib("username");
		UserInfo.m_szPassword = InCmdPacket.GetAttrib("password");
		UserInfo.m_szNickName = InCmdPacket.GetAttrib("nickname");
		UserInfo.m_szEmail = InCmdPacket.GetAttrib("email");
		UserInfo.m_usGender = InCmdPacket.GetAttribUS("gender");
		UserInfo.m_szTelephone = InCmdPacket.GetAttrib("telephone");
		UserInfo.m_szMobile = InCmdPacket.GetAttrib("mobile");
		UserInfo.m_szCompany = InCmdPacket.GetAttrib("company");
		UserInfo.m_usStatus = InCmdPacket.GetAttribUS("status");
		UserInfo.szIpInfo = InCmdPacket.GetAttrib("ipinfo");
		UserInfo.m_usOnlineDays = InCmdPacket.GetAttribUS("onlinedays");
		UserInfo.m_usOnlineToday = InCmdPacket.GetAttribUS("onlinetoday");
		UserInfo.szVersion = InCmdPacket.GetAttrib("version");
		UserInfo.szClient = InCmdPacket.GetAttrib("client");
	}

	/**
	 * Pop command packet to ImsUserItem
	 * 
	 */
	public void PopCmdPacketToImsUserItem(CmdPacket InCmdPacket,
			ImsUserItem imsUserItem) {
		// The nested user info must already exist in the item, because it is filled in place
		// rather than created.
		PopCmdPacketToUserInfo(InCmdPacket, imsUserItem.m_ImsUserInfo);
		imsUserItem.m_ulGroupID = InCmdPacket.GetAttribUL("groupid");
		imsUserItem.m_ulInvitatorID = InCmdPacket.GetAttribUL("invitatorid");
		imsUserItem.m_ucAcceptFlag = InCmdPacket.GetAttribUC("acceptflag");
		imsUserItem.m_ulChatTime = InCmdPacket.GetAttribUL("chattime");
	}

	/**
	 * Fills a news item from the same filter keys that the news fetch requests send, plus content,
	 * counts and picture.
	 */
	public void PopCmdPacketToImsNews(CmdPacket InCmdPacket, ImsNews imsNews) {
		imsNews.m_ulNewsID = InCmdPacket.GetAttribUL("newsid");
		imsNews.m_ulWebNewsID = InCmdPacket.GetAttribUL("web_newsid");
		imsNews.m_szTitle = InCmdPacket.GetAttrib("title");
		imsNews.m_ulDate = InCmdPacket.GetAttribUL("date");
		imsNews.m_ulViewCount = InCmdPacket.GetAttribUL("viewcount");
		imsNews.m_szContent = InCmdPacket.GetAttrib("content");
		imsNews.m_szPlace = InCmdPacket.GetAttrib("place");
		imsNews.m_szDepartment = InCmdPacket.GetAttrib("department");
		imsNews.m_szProvince = InCmdPacket.GetAttrib("province");
		imsNews.m_szCity = InCmdPacket.GetAttrib("city");
		imsNews.m_szDistrict = InCmdPacket.GetAttrib("district");
		imsNews.m_szIndustry = InCmdPacket.GetAttrib("industry");
		imsNews.m_szField = InCmdPacket.GetAttrib("field");
		imsNews.m_szScale = InCmdPacket.GetAttrib("scale");
		imsNews.m_szPic = InCmdPacket.GetAttrib("pic");
		imsNews.m_szType = InCmdPacket.GetAttrib("type");
		imsNews.m_ulCommentCount = InCmdPacket.GetAttribUL("commentcount");
	}

	public void PopCmdPacketToImsNewsInterpretation(CmdPacket InCmdPacket,
			ImsNews imsNews) {
		imsNews.m_ulNewsID = InCmdPacket.GetAttribUL("newsid");
		imsNews.m_ulWebNewsID = InCmdPacket.GetAttribUL("web_newsid");
		// The title prefers a non-empty policytitle and falls back to title; for example
		// policytitle "" with title "X" gives "X". The content comes from policydetail instead of
		// content, which is what sets this reader apart from PopCmdPacketToImsNews.
		imsNews.m_szTitle = (InCmdPacket.GetAttrib("policytitle") == null || InCmdPacket
				.GetAttrib("policytitle").length() == 0) ? InCmdPacket
				.GetAttrib("title") : InCmdPacket.GetAttrib("policytitle");
		imsNews.m_ulDate = InCmdPacket.GetAttribUL("date");
		imsNews.m_ulViewCount = InCmdPacket.GetAttribUL("viewcount");
		imsNews.m_szContent = InCmdPacket.GetAttrib("policydetail");
		imsNews.m_szPlace = InCmdPacket.GetAttrib("place");
		imsNews.m_szDepartment = InCmdPacket.GetAttrib("department");
		imsNews.m_szProvince = InCmdPacket.GetAttrib("province");
		imsNews.m_szCity = InCmdPacket.GetAttrib("city");
		imsNews.m_szDistrict = InCmdPacket.GetAttrib("district");
		imsNews.m_szIndustry = InCmdPacket.GetAttrib("industry");
		imsNews.m_szField = InCmdPacket.GetAttrib("field");
		imsNews.m_szScale = InCmdPacket.GetAttrib("scale");
		imsNews.m_szPic = InCmdPacket.GetAttrib("pic");
		imsNews.m_szType = InCmdPacket.GetAttrib("type");
		imsNews.m_ulCommentCount = InCmdPacket.GetAttribUL("commentcount");
	}

	public void PopCmdPacketToImsNewsComment(CmdPacket InCmdPacket,
			ImsNewsComment imsNewsComment) {
		// Also fills the embedded author info from the same packet, so the author's user keys
		// travel alongside the comment keys.
		imsNewsComment.m_ulCommentID = InCmdPacket.GetAttribUL("commentid");
		imsNewsComment.m_szComment = InCmdPacket.GetAttrib("comment");
		imsNewsComment.m_ulAgree = InCmdPacket.GetAttribUL("agree");
		imsNewsComment.m_ulDisAgree = InCmdPacket.GetAttribUL("disagree");
		imsNewsComment.m_ulAddTime = InCmdPacket.GetAttribUL("addtime");

		PopCmdPacketToUserInfo(InCmdPacket, imsNewsComment.m_userInfo);
	}

	public void PopCmdPacketToImsNewsFile(CmdPacket InCmdPacket,
			ImsNewsFile imsNewsFile) {
		imsNewsFile.m_ulFileID = InCmdPacket.GetAttribUL("fileid");
		imsNewsFile.m_strFileName = InCmdPacket.GetAttrib("filename");
		imsNewsFile.m_strFilePath = InCmdPacket.GetAttrib("filepath");
		imsNewsFile.m_strFileUrl = InCmdPacket.GetAttrib("fileurl");
		imsNewsFile.m_ulFileLength = InCmdPacket.GetAttribUL("filelength");
		imsNewsFile.m_ulNewsID = InCmdPacket.GetAttribUL("newsid");
		imsNewsFile.m_ulDownload = InCmdPacket.GetAttribUL("download");
		imsNewsFile.m_ulForward = InCmdPacket.GetAttribUL("forward");
	}

	public void PopCmdPacketToImsMeeting(CmdPacket InCmdPacket,
			ImsMeeting imsMeeting) {
		// Plain attribute copy; the ticket_ keys read here describe the meeting's ticket settings,
		// while PopCmdPacketToImsMeetingTicket reads the individual ticket from other ticket_
		// keys.
		imsMeeting.m_ulMeetingID = InCmdPacket.GetAttribUL("meetingid");
		imsMeeting.m_szName = InCmdPacket.GetAttrib("name");
		imsMeeting.m_szProvince = InCmdPacket.GetAttrib("province");
		imsMeeting.m_szCity = InCmdPacket.GetAttrib("city");
		imsMeeting.m_szRegion = InCmdPacket.GetAttrib("region");
		imsMeeting.m_szAddress = InCmdPacket.GetAttrib("address");
		imsMeeting.m_ulStartTime = InCmdPacket.GetAttribUL("starttime");
		imsMeeting.m_ulEndTime = InCmdPacket.GetAttribUL("endtime");
		imsMeeting.m_szSponsor = InCmdPacket.GetAttrib("sponsor");
		imsMeeting.m_szOrganizer = InCmdPacket.GetAttrib("organizer");
		imsMeeting.m_szBanner = InCmdPacket.GetAttrib("banner");
		imsMeeting.m_ulQuota = InCmdPacket.GetAttribUL("quota");
		imsMeeting.m_szBrief = InCmdPacket.GetAttrib("brief");
		imsMeeting.m_szTicketType = InCmdPacket.GetAttrib("ticket_type");
		imsMeeting.m_szTicketPrice = InCmdPacket.GetAttrib("ticket_price");
		imsMeeting.m_szTicketPay = InCmdPacket.GetAttrib("ticket_pay");
		imsMeeting.m_ulTicketSellTime = InCmdPacket
				.GetAttribUL("ticket_selltime");
		imsMeeting.m_ulTicketOverTime = InCmdPacket
				.GetAttribUL("ticket_overtime");
		imsMeeting.m_ulAddTime = InCmdPacket.GetAttribUL("addtime");
		imsMeeting.m_ulCreatorID = InCmdPacket.GetAttribUL("creatorid");
		imsMeeting.m_ulStatus = InCmdPacket.GetAttribUL("status");
		imsMeeting.m_szTicketSetting = InCmdPacket.GetAttrib("ticket_setting");
		imsMeeting.m_ulPeople = InCmdPacket.GetAttribUL("people");
		imsMeeting.m_ulGroupID = InCmdPacket.GetAttribUL("groupid");
		imsMeeting.m_szGroupList = InCmdPacket.GetAttrib("grouplist");
		imsMeeting.m_ulIsShowJoinBtn = InCmdPacket.GetAttribUL("isShowJoinBtn");

	}

	public void PopCmdPacketToImsMeetingTicket(CmdPacket inCmdPacket,
			ImsMeetingTicket imsMeetingTicket) {
		// The nested meeting object must exist; it is filled first from the same packet, then the
		// ticket's own ticket_ fields follow.
		PopCmdPacketToImsMeeting(inCmdPacket, imsMeetingTicket.m_imsMeeting);

		imsMeetingTicket.m_ulTicketID = inCmdPacket
				.GetAttribUL("ticket_ticketid");
		imsMeetingTicket.m_ulUserID = inCmdPacket.GetAttribUL("ticket_userid");
		imsMeetingTicket.m_szName = inCmdPacket.GetAttrib("ticket_name");
		imsMeetingTicket.m_szEmail = inCmdPacket.GetAttrib("ticket_email");
		imsMeetingTicket.m_szMobile = inCmdPacket.GetAttrib("ticket_mobile");
		imsMeetingTicket.m_szOther = inCmdPacket.GetAttrib("ticket_other");
		imsMeetingTicket.m_szCode = inCmdPacket.GetAttrib("ticket_code");
		imsMeetingTicket.m_ulStatus = inCmdPacket.GetAttribUL("ticket_status");
		imsMeetingTicket.m_ulSignin = inCmdPacket.GetAttribUL("ticket_signin");

		imsMeetingTicket.m_ulMeetingID = inCmdPacket
				.GetAttribUL("ticket_meetingid");
		imsMeetingTicket.m_ulAddTime = inCmdPacket.GetAttribUL("ticket_addtime");
		imsMeetingTicket.m_ulSigninTime = inCmdPacket
				.GetAttribUL("ticket_signintime");
		imsMeetingTicket.m_ulVerifyTime = inCmdPacket
				.GetAttribUL("ticket_verifytime");
		imsMeetingTicket.m_ulMajorTicketID = inCmdPacket
				.GetAttribUL("ticket_majorticketid");
	}

	/**
	 * Pop command packet to ImsSysMsg
	 * 
	 */
	public void PopCmdPacketToImsSysMsg(CmdPacket InCmdPacket,
			ImsSysMsg imsSysMsg) {
		// Every parsed system message starts as unread, whatever the packet contains.
		imsSysMsg.m_ulMsgID = InCmdPacket.GetAttribUL("msgid");
		imsSysMsg.m_szMsgTitle = InCmdPacket.GetAttrib("title");
		imsSysMsg.m_szMsgIntro = InCmdPacket.GetAttrib("intro");
		imsSysMsg.m_szMsgURL = InCmdPacket.GetAttrib("url");
		imsSysMsg.m_szMsgType = InCmdPacket.GetAttrib("type");
		imsSysMsg.m_ulMsgTime = InCmdPacket.GetAttribUL("time");
		imsSysMsg.m_szSendUser = InCmdPacket.GetAttrib("senduser");
		imsSysMsg.m_ulSendUserID = InCmdPacket.GetAttribUL("senduserid");
		imsSysMsg.m_bMsgIsRead = false;
	}

	/**
	 * Pop command packet to ImsGroupItem
	 * 
	 */
	public void PopCmdPacketToImsGroupItem(CmdPacket InCmdPacket,
			ImsGroupItem imsGroupItem) {
		imsGroupItem.m_ulGroupID = InCmdPacket.GetAttribUL("groupid");
		imsGroupItem.m_szGroupName = InCmdPacket.GetAttrib("groupname");
	}

	/**
	 * Pop command packet to ImsGroupMemberItem
	 * 
	 */
	public void PopCmdPacketToImsGroupMemberItem(CmdPacket InCmdPacket,
			ImsGroupMemberItem memberItem) {
		// Fills group ID and member type, then the member's user info in place from the same
		// packet.
		memberItem.m_ulGroupID = InCmdPacket.GetAttribUL("groupid");
		memberItem.m_szMemberType = InCmdPacket.GetAttrib("membertype");
		PopCmdPacketToUserInfo(InCmdPacket, memberItem.m_imsUserInfo);
	}

	/**
	 * Pop command packet to ImsMessage
	 * 
	 */
	public void PopCmdPakcetToImsMessage(CmdPacket InCmdPacket,
			ImsMessage imsMessage) {
		// Sender and recipient come from the packet header, not from attributes.
		imsMessage.m_ulToUserID = InCmdPacket.GetToUID();
		imsMessage.m_ulFromUserID = InCmdPacket.GetFromUID();
		// The time defaults to now in seconds since the epoch and is replaced by the packet's time
		// when that is non-zero, so a missing or zero time means the time of receipt.
		Calendar cal = Calendar.getInstance();
		imsMessage.m_ulTime = cal.getTimeInMillis() / 1000;
		imsMessage.m_ulTime = (InCmdPacket.GetAttribUL("time") == 0) ? imsMessage.m_ulTime
				: InCmdPacket.GetAttribUL("time");
		imsMessage.m_szMessage = InCmdPacket.GetAttrib("msg");
		imsMessage.m_ulFontSize = InCmdPacket.GetAttribUL("fontsize");
		imsMessage.m_ulFontColor = InCmdPacket.GetAttribUL("fontcolor");
		imsMessage.m_ulFontFlag = InCmdPacket.GetAttribUL("fontflag");
		imsMessage.m_szFontFace = InCmdPacket.GetAttrib("fontface");
		imsMessage.m_ulAudioCount = InCmdPacket.GetAttribUL("audiocount");
		imsMessage.m_ulBmpCount = InCmdPacket.GetAttribUL("bmpcount");
		// When bmpcount is 0, the image count is derived from markers in the text: split with
		// limit -1 keeps trailing empty pieces, so the number of pieces minus one equals the
		// number of "/:<bo>" markers. Example: "a/:<bo>b/:<bo>" splits into "a", "b" and "" and
		// gives 2.
		if (imsMessage.m_szMessage != null && imsMessage.m_ulBmpCount == 0) {
			imsMessage.m_ulBmpCount = imsMessage.m_szMessage.split("/:<bo>", -1).length - 1;
		}
		imsMessage.m_data = InCmdPacket.GetAttribDT();
		imsMessage.m_szUID = InCmdPacket.GetAttrib("uid");

		// Save attached audio to the record directory
		if (imsMessage.m_ulAudioCount > 0 && imsMessage.m_data != null) {
			try {
				// Audio bytes are written to RECORD_DIR as from-to-time.amr using the final
				// message time. Position and limit are reset first so the whole buffer up to its
				// capacity is copied regardless of earlier reads. Errors are only printed, and the
				// message keeps the fields already filled.
				imsMessage.m_data.position(0);
				imsMessage.m_data.limit(imsMessage.m_data.capacity());

				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(String.format("%s/%d-%d-%d.amr",
								CMTool.RECORD_DIR, imsMessage.m_ulFromUserID,
								imsMessage.m_ulToUserID, imsMessage.m_ulTime)));
				byte[] data = new byte[imsMessage.m_data.capacity()];
				imsMessage.m_data.get(data);
				outputStream.write(data, 0, data.length);
				outputStream.flush();
				outputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pop command packet to ImsSysNotify
	 * 
	 */
	public void PopCmdPacketToImsSysNotify(CmdPacket InCmdPacket,
			ImsSysNotify imsSysNotify) {
		// Types 1 to 3 build a display text from the sender's nickname plus a fixed phrase: 1 is a
		// friend request, 2 an accepted request and 3 a rejected one; type 4 and every other type
		// get an empty text.
		imsSysNotify.m_usType = InCmdPacket.GetAttribUS("type");
		imsSysNotify.m_ulUID = InCmdPacket.GetAttribUL("uid");
		imsSysNotify.m_ulFromUID = InCmdPacket.GetAttribUL("fromuid");
		imsSysNotify.m_szFromNickName = InCmdPacket.GetAttrib("fromusername");
		imsSysNotify.m_ulToUID = InCmdPacket.GetAttribUL("touid");
		imsSysNotify.m_ulTime = InCmdPacket.GetAttribUL("time");
		imsSysNotify.m_szMsg = InCmdPacket.GetAttrib("msg");
		imsSysNotify.m_ulGroupID = InCmdPacket.GetAttribUL("groupid");

		if (imsSysNotify.m_usType == 1) {
			imsSysNotify.m_szNotifyText = imsSysNotify.m_szFromNickName
					+ "请求加您为好友";
		} else if (imsSysNotify.m_usType == 2) {
			imsSysNotify.m_szNotifyText = imsSysNotify.m_szFromNickName
					+ "接受了您的好友请求";
		} else if (imsSysNotify.m_usType == 3) {
			imsSysNotify.m_szNotifyText = imsSysNotify.m_szFromNickName
					+ "拒绝了您的好友请求";
		} else if (imsSysNotify.m_usType == 4) {
			imsSysNotify.m_szNotifyText = "";
		} else {
			imsSysNotify.m_szNotifyText = "";
		}
	}

	/**
	 * 解析新闻提醒的数据包
	 * 
	 */
	public void PopCmdPacketToImsNewsAlert(CmdPacket InCmdPacket,
			ImsNewsAlert imsNewsAlert) {
		// Fills a news alert from the same six criteria AddNewsAlert sends, plus its ID, match
		// count, add time and owner.
		imsNewsAlert.m_ulAlertID = InCmdPacket.GetAttribUL("alertid");
		imsNewsAlert.m_strPlace = InCmdPacket.GetAttrib("place");
		imsNewsAlert.m_strDepartment = InCmdPacket.GetAttrib("department");
		imsNewsAlert.m_strProvince = InCmdPacket.GetAttrib("province");
		imsNewsAlert.m_strCity = InCmdPacket.GetAttrib("city");
		imsNewsAlert.m_strDistrict = InCmdPacket.GetAttrib("district");
		imsNewsAlert.m_ulMatchNum = InCmdPacket.GetAttribUL("matchnum");
		imsNewsAlert.m_ulAddTime = InCmdPacket.GetAttribUL("addtime");
		imsNewsAlert.m_ulUserID = InCmdPacket.GetAttribUL("userid");
		imsNewsAlert.m_strType = InCmdPacket.GetAttrib("type");
	}

	/**
	 * Push ImsMessage to command packet
	 * 
	 */
	public void PushImsMessageToCmdPakcet(ImsMessage imsMessage,
			CmdPacket OutCmdPacket) {
		// The sending counterpart of PopCmdPakcetToImsMessage: header IDs, text, font settings and
		// counts are written, time and uid are not, and the data buffer is attached as it is.
		OutCmdPacket.SetToUID(imsMessage.m_ulToUserID);
		OutCmdPacket.SetFromUID(imsMessage.m_ulFromUserID);
		OutCmdPacket.PutAttrib("msg", imsMessage.m_szMessage);
		OutCmdPacket.PutAttribUL("fontsize", imsMessage.m_ulFontSize);
		OutCmdPacket.PutAttribUL("fontcolor", imsMessage.m_ulFontColor);
		OutCmdPacket.PutAttribUL("fontflag", imsMessage.m_ulFontFlag);
		OutCmdPacket.PutAttrib("fontface", imsMessage.m_szFontFace);
		OutCmdPacket.PutAttribUL("audiocount", imsMessage.m_ulAudioCount);
		OutCmdPacket.PutAttribUL("bmpcount", imsMessage.m_ulBmpCount);
		OutCmdPacket.PutAttribDT(imsMessage.m_data);
	}

	/**
	 * 服务商管理页面的Pop数据绑定
	 * 
	 */
	public void PopCmdPacketToImsServicerInfo(CmdPacket InCmdPacket,
			ImsServicerInfo imsServInfo) {
		imsServInfo.m_ulServID = InCmdPacket.GetAttribUL("servicerid");
		imsServInfo.m_szServName = InCmdPacket.GetAttrib("servname");
		imsServInfo.m_szServType = InCmdPacket.GetAttrib("servtype");
		imsServInfo.m_szServScope = InCmdPacket.GetAttrib("servscope");
		imsServInfo.m_szServProduct = InCmdPacket.GetAttrib("servproduct");
		imsServInfo.m_szServBrief = InCmdPacket.GetAttrib("servbrief");
		imsServInfo.m_szServCertify = InCmdPacket.GetAttrib("servcertify");
		imsServInfo.m_szProvince = InCmdPacket.GetAttrib("province");
		imsServInfo.m_szCity = InCmdPacket.GetAttrib("city");
		imsServInfo.m_szRegion = InCmdPacket.GetAttrib("region");
		imsServInfo.m_szRegAddress = InCmdPacket.GetAttrib("regaddress");
		imsServInfo.m_szZipCode = InCmdPacket.GetAttrib("zipcode");
		imsServInfo.m_ulRegTime = InCmdPacket.GetAttribUL("regtime");
		imsServInfo.m_szRegCapital = InCmdPacket.GetAttrib("regcapital");
		imsServInfo.m_szContactName = InCmdPacket.GetAttrib("contactname");
		imsServInfo.m_szTelephone = InCmdPacket.GetAttrib("telephone");
		imsServInfo.m_szMobile = InCmdPacket.GetAttrib("mobile");
		imsServInfo.m_szEmail = InCmdPacket.GetAttrib("email");
		imsServInfo.m_ulUserID = InCmdPacket.GetAttribUL("userid");
	}

	/**
	 * 技术成果解析数据源
	 * 
	 */
	public void PopCmdPacketToImsTechnologyInfo(CmdPacket InCmdPacket,
			ImsTechnologyInfo imsTechnologyInfo) {
		imsTechnologyInfo.m_szTechnologyID = InCmdPacket
				.GetAttrib("technologyid");
		imsTechnologyInfo.m_szTitle = InCmdPacket.GetAttrib("title");
		imsTechnologyInfo.m_szIndustry = InCmdPacket.GetAttrib("industry");
		imsTechnologyInfo.m_szField = InCmdPacket.GetAttrib("field");
		imsTechnologyInfo.m_szKeyword = InCmdPacket.GetAttrib("keyword");
		imsTechnologyInfo.m_szType = InCmdPacket.GetAttrib("type");
		imsTechnologyInfo.m_szSubtype = InCmdPacket.GetAttrib("subtype");
		imsTechnologyInfo.m_szBrief = InCmdPacket.GetAttrib("brief");
		imsTechnologyInfo.m_ulCreateTime = InCmdPacket.GetAttribUL("createtime");
		imsTechnologyInfo.m_ulRecommend = InCmdPacket.GetAttribUL("recommend");
		imsTechnologyInfo.m_ulViewCount = InCmdPacket.GetAttribUL("viewcount");
		imsTechnologyInfo.m_ulUserID = InCmdPacket.GetAttribUL("userid");
		imsTechnologyInfo.m_szOther = InCmdPacket.GetAttrib("other");
		imsTechnologyInfo.m_szPic = InCmdPacket.GetAttrib("pic");
	}

	/**
	 * 政策查询解析数据源
	 * 
	 */
	public void PopCmdPacketToImsPolicy(CmdPacket InCmdPacket, ImsPolicy imsPolicy) {
		// Reads only the title and policy ID; PopCmdPacketToImsPolicyNotify reuses it to fill its
		// nested policy.
		imsPolicy.m_szTitle = InCmdPacket.GetAttrib("title");
		imsPolicy.m_ulPolicyID = InCmdPacket.GetAttribUL("policyid");
	}

	/**
	 * 政策类型数据
	 * 
	 */
	public void PopCmdPacketToImsPolicyType(CmdPacket InCmdPacket,
			ImsPolicyType imsPolicyType) {
		imsPolicyType.m_ulTypeID = InCmdPacket.GetAttribUL("typeid");
		imsPolicyType.m_szTypeName = InCmdPacket.GetAttrib("typename");
		imsPolicyType.m_szCentralID = InCmdPacket.GetAttrib("centralid");
		imsPolicyType.m_szLocalID = InCmdPacket.GetAttrib("localid");
	}

	/**
	 * 政策提醒的数据
	 * 
	 */
	public void PopCmdPacketToImsPolicyAlert(CmdPacket InCmdPacket,
			ImsPolicyAlert imsPolicyAlert) {
		// The alert's own ID is read from "id", the key OnDeletePolicyAlert matches against when
		// removing a mark.
		imsPolicyAlert.m_ulID = InCmdPacket.GetAttribUL("id");
		imsPolicyAlert.m_ulUserID = InCmdPacket.GetAttribUL("userid");
		imsPolicyAlert.m_ulPolicyID = InCmdPacket.GetAttribUL("policyid");
		imsPolicyAlert.m_ulAddTime = InCmdPacket.GetAttribUL("addtime");
		imsPolicyAlert.m_szTitle = InCmdPacket.GetAttrib("title");
		imsPolicyAlert.m_ulMatchNum = InCmdPacket.GetAttribUL("matchnum");
	}

	/**
	 * 微信订阅新闻解析
	 * 
	 * @param InCmdPacket
	 * @param imsWechatNews
	 */
	public void PopCmdPacketToImsWechatNews(CmdPacket InCmdPacket,
			ImsWechatNews imsWechatNews) {
		imsWechatNews.m_ulNewsID = InCmdPacket.GetAttribUL("newsid");
		imsWechatNews.m_ulWeChatMsgID = InCmdPacket
				.GetAttribUL("wechat_msgid");
		imsWechatNews.m_strWeChatURL = InCmdPacket.GetAttrib("wechat_url");
		imsWechatNews.m_strTitle = InCmdPacket.GetAttrib("title");
		imsWechatNews.m_strContent = InCmdPacket.GetAttrib("content");
		imsWechatNews.m_strPic = InCmdPacket.GetAttrib("pic");
		imsWechatNews.m_ulViewCount = InCmdPacket.GetAttribUL("viewcount");
		imsWechatNews.m_ulDate = InCmdPacket.GetAttribUL("date");
		imsWechatNews.m_ulParentID = InCmdPacket.GetAttribUL("parentid");
	}

	/**
	 * 解析企业的信息
	 * 
	 */
	public void PopCmdPacketToImsCorpInfo(CmdPacket InCmdPacket,
			ImsCorpInfo imsCorpInfo) {
		imsCorpInfo.m_ulCorpID = InCmdPacket.GetAttribUL("corpid");
		imsCorpInfo.m_strCorpName = InCmdPacket.GetAttrib("corpname");
		imsCorpInfo.m_strIndustry = InCmdPacket.GetAttrib("industry");
		imsCorpInfo.m_strTechField = InCmdPacket.GetAttrib("techfield");
		imsCorpInfo.m_strContactName = InCmdPacket.GetAttrib("contactname");
		imsCorpInfo.m_strTelephone = InCmdPacket.GetAttrib("telephone");
		imsCorpInfo.m_strMobile = InCmdPacket.GetAttrib("mobile");
		imsCorpInfo.m_strEmail = InCmdPacket.GetAttrib("email");
		imsCorpInfo.m_strProvince = InCmdPacket.GetAttrib("province");
		imsCorpInfo.m_strCity = InCmdPacket.GetAttrib("city");
		imsCorpInfo.m_strRegion = InCmdPacket.GetAttrib("region");
		imsCorpInfo.m_strRegAddress = InCmdPacket.GetAttrib("regaddress");
		imsCorpInfo.m_strZipCode = InCmdPacket.GetAttrib("zipcode");
		imsCorpInfo.m_ulRegTime = InCmdPacket.GetAttribUL("regtime");
		imsCorpInfo.m_strRegCapital = InCmdPacket.GetAttrib("regcapital");
		imsCorpInfo.m_strScope = InCmdPacket.GetAttrib("scope");
		imsCorpInfo.m_strProduct = InCmdPacket.GetAttrib("product");
		imsCorpInfo.m_strIntro = InCmdPacket.GetAttrib("intro");
		imsCorpInfo.m_ulEmployee = InCmdPacket.GetAttribUL("employee");
		imsCorpInfo.m_ucHighTech = InCmdPacket.GetAttribUC("hightech");
		imsCorpInfo.m_ulUserID = InCmdPacket.GetAttribUL("userid");
	}

	/**
	 * 解析专家的信息
	 * 
	 */
	public void PopCmdPacketToImsExpertInfo(CmdPacket InCmdPacket,
			ImsExpertInfo imsExpertInfo) {
		imsExpertInfo.m_ulExpertID = InCmdPacket.GetAttribUL("expertid");
		imsExpertInfo.m_strExpertName = InCmdPacket.GetAttrib("expertname");
		imsExpertInfo.m_strField1 = InCmdPacket.GetAttrib("field1");
		imsExpertInfo.m_strField2 = InCmdPacket.GetAttrib("field2");
		imsExpertInfo.m_strTelephone = InCmdPacket.GetAttrib("telephone");
		imsExpertInfo.m_strMobile = InCmdPacket.GetAttrib("mobile");
		imsExpertInfo.m_strEmail = InCmdPacket.GetAttrib("email");
		imsExpertInfo.m_strAddress = InCmdPacket.GetAttrib("address");
		imsExpertInfo.m_strFirstCompany = InCmdPacket.GetAttrib("firstcompany");
		imsExpertInfo.m_strFirstJob = InCmdPacket.GetAttrib("firstjob");
		imsExpertInfo.m_strSecondCompany = InCmdPacket.GetAttrib("seccompany");
		imsExpertInfo.m_strSecondJob = InCmdPacket.GetAttrib("secjob");
		imsExpertInfo.m_strProfessionalTitle = InCmdPacket
				.GetAttrib("professionaltitle");
		imsExpertInfo.m_strPostalCode = InCmdPacket.GetAttrib("postalcode");
		imsExpertInfo.m_strIntro = InCmdPacket.GetAttrib("intro");
		imsExpertInfo.m_ulUserID = InCmdPacket.GetAttribUL("userid");
	}

	/**
	 * 政策通知的数据对象
	 * 
	 */
	public void PopCmdPacketToImsPolicyNotify(CmdPacket InCmdPacket,
			ImsPolicyNotify imsPolicyNotify) {
		// The nested policy must exist; it shares the title and policyid keys with the notice
		// fields in the same packet.
		PopCmdPacketToImsPolicy(InCmdPacket, imsPolicyNotify.m_imsPolicy);
		imsPolicyNotify.m_ulNoticeID = InCmdPacket.GetAttribUL("noticeid");
		imsPolicyNotify.m_szNotice = InCmdPacket.GetAttrib("notice");
		imsPolicyNotify.m_ulStartTime = InCmdPacket.GetAttribUL("starttime");
		imsPolicyNotify.m_ulEndTime = InCmdPacket.GetAttribUL("endtime");
		imsPolicyNotify.m_szRemark = InCmdPacket.GetAttrib("remark");
		imsPolicyNotify.m_szUrl = InCmdPacket.GetAttrib("url");

		imsPolicyNotify.m_szPlace = InCmdPacket.GetAttrib("place");
		imsPolicyNotify.m_szDepartment = InCmdPacket.GetAttrib("department");
		imsPolicyNotify.m_szProvince = InCmdPacket.GetAttrib("province");
		imsPolicyNotify.m_szCity = InCmdPacket.GetAttrib("city");
		imsPolicyNotify.m_szDistrict = InCmdPacket.GetAttrib("district");
	}

	@Override
	public void OnHttpRequestSuccess(JSONArray jsonArray) {

		// Each array element is a serialized command packet string; it is parsed with SetString
		// and sent through OnC2SReceivedPacket, so these results follow the same handlers as every
		// other incoming packet. An exception for one element is swallowed and the loop moves on,
		// so one bad element does not stop the rest.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				String obj = jsonArray.getString(i);
				CmdPacket cmdPacket = new CmdPacket();
				cmdPacket.SetString(obj);
				OnC2SReceivedPacket(cmdPacket);
			} catch (Exception e) {
				// Skip packets that cannot be parsed
			}

		}
	}

	/**
	 * Errors are ignored: no state changes and nothing is retried.
	 */
	@Override
	public void OnHttpRequestError(String szErrorMsg) {

	}
}
