package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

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

	/** A phone's recorder leaves an AMR file behind (Robolectric's writes nothing): the header and a second of silent frames. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			super.stop();
			byte[] amr = new byte[6 + 50 * 13];
			System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
			for (int i = 6; i < amr.length; i += 13) amr[i] = 0x04;
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(amr);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The real TabHost, which starts each tab's activity (Robolectric's own only records tab specs). */
	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
