/*
 * Refreshes a downloaded loading picture on a background thread, only over Wi-Fi and only when the
 * day has moved past the stored check time. It compares a version number from a remote JSON list
 * against the stored one, or the manifest metadata value if none is stored, and downloads the
 * picture to PIC_PATH when the remote version is higher. The stored version and check time change
 * only after a download completes; any failure is printed and the attempt ends.
 */
package cn.valvolia.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.valvolia.personal.SetMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadPicDownloader {
	public static final String PIC_PATH = CMTool.MY_ROOT_DIR+ File.separator +"loadpic";
	private static final String PIC_JSON_URL = "http://downloads.example/android/vertht.json";
	private static final String MANIFEST_METADATA_NAME = "loading_pic_vercode";
	private static final String PIC_VERCODE = "vercode";
	private static final String PIC_DOWNLOAD_URL = "url";
	
	public static void CheckAndDownloadPic(final Context context)
	{
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					try{
						int nNow = CMTool.getUnixTime();
						int nLastCheckTime = SetMgr.GetInt("loading_pic_check_time", 0);
						
						// Compares whole-day indexes: with nNow 86500 and a last check of 86300
						// the days are 1 and 0, so the check runs; a last check on the same day
						// skips it.
						if(nNow/60/60/24 > nLastCheckTime/60/60/24)
						{
							ConnectivityManager connManager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
						    NetworkInfo.State stateWifi =  connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
						    
						    if(stateWifi == NetworkInfo.State.CONNECTED)
						    {
						    	int nLocalVerCode = SetMgr.GetInt("loading_pic_version", 0);
						    	
						    	// Zero means no stored version, so the manifest meta-data value
						    	// becomes the baseline.
						    	if(nLocalVerCode == 0){
						    		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
						    		nLocalVerCode = Integer.parseInt(info.metaData.getString(MANIFEST_METADATA_NAME));
						    	}
						    	// checkvercode in http
						    	String verjson = NetworkTool.getContent(PIC_JSON_URL);
						    	JSONArray array = new JSONArray(verjson);
							    if(array.length()!=0){
							      	// Only the first object is read; vercode holds a number in
							      	// string form and url the picture address.
							      	JSONObject obj  = array.getJSONObject(0);
							      	int nPicVerCode =  Integer.parseInt(obj.getString(PIC_VERCODE));
							      	if(nPicVerCode > nLocalVerCode)
							      	{
							      		String szPicURL = obj.getString(PIC_DOWNLOAD_URL);
							      		
							      		HttpClient client = new DefaultHttpClient();
										HttpGet get = new HttpGet(szPicURL);
										HttpResponse response = client.execute(get);
										HttpEntity entity = response.getEntity();
										InputStream downloadStream = entity.getContent();
										// Written directly to PIC_PATH, overwriting any earlier
										// picture.
										FileOutputStream fileOutputStream = new FileOutputStream(new File(PIC_PATH));
										byte[] buffer = new byte[4096];
										int count=0;
										
										while ((count = downloadStream.read(buffer)) > 0) {
											fileOutputStream.write(buffer,0,count);
										}
										
										fileOutputStream.flush();
										fileOutputStream.close();
										downloadStream.close();
										
										// Saved only after the full copy, so a failed download is
										// retried on a later call.
										SetMgr.PutInt("loading_pic_version", nPicVerCode);
										SetMgr.PutInt("loading_pic_check_time", CMTool.getUnixTime());
							      	}						    	
							    }
						    }
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		).start();
	}
}
