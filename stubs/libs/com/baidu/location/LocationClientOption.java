// Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry here): how a LocationClient locates.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode m_mode = LocationMode.Hight_Accuracy;
	String m_szCoorType;
	/** Milliseconds between fixes while started; below 1000, one fix per request. */
	int m_nScanSpan;
	boolean m_bNeedAddress;
	boolean m_bNeedDeviceDirect;

	public void setLocationMode(LocationMode mode) {
		m_mode = mode;
	}

	/**
	 * The coordinate type is kept but never applied, so fixes stay in Android's coordinates,
	 * unlike the Baidu SDK.
	 */
	public void setCoorType(String szCoorType) {
		m_szCoorType = szCoorType;
	}

	public void setScanSpan(int nScanSpan) {
		m_nScanSpan = nScanSpan;
	}

	public void setIsNeedAddress(boolean bNeedAddress) {
		m_bNeedAddress = bNeedAddress;
	}

	public void setNeedDeviceDirect(boolean bNeedDeviceDirect) {
		m_bNeedDeviceDirect = bNeedDeviceDirect;
	}
}
