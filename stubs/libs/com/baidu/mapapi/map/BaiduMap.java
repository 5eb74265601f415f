// Stand-in for the Baidu map SDK's BaiduMap (not served by any registry here): the state of a MapView (centre, zoom, markers).
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	private final MapView m_view;
	LatLng m_centre;
	float m_fZoom = 12.0f;
	final List<MarkerOptions> m_listMarker = new ArrayList<MarkerOptions>();
	MyLocationConfigeration m_myLocationConfig;
	boolean m_bMyLocationEnabled;

	BaiduMap(MapView view) {
		m_view = view;
	}

	public void setMyLocationConfigeration(MyLocationConfigeration config) {
		m_myLocationConfig = config;
	}

	public void setMyLocationEnabled(boolean enabled) {
		m_bMyLocationEnabled = enabled;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.m_target != null)
			m_centre = update.m_target;
		if (!Float.isNaN(update.m_fZoom))
			m_fZoom = update.m_fZoom;
		m_view.invalidate();
	}

	public void addOverlay(MarkerOptions marker) {
		m_listMarker.add(marker);
		m_view.invalidate();
	}

	public void clear() {
		m_listMarker.clear();
		m_view.invalidate();
	}
}
