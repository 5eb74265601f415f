// Stand-in for the Baidu location SDK's LocationClient (not served by any registry here): reports the device's last
// known location from Android's LocationManager, with its address from android.location.Geocoder.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> m_listListener = new ArrayList<BDLocationListener>();
	private LocationClientOption m_option = new LocationClientOption();
	private boolean m_bStarted = false;

	private final Runnable m_request = new Runnable() {
		@Override
		public void run() {
			requestLocation();
		}
	};

	public LocationClient(Context context) {
		m_context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		m_listListener.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		m_listListener.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		m_option = option;
	}

	public void start() {
		if (!m_bStarted) {
			m_bStarted = true;
			requestLocation();
		}
	}

	public void stop() {
		m_bStarted = false;
		m_handler.removeCallbacks(m_request);
	}

	public boolean isStarted() {
		return m_bStarted;
	}

	/** Looks the fix up off the main thread and hands it to the listeners on the main thread; no fix, no call. */
	public void requestLocation() {
		if (!m_bStarted)
			return;
		m_handler.removeCallbacks(m_request);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation location = locate();
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (!m_bStarted)
							return;
						// Without a fix no listener is called here, whereas Baidu's client still
						// reports a location that carries an error type.
						if (location != null) {
							for (BDLocationListener listener : new ArrayList<BDLocationListener>(m_listListener))
								listener.onReceiveLocation(location);
						}
						if (m_bStarted && m_option.m_nScanSpan >= 1000)
							m_handler.postDelayed(m_request, m_option.m_nScanSpan);
					}
				});
			}
		}).start();
	}

	private BDLocation locate() {
		Location last = null;
		try {
			LocationManager lm = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
			for (String szProvider : lm.getAllProviders()) {
				Location loc = lm.getLastKnownLocation(szProvider);
				if (loc != null && (last == null || loc.getTime() > last.getTime()))
					last = loc;
			}
		} catch (SecurityException e) {
			return null;
		}
		if (last == null)
			return null;
		String szProvince = null, szCity = null, szDistrict = null;
		if (m_option.m_bNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(m_context).getFromLocation(last.getLatitude(), last.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					szProvince = list.get(0).getAdminArea();
					szCity = list.get(0).getLocality();
					szDistrict = list.get(0).getSubLocality();
				}
			} catch (Exception e) {
				// no address: the fix goes without one
			}
		}
		// Only the GPS and network types are given here, never TypeCacheLocation.
		int nLocType = LocationManager.GPS_PROVIDER.equals(last.getProvider()) ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		// Coordinates stay as Android reports them, since the option's coordinate type is ignored;
		// Baidu's client converts them to the type asked for.
		return new BDLocation(nLocType, last.getLatitude(), last.getLongitude(), szProvince, szCity, szDistrict);
	}
}
