// Stand-in for ShareSDK's OnekeyShare (not served by any registry here): the share-to-any-platform panel; it keeps
// what it is given, shows no panel and shares nothing off this machine.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {
	private final Platform.ShareParams m_params = new Platform.ShareParams();
	private boolean m_bDisableSSO = false;
	private int m_nNotifyIcon;
	private String m_szNotifyTitle;

	public void disableSSOWhenAuthorize() {
		m_bDisableSSO = true;
	}

	public void setNotification(int icon, String title) {
		m_nNotifyIcon = icon;
		m_szNotifyTitle = title;
	}

	public void setTitle(String title) {
		m_params.setTitle(title);
	}

	public void setTitleUrl(String titleUrl) {
		m_params.setTitleUrl(titleUrl);
	}

	public void setText(String text) {
		m_params.setText(text);
	}

	public void setImageUrl(String imageUrl) {
		m_params.setImageUrl(imageUrl);
	}

	public void setUrl(String url) {
		m_params.setUrl(url);
	}

	public void setSite(String site) {
		m_params.setSite(site);
	}

	public void setSiteUrl(String siteUrl) {
		m_params.setSiteUrl(siteUrl);
	}

	public void show(Context context) {
		Log.i("ShareSDK", "OnekeyShare (kept locally, sso " + !m_bDisableSSO + ", notify " + m_nNotifyIcon + " " + m_szNotifyTitle + "): " + m_params);
	}
}
