// Stand-in for the Baidu map SDK's MapStatusUpdate (not served by any registry here): a change of the map's centre or zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	/** Null: the centre stays. */
	final LatLng m_target;
	/** NaN: the zoom stays. */
	final float m_fZoom;

	MapStatusUpdate(LatLng target, float fZoom) {
		m_target = target;
		m_fZoom = fZoom;
	}
}
