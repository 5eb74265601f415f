// Stand-in for the Baidu map SDK's ReverseGeoCodeResult (not served by any registry here): the address of a place.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
