/*
 * Shows a map with a marker on an address passed in the intent. onCreate initialises the map SDK
 * before inflating the layout and builds the address from the city and address extras. It then
 * zooms to level 18 and starts a forward geocode for that address. The result arrives in
 * onGetGeoCodeResult, which either places a marker at the found point and pans the map there, or
 * shows a toast. onDestroy releases the geocoder and the map view.
 */
package cn.valvolia.contact;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.valvolia.R;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfigeration;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class LocationActivity extends Activity implements OnGetGeoCoderResultListener  {

	private Button 		m_btnBack;
	private TextView	m_editTitle;
	private MapView		m_mapView;
	private BaiduMap 	m_baiduMap;
	private GeoCoder mSearch = null;
	private String 		m_userAddress;
	private String		m_userCity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the layout contains a MapView that needs the SDK
		// initialised.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_location);
		m_editTitle = (TextView) findViewById(R.id.edit_text);
		m_btnBack = (Button) findViewById(R.id.button_back);
		m_mapView = (MapView)findViewById(R.id.location_View);
		m_editTitle.setText("地图");
		//初始化按钮事件
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LocationActivity.this.finish();
				LocationActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);		
			}
		});
		//初始化参数
		m_userCity = getIntent().getStringExtra("city");
		// The query address is the city followed by the address extra, so city "X" and address "Y"
		// give "XY". A missing extra is joined as the text null.
		m_userAddress = m_userCity+getIntent().getStringExtra("address");
		m_baiduMap = m_mapView.getMap();
		m_baiduMap.setMyLocationConfigeration(new MyLocationConfigeration(MyLocationConfigeration.LocationMode.FOLLOWING, true, null));
		mSearch = GeoCoder.newInstance();
		// Results come back to this activity's onGetGeoCodeResult. The listener has to be set
		// before the geocode call below is made.
		mSearch.setOnGetGeoCodeResultListener(this);
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
		m_baiduMap.setMapStatus(msu);
		m_baiduMap.setMyLocationEnabled(true);
		mSearch.geocode(new GeoCodeOption().city(m_userCity).address(m_userAddress));
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		mSearch.destroy();
		m_mapView.onDestroy();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the slide-right transition, then still passes the key event on to the
		// default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
       	}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// A null result or any error code ends with a not-found toast and leaves the map without a
		// marker.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
					Toast.makeText(LocationActivity.this, "抱歉，未能找到结果", Toast.LENGTH_LONG)
							.show();
					return;
				}
				if(result.getLocation()!= null && !result.getLocation().equals("")){
				// Clears earlier overlays so that only one marker is shown.
				m_baiduMap.clear();
				m_baiduMap
						.addOverlay(new MarkerOptions()
								.position(result.getLocation())
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.icon_location)));
				m_baiduMap.setMapStatus(MapStatusUpdateFactory
						.newLatLng(result.getLocation()));}
				else{
					Toast.makeText(LocationActivity.this, "抱歉，位置定位失败", Toast.LENGTH_LONG)
					.show();	}

	}

	/**
	 * No reverse geocode is requested in this activity, so this callback has nothing to handle.
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult arg0) {
		
	}

}
