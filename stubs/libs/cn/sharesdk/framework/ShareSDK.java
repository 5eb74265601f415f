// Stand-in for the ShareSDK social sharing library (not served by any registry here): hands out local Platforms that
// share nothing off this machine.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class ShareSDK {
	private static Context m_context;
	private static final Map<String, Platform> m_mapPlatform = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
		m_context = context.getApplicationContext();
	}

	/** The platform of that name, one per name; null before initSDK. */
	public static synchronized Platform getPlatform(String name) {
		if (m_context == null)
			return null;
		Platform platform = m_mapPlatform.get(name);
		if (platform == null) {
			platform = new Platform(name);
			m_mapPlatform.put(name, platform);
		}
		return platform;
	}
}
