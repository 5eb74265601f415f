// Stand-in for the Baidu location SDK's BDLocation (not served by any registry here): one location fix with its address.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCacheLocation = 65;
	public static final int TypeNetWorkLocation = 161;

	private final int m_nLocType;
	private final double m_dLatitude;
	private final double m_dLongitude;
	private final String m_szProvince;
	private final String m_szCity;
	private final String m_szDistrict;

	BDLocation(int nLocType, double dLatitude, double dLongitude, String szProvince, String szCity, String szDistrict) {
		m_nLocType = nLocType;
		m_dLatitude = dLatitude;
		m_dLongitude = dLongitude;
		m_szProvince = szProvince;
		m_szCity = szCity;
		m_szDistrict = szDistrict;
	}

	public int getLocType() {
		return m_nLocType;
	}

	public double getLatitude() {
		return m_dLatitude;
	}

	public double getLongitude() {
		return m_dLongitude;
	}

	public String getProvince() {
		return m_szProvince;
	}

	public String getCity() {
		return m_szCity;
	}

	public String getDistrict() {
		return m_szDistrict;
	}
}
