// Host stand-in: the app as Robolectric creates it for each run (it picks Test<Application> by name), on a phone whose external storage is mounted before the app's process starts.
package cn.valvolia.app;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
