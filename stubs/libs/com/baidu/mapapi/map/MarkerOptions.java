// Stand-in for the Baidu map SDK's MarkerOptions (not served by any registry here): a marker's place and image.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions {
	LatLng m_position;
	BitmapDescriptor m_icon;

	public MarkerOptions position(LatLng position) {
		m_position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		m_icon = icon;
		return this;
	}
}
