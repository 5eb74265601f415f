// Stand-in for the Baidu map SDK's GeoCoder (not served by any registry here): answers from android.location.Geocoder.
package com.baidu.mapapi.search.geocode;

import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener m_listener;
	private boolean m_bDestroyed = false;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		m_listener = listener;
	}

	/** Looks the address up off the main thread; the listener gets the answer on the main thread unless destroyed first. */
	public boolean geocode(final GeoCodeOption option) {
		Context context = SDKInitializer.getContext();
		if (context == null || m_bDestroyed)
			return false;
		final Geocoder geocoder = new Geocoder(context);
		if (!Geocoder.isPresent()) {
			deliver(null);
		} else if (Build.VERSION.SDK_INT >= 33) {
			geocoder.getFromLocationName(option.m_szAddress, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> list) {
					deliver(list);
				}

				@Override
				public void onError(String szMessage) {
					deliver(null);
				}
			});
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Address> list = null;
					try {
						list = geocoder.getFromLocationName(option.m_szAddress, 1);
					} catch (Exception e) {
						// not found
					}
					deliver(list);
				}
			}).start();
		}
		return true;
	}

	public void destroy() {
		m_bDestroyed = true;
		m_listener = null;
	}

	private void deliver(List<Address> list) {
		LatLng location = null;
		if (list != null && !list.isEmpty() && list.get(0).hasLatitude() && list.get(0).hasLongitude())
			location = new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());
		final GeoCodeResult result = new GeoCodeResult(location);
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (!m_bDestroyed && m_listener != null)
					m_listener.onGetGeoCodeResult(result);
			}
		});
	}
}
