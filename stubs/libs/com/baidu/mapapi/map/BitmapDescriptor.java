// Stand-in for the Baidu map SDK's BitmapDescriptor (not served by any registry here): the image of a marker.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int m_nResId;

	BitmapDescriptor(int nResId) {
		m_nResId = nResId;
	}
}
