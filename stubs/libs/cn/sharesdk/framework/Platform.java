// Stand-in for ShareSDK's Platform (not served by any registry here): a sharing target that keeps what it is given
// and sends nothing off this machine.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;

	private final String m_szName;
	private ShareParams m_lastShared;

	Platform(String name) {
		m_szName = name;
	}

	/**
	 * Keeps the parameters and logs them; ShareSDK's Platform sends them to the platform and
	 * reports the outcome to its action listener.
	 */
	public void share(ShareParams params) {
		m_lastShared = params;
		Log.i("ShareSDK", m_szName + " share (kept locally): " + params);
	}

	public static class ShareParams {
		final Map<String, Object> m_mapValue = new HashMap<String, Object>();

		public void setTitle(String title) {
			m_mapValue.put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			m_mapValue.put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			m_mapValue.put("text", text);
		}

		public void setImageUrl(String imageUrl) {
			m_mapValue.put("imageUrl", imageUrl);
		}

		public void setUrl(String url) {
			m_mapValue.put("url", url);
		}

		public void setSite(String site) {
			m_mapValue.put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			m_mapValue.put("siteUrl", siteUrl);
		}

		public void setShareType(int shareType) {
			m_mapValue.put("shareType", shareType);
		}

		@Override
		public String toString() {
			return m_mapValue.toString();
		}
	}
}
