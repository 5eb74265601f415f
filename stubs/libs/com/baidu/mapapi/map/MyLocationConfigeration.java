// Stand-in for the Baidu map SDK's MyLocationConfigeration (not served by any registry here): how the own position is shown.
package com.baidu.mapapi.map;

public class MyLocationConfigeration {
	public enum LocationMode {
		FOLLOWING
	}

	final LocationMode m_mode;
	final boolean m_bEnableDirection;
	final BitmapDescriptor m_marker;

	public MyLocationConfigeration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
		m_mode = mode;
		m_bEnableDirection = enableDirection;
		m_marker = customMarker;
	}
}
