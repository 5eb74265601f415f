// Stand-in for the Baidu map SDK's GeoCodeResult (not served by any registry here): where an address is.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
	private final LatLng m_location;

	GeoCodeResult(LatLng location) {
		m_location = location;
		if (location == null)
			error = ERRORNO.RESULT_NOT_FOUND;
	}

	public LatLng getLocation() {
		return m_location;
	}
}
