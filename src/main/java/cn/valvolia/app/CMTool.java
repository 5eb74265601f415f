/*
 * Static helpers used across the app: they create the app's folders on external storage, format
 * unix-second times and byte counts, and convert chat text between emotion names, wire codes and
 * numbered img tags. They also track today's traffic for the app's uid against a baseline kept in
 * SetMgr, check phone numbers and email addresses, map status and type codes to labels, draw QR
 * codes, and write bitmaps or copy files. There is no instance state, and the three emotion tables
 * are parallel: one index names the same emotion in each. The daily traffic getters call
 * SaveTrafficStats first, so a stale baseline is replaced before the difference is taken.
 */
package cn.valvolia.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cn.valvolia.personal.SetMgr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 公共工具: 目录、时间、表情、流量、校验、二维码与文件, 工作线程的 Looper
public class CMTool {
	// 应用目录 (PIC_DIR 不以 / 结尾且不含空白: 聊天图片的 <img src="…/x.bmp" /> 靠它匹配)
	public static final String MY_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/valvolia";
	public static final String PIC_DIR = MY_ROOT_DIR + "/pic";
	public static final String RECORD_DIR = MY_ROOT_DIR + "/record";

	// 表情: 下标即 R.drawable.emotion 横条里的格子号; 名称插入输入框, 代码在网上传输
	public static final String[] m_emotionChian = {
		"[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]", "[流泪]", "[害羞]", "[闭嘴]", "[睡]", "[大哭]",
		"[尴尬]", "[发怒]", "[调皮]", "[呲牙]", "[惊讶]", "[难过]", "[酷]", "[冷汗]", "[抓狂]", "[吐]",
		"[偷笑]", "[可爱]", "[白眼]", "[傲慢]", "[饥饿]", "[困]", "[惊恐]", "[流汗]", "[憨笑]", "[大兵]",
		"[奋斗]", "[咒骂]", "[疑问]", "[嘘]", "[晕]", "[折磨]", "[衰]", "[骷髅]", "[敲打]", "[再见]",
		"[擦汗]", "[抠鼻]", "[鼓掌]", "[糗大了]", "[坏笑]", "[左哼哼]", "[右哼哼]", "[哈欠]", "[鄙视]", "[委屈]",
		"[快哭了]", "[阴险]", "[亲亲]", "[吓]", "[可怜]", "[菜刀]", "[西瓜]", "[啤酒]", "[篮球]", "[乒乓]" };
	// 图片标记 /:<bo> 不是表情, 任何代码都不能是它的一部分
	private static final String[] m_emotionCode = {
		"/::)", "/::~", "/::B", "/::|", "/:8-)", "/::<", "/::$", "/::X", "/::Z", "/::'(",
		"/::-|", "/::@", "/::P", "/::D", "/::O", "/::(", "/::+", "/:--b", "/::Q", "/::T",
		"/:,@P", "/:,@-D", "/::d", "/:,@o", "/::g", "/:|-)", "/::!", "/::L", "/::>", "/::,@",
		"/:,@f", "/::-S", "/:?", "/:,@x", "/:,@@", "/::8", "/:,@!", "/:!!!", "/:xx", "/:bye",
		"/:wipe", "/:dig", "/:handclap", "/:&-(", "/:B-)", "/:<@", "/:@>", "/::-O", "/:>-|", "/:P-(",
		"/::'|", "/:X-)", "/::*", "/:@x", "/:8*", "/:pd", "/:<W>", "/:beer", "/:basketb", "/:oo" };
	/**
	 * One tag per emotion, built by the static block below, whose src is the emotion's index:
	 * index 2 gives <img src="2"/>.
	 */
	private static final String[] m_emotionImg = new String[m_emotionChian.length];
	static {
		for (int i = 0; i < m_emotionImg.length; i++)
			m_emotionImg[i] = String.format("<img src=\"%d\"/>", i);
	}

