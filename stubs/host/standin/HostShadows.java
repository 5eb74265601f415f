package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Host glue, a stand-in for the parts of a device that Robolectric 4.18.1 lacks, so that an
 * ActivityGroup can host its tabs as child activities (LocalActivityManager) and sounds play, as on a phone.
 * Registered for every run in robolectric.properties.
 */
public class HostShadows {

	/** No activity here is an SDK-sandbox activity; Robolectric's package manager can't tell. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** getParent() answers the parent that LocalActivityManager attached, as Android does. */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@RealObject
		private Activity m_activity;

		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(m_activity, "mParent");
		}
	}

	/** A phone plays the sounds it is given (the notification sound, recorded voice): each lasts a second. */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		@Override
		public void doSetDataSource(DataSource dataSource) {
			if (getMediaInfo(dataSource) == null) addMediaInfo(dataSource, new MediaInfo(1000, 0));
			super.doSetDataSource(dataSource);
		}
	}

	/** The real TabHost, which starts each tab's activity (Robolectric's own only records tab specs). */
	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** A phone's geocoder: the address a test sets answers every look-up, of a fix or of a name (Robolectric's answers none). */
	@Implements(android.location.Geocoder.class)
	public static class Places {
		private static Address s_address;

		public static void setAddress(Address address) {
			s_address = address;
		}

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> list = new ArrayList<Address>();
			if (s_address != null) list.add(s_address);
			return list;
		}

		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			return getFromLocation(0, 0, maxResults);
		}

		@Implementation
		protected void getFromLocationName(String locationName, int maxResults, android.location.Geocoder.GeocodeListener listener) {
			listener.onGeocode(getFromLocation(0, 0, maxResults));
		}

		@Resetter
		public static void reset() {
			s_address = null;
		}
	}
}
