/*
 * Static access to one SharedPreferences file, named by m_szSet and opened in private mode, for
 * app-wide settings keyed by the constants below. Init must be called first with a Context. Before
 * that, every put is silently dropped and every get returns the caller's default. Each put commits
 * at once through one shared editor, so the value is on disk when the call returns.
 */
package cn.valvolia.personal;

import android.content.Context;
import android.content.SharedPreferences;

public class SetMgr {
	private static boolean m_bIsInited = false;
	private static SharedPreferences m_share = null;
	/**
	 * One editor is created in Init and reused by every put.
	 */
	private static SharedPreferences.Editor m_editor = null;
	private static final String m_szSet = "zh_im";

	// 公用设置
	public static final String FIRST_BOOT = "firstboot";
	public static final String USER_LOGIN = "user_login";
	public static final String LOADING_PIC_CHECK_TIME = "loading_pic_check_time";
	public static final String LOADING_PIC_VERCODE = "loading_pic_version";
	public static final String SERVICE_URL = "service_url";

	// 新消息设置
	public static final String NEWS_SOUND = "news_sound";
	public static final String NEWS_VIBRATE = "news_vibrate";
	public static final String NEWS_COUNT_POLICY = "news_count_policy";
	public static final String NEWS_COUNT_REPORT = "news_count_report";
	
	// 流量监控
	public static final String TRAFFIC_TX = "traffic_tx"; // 发送流量
	public static final String TRAFFIC_RX = "traffic_rx"; // 接收流量
	public static final String TRAFFIC_DAY = "traffic_day"; // 监听的日期
	
	//消息设置
	public static final String MSG_SOUND = "msg_sound";
	public static final String MSG_VIBRATE = "msg_vibrate";
	
	public static void Init(Context context) {
		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		m_share = context.getSharedPreferences(m_szSet, 0);
		m_editor = m_share.edit();
		// Until this flag is set, every accessor below takes its fallback branch.
		m_bIsInited = true;
	}

	public static boolean IsInited() {
		return m_bIsInited;
	}

	public static void PutBoolean(String szKey, boolean bValue) {
		if (m_bIsInited) {
			m_editor.putBoolean(szKey, bValue);
			// commit() writes synchronously on the calling thread, and its success flag is
			// ignored.
			m_editor.commit();
		}
	}

	public static boolean GetBoolean(String szKey, boolean bDefault) {
		if (m_bIsInited) {
			return m_share.getBoolean(szKey, bDefault);
		}
		// This is also the result when the key is absent from the file.
		return bDefault;
	}

	public static void PutInt(String szKey, int nValue) {
		if (m_bIsInited) {
			m_editor.putInt(szKey, nValue);
			m_editor.commit();
		}
	}

	public static int GetInt(String szKey, int nDefault) {
		if (m_bIsInited) {
			return m_share.getInt(szKey, nDefault);
		}
		return nDefault;
	}

	public static void PutFloat(String szKey, float fValue) {
		if (m_bIsInited) {
			m_editor.putFloat(szKey, fValue);
			m_editor.commit();
		}
	}

	public static float GetFloat(String szKey, float fDefault) {
		if (m_bIsInited) {
			return m_share.getFloat(szKey, fDefault);
		}
		return fDefault;
	}

	public static void PutLong(String szKey, long lValue) {
		if (m_bIsInited) {
			m_editor.putLong(szKey, lValue);
			m_editor.commit();
		}
	}

	public static long GetLong(String szKey, long lDefault) {
		if (m_bIsInited) {
			return m_share.getLong(szKey, lDefault);
		}
		return lDefault;
	}

	public static void PutString(String szKey, String szValue) {
		if (m_bIsInited) {
			m_editor.putString(szKey, szValue);
			m_editor.commit();
		}
	}

	public static String GetString(String szKey, String szDefault) {
		if (m_bIsInited) {
			return m_share.getString(szKey, szDefault);
		}
		return szDefault;
	}
}
