// Stand-in for the Baidu map SDK's GeoCodeOption (not served by any registry here): the address to geocode.
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
	String m_szCity;
	String m_szAddress;

	public GeoCodeOption city(String city) {
		m_szCity = city;
		return this;
	}

	public GeoCodeOption address(String address) {
		m_szAddress = address;
		return this;
	}
}
