// Stand-in for the Baidu map SDK's MapView (not served by any registry here): a plain view that draws no map, only the
// markers it was given, placed around its centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap m_map = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return m_map;
	}

	/** Lets go of the markers; the view draws nothing after this. */
	public void onDestroy() {
		m_map.clear();
		m_map.m_centre = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_map.m_centre == null)
			return;
		// Web-map scale: 256 pixels span the 360 degrees of longitude at zoom 0.
		double dPixelsPerDegree = 256 * Math.pow(2, m_map.m_fZoom) / 360;
		for (MarkerOptions marker : m_map.m_listMarker) {
			if (marker.m_position == null || marker.m_icon == null)
				continue;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), marker.m_icon.m_nResId);
			if (bmp == null)
				continue;
			float x = (float) (getWidth() / 2 + (marker.m_position.longitude - m_map.m_centre.longitude) * dPixelsPerDegree);
			float y = (float) (getHeight() / 2 - (marker.m_position.latitude - m_map.m_centre.latitude) * dPixelsPerDegree);
			canvas.drawBitmap(bmp, x - bmp.getWidth() / 2, y - bmp.getHeight(), null);
		}
	}
}
