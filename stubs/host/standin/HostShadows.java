package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host glue, a stand-in for the parts of a device that Robolectric 4.18.1 lacks, so that an
 * ActivityGroup can host its tabs as child activities (LocalActivityManager) as on a phone.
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
}