	// 群分类 1-13 (3、5 为官方分类, 建群时不可选)
	private static final String[] m_groupType = { "", "企业交流", "行业协会", "政府部门", "园区孵化", "服务机构", "技术研发",
		"投资融资", "人才招聘", "政策咨询", "同学校友", "同事好友", "兴趣爱好", "其他" };

	/**
	 * getTechnologyIndustryList hands these out as a new ArrayList, so a caller can change its
	 * list without touching this array.
	 */
	private static final String[] m_technologyIndustry = { "电子信息", "生物与新医药", "航空航天", "新材料",
		"高技术服务", "新能源与节能", "资源与环境", "先进制造与自动化" };

	// Runs a worker thread's looper until the dialog that it shows is dismissed (its buttons run
	// here) or, with no dialog, while a toast shows; then the looper quits and the thread ends.
	public static void LoopWhileShown(AlertDialog dialog) {
		// The calling thread must already have a Looper, because both new Handler() and
		// Looper.loop() below need one.
		if (dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface arg0) {
					Looper.myLooper().quit();
				}
			});
		} else {
			// new Handler() binds to this thread's looper, so the runnable runs on this thread
			// after 3500 ms, which is the length of a long toast, and quits this same looper.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Looper.myLooper().quit();
				}
			}, 3500);
		}
		// Blocks here, handling this thread's messages, until one of the callbacks above quits the
		// looper; the caller resumes only after that.
		Looper.loop();
	}

	/**
	 * mkdirs also creates missing parents and does nothing when the folder already exists, so this
	 * can run on every start.
	 */
	public static void InitAppDir() {
		new File(MY_ROOT_DIR).mkdirs();
		new File(PIC_DIR).mkdirs();
		new File(RECORD_DIR).mkdirs();
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
		// 1.5 is 15.0 + 0.5, which casts to 15, and 3 dp at 1.33 is 3.99 + 0.5, which casts to 4.
		return (int) (dpValue * scale + 0.5f);
	}

	// ---------------- 时间 (unix 秒) ----------------

	public static int getUnixTime() {
		// Same seconds count as getCurrentTime, narrowed to int.
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis() / 1000;
	}

	private static String FormatTime(String szPattern, long ulTime) {
		// Seconds are multiplied back to milliseconds for Date, and the output uses the device's
		// default time zone.
		return new SimpleDateFormat(szPattern, Locale.CHINA).format(new Date(ulTime * 1000));
	}

	public static String getAllTime(long ulTime) {
		return FormatTime("yyyy-MM-dd HH:mm", ulTime);
	}

	public static String getDayTime(long ulTime) {
		return FormatTime("yyyy-MM-dd", ulTime);
	}

	public static String getUnyearTime(long ulTime) {
		return FormatTime("MM-dd HH:mm", ulTime);
	}

	public static String getNewsFormatedTime(long ulTime) {
		return FormatTime("yyyy-MM-dd", ulTime);
	}

	// 时间已过返回 true
	public static boolean getCompareToTime(long ulTime) {
		// ulTime is in seconds, so it is scaled to milliseconds before comparing; a time equal to
		// the current millisecond counts as not passed.
		return ulTime * 1000 < System.currentTimeMillis();
	}

	// 距截止时间还剩多久
	public static String getDifferDayTime(long ulTime) {
		// Worked values: 90000 s left is at least 86400, giving "剩余1天"; 7300 s gives "剩余2小时";
		// anything already past gives "剩余0分钟" because of the max below.
		long nLeft = ulTime - getCurrentTime();
		if (nLeft >= 24 * 3600)
			return String.format("剩余%d天", nLeft / (24 * 3600));
		if (nLeft >= 3600)
			return String.format("剩余%d小时", nLeft / 3600);
		return String.format("剩余%d分钟", Math.max(nLeft / 60, 0));
	}

	// 聊天及消息列表的时间, 精确到分钟: 今天 HH:mm, 昨天 "昨天 HH:mm", 今年 MM-dd HH:mm, 更早带年份
	public static String getFormatedTime(long ulTime) {
		// Compares calendar fields, not elapsed hours, so 23:59 yesterday and 00:01 today are one
		// day apart.
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ulTime * 1000);
		if (cal.get(Calendar.YEAR) != now.get(Calendar.YEAR))
			return FormatTime("yyyy-MM-dd HH:mm", ulTime);
		// Both times share a year here, so the day-of-year difference counts calendar days; a
		// later time this year gives a negative value and falls through to MM-dd HH:mm.
		int nDays = now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
		if (nDays == 0)
			return FormatTime("HH:mm", ulTime);
		// Chinese characters are not pattern letters in SimpleDateFormat, so 昨天 is printed
		// literally.
		if (nDays == 1)
			return FormatTime("昨天 HH:mm", ulTime);
		return FormatTime("MM-dd HH:mm", ulTime);
	}

	// Web 服务的日期 ("/Date(ms)/"、"2015-03-01T10:00:00"、"2015/3/1 10:00:00") 统一为 yyyy-MM-dd HH:mm
	public static String GetFormatedDateTime(String szTime) {
		if (szTime == null)
			return "";
		// "/Date(1425204000000+0800)/" yields group 1 = 1425204000000 ms, which is turned into
		// seconds and shown in local time; the offset after the number is ignored.
		Matcher m = Pattern.compile("/Date\\((-?\\d+)").matcher(szTime);
		if (m.find())
			return getAllTime(Long.parseLong(m.group(1)) / 1000);
		// "2015/3/1 10:00:00" yields groups 2015, 3, 1, 10 and 00, and seconds are dropped; find()
		// allows other text around the date.
		m = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2}))?").matcher(szTime);
		// Text in which no date is recognised comes back unchanged.
		if (!m.find())
			return szTime;
		// Month and day are zero-padded, so 3 and 1 become 2015-03-01.
		String szDay = String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		if (m.group(4) == null)
			return szDay;
		return String.format("%s %02d:%02d", szDay, Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
	}

	// ---------------- 大小 ----------------

	public static String GetFormatTraffic(long ulBytes) {
		// Worked values: 1000 gives 1000B, 1536 gives 1.50KB, and 1048576 gives 1.00MB; the
		// decimal separator follows the default locale.
		if (ulBytes < 1024)
			return ulBytes + "B";
		if (ulBytes < 1024 * 1024)
			return String.format("%.2fKB", ulBytes / 1024.0);
		if (ulBytes < 1024L * 1024 * 1024)
			return String.format("%.2fMB", ulBytes / 1024.0 / 1024);
		return String.format("%.2fGB", ulBytes / 1024.0 / 1024 / 1024);
	}

	public static String getFileSize(long ulBytes) {
		return GetFormatTraffic(ulBytes);
	}

	// ---------------- 表情 ----------------

	// 从左到右取最长匹配, 聊天图片 <img …/> 原样保留
	private static String Replace(String szText, String[] from, String[] to) {
		if (szText == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < szText.length()) {
			// An <img tag is copied whole through its "/>", so no key can match inside its src
			// path; an <img with no "/>" after it is scanned as ordinary text.
			int nEnd = szText.startsWith("<img ", i) ? szText.indexOf("/>", i) : -1;
			if (nEnd >= 0) {
				sb.append(szText, i, nEnd + 2);
				i = nEnd + 2;
				continue;
			}
			// Tries every key at this position and keeps the longest, with ties going to the lower
			// index: if both ab and abc match, abc wins.
			int nFound = -1;
			for (int k = 0; k < from.length; k++)
				if (szText.startsWith(from[k], i) && (nFound < 0 || from[k].length() > from[nFound].length()))
					nFound = k;
			if (nFound >= 0) {
				// from and to are used in parallel, so to needs at least as many entries as from.
				sb.append(to[nFound]);
				i += from[nFound].length();
			} else {
				// A character that starts no key is copied unchanged.
				sb.append(szText.charAt(i++));
			}
		}
		return sb.toString();
	}

	// 名称 -> 代码, 发送前
	public static String ChinaToEmotionReplace(String szText) {
		return Replace(szText, m_emotionChian, m_emotionCode);
	}

	// 代码 -> 名称, 用于提示与列表预览
	public static String EmotionToChianReplace(String szText) {
		return Replace(szText, m_emotionCode, m_emotionChian);
	}

	// 名称 -> <img src="格子号"/>, 交给 Html.fromHtml 的 ImageGetter
	public static String EmotionReplace(String szText) {
		// [色] sits at index 2 of the names, so it becomes <img src="2"/>.
		return Replace(szText, m_emotionChian, m_emotionImg);
	}

	// ---------------- 流量 ----------------
	// SetMgr 里存当天日期 (yyyyMMdd) 与当天开始时本应用的收发字节数

	private static long UidBytes(Context context, boolean bRx) {
		int uid = context.getApplicationInfo().uid;
		long ulBytes = bRx ? TrafficStats.getUidRxBytes(uid) : TrafficStats.getUidTxBytes(uid);
		// TrafficStats returns UNSUPPORTED (-1) where per-uid counts are unavailable; that value
		// is clamped to 0.
		return Math.max(ulBytes, 0);
	}

	public static void SaveTrafficStats(Context context) {
		// The date as a yyyyMMdd number, so the same calendar day always compares equal.
		long ulDay = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()));
		long ulRx = UidBytes(context, true);
		long ulTx = UidBytes(context, false);
		// 换了一天, 或重启后计数从头开始
		if (SetMgr.GetLong(SetMgr.TRAFFIC_DAY, 0) != ulDay || ulRx < SetMgr.GetLong(SetMgr.TRAFFIC_RX, 0)
				|| ulTx < SetMgr.GetLong(SetMgr.TRAFFIC_TX, 0)) {
			// The baseline is rewritten only in these cases, so during a day it holds the counts
			// from the first call that day, or from the call after the counters dropped.
			SetMgr.PutLong(SetMgr.TRAFFIC_DAY, ulDay);
			SetMgr.PutLong(SetMgr.TRAFFIC_RX, ulRx);
			SetMgr.PutLong(SetMgr.TRAFFIC_TX, ulTx);
		}
	}

	public static long GetAllTrafficRxBytes(Context context) {
		return UidBytes(context, true);
	}

	public static long GetAllTrafficTxBytes(Context context) {
		return UidBytes(context, false);
	}

	public static long GetTodayTrafficRxBytes(Context context) {
		SaveTrafficStats(context);
		// With a stored baseline of 5000 and a counter now at 12000, the result is 7000.
		return UidBytes(context, true) - SetMgr.GetLong(SetMgr.TRAFFIC_RX, 0);
	}

	public static long GetTodayTrafficTxBytes(Context context) {
		SaveTrafficStats(context);
		return UidBytes(context, false) - SetMgr.GetLong(SetMgr.TRAFFIC_TX, 0);
	}

	// ---------------- 检查与名称 ----------------

	public static boolean CheckNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo info : list) {
				// Only the process named after the package decides the result; a null list or no
				// matching process gives false.
				if (info.processName.equals(context.getPackageName()))
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	public static boolean getIsMobile(String szMobile) {
		// matches() needs the whole string to be 11 digits: 1, then 3 to 9, then nine more;
		// spaces, dashes or a +86 prefix fail.
		return szMobile != null && szMobile.matches("1[3-9]\\d{9}");
	}

	public static boolean getIsEmail(String szEmail) {
		// At least one dot must follow the @, so a@b fails while a.b+c@d-e.com passes.
		return szEmail != null && szEmail.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	// 显示的是别人的状态, 隐身 (4) 和好友列表一样当作离线
	public static String getOnlineStatus(short usStatus) {
		switch (usStatus) {
		case 1:
			return "在线";
		case 2:
			return "繁忙";
		case 3:
			return "离开";
		// Covers 4 and every other code not listed above, including 0.
		default:
			return "离线";
		}
	}

	public static String getOnlineClient(String szClient) {
		// Called on the constant, so a null client falls through to the desktop label.
		if ("android".equalsIgnoreCase(szClient))
			return "Android在线";
		if ("iphone".equalsIgnoreCase(szClient))
			return "iPhone在线";
		return "电脑在线";
	}

	public static String getGroupType(long ulType) {
		// Slot 0 is blank, so 0 and anything past 13 give 其他; 5 gives 服务机构.
		return ulType > 0 && ulType < m_groupType.length ? m_groupType[(int) ulType] : "其他";
	}

	public static long getGroupTypeID(String szType) {
		// indexOf returns -1 for an unknown name and max turns it into 0; 其他 gives 13.
		return Math.max(Arrays.asList(m_groupType).indexOf(szType), 0);
	}

	public static List<String> getTechnologyIndustryList() {
		return new ArrayList<String>(Arrays.asList(m_technologyIndustry));
	}

	// ---------------- 二维码与文件 ----------------

	public static Bitmap Create2DCode(Context context, String szContent) throws WriterException {
		// The image is a square 200 dp wide, in pixels.
		int nSize = dip2px(context, 200);
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// UTF-8 lets Chinese text be encoded, and a one-module quiet zone keeps the border thin.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(szContent, BarcodeFormat.QR_CODE, nSize, nSize, hints);
		// Sizes are read from the matrix because ZXing can return one larger than requested.
		int nWidth = matrix.getWidth();
		int nHeight = matrix.getHeight();
		int[] pixels = new int[nWidth * nHeight];
		for (int y = 0; y < nHeight; y++)
			for (int x = 0; x < nWidth; x++)
				pixels[y * nWidth + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
		Bitmap bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);
		return bitmap;
	}

	/**
	 * Returns compress's result; a null bitmap, or a file that cannot be opened, gives false.
	 */
	private static boolean WriteBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int nQuality) {
		if (bitmap == null)
			return false;
		// Creates a folder such as PIC_DIR/user before the file is opened.
		file.getParentFile().mkdirs();
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			return bitmap.compress(format, nQuality, os);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closing happens on every path, and an exception from close is dropped.
			if (os != null)
				try { os.close(); } catch (IOException e) { }
		}
	}

	// 二维码存为 PIC_DIR/<dir>/<id>-<suffix>.bmp, 调用者按这个路径读回
	private static void SaveScanBitmap(Bitmap bitmap, String szDir, long ulID, String szSuffix) {
		// User 42 is written to PIC_DIR/user/42-scan.bmp and ticket 7 to
		// PIC_DIR/ticket/7-ticketscan.bmp; the write result is not passed back.
		WriteBitmap(bitmap, new File(String.format(PIC_DIR + "/%s/%s-%s.bmp", szDir, ulID, szSuffix)),
				Bitmap.CompressFormat.PNG, 100);
	}

	public static void saveUserBitmap(Bitmap bitmap, long ulUserID) {
		SaveScanBitmap(bitmap, "user", ulUserID, "scan");
	}

	public static void saveGroupBitmap(Bitmap bitmap, long ulGroupID) {
		SaveScanBitmap(bitmap, "group", ulGroupID, "scan");
	}

	public static void saveTicketBitmap(Bitmap bitmap, long ulTicketID) {
		SaveScanBitmap(bitmap, "ticket", ulTicketID, "ticketscan");
	}

	// 聊天图片 (压缩为 JPEG 后发送)
	public static boolean SaveBmp(Bitmap bitmap, File file) {
		// Quality 80 on the JPEG 0-100 scale.
		return WriteBitmap(bitmap, file, Bitmap.CompressFormat.JPEG, 80);
	}

	/**
	 * Overwrites szDst and returns false if either file cannot be opened or a read or write
	 * throws; bytes already written stay in the destination.
	 */
	public static boolean CopyFile(String szSrc, String szDst) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(szSrc);
			os = new FileOutputStream(szDst);
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of file, which ends the loop.
			while ((n = is.read(buf)) > 0)
				os.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException e) { }
		}
	}
}
