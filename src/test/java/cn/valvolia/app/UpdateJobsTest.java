/*
 * Drives the app's start under Robolectric with a chosen installed versionCode and Wi-Fi state,
 * then checks what the start fetches from the servers that StandIn.start() runs. An older app is
 * offered the update in a popup. Tapping OK downloads the APK and sends an install intent. On
 * Wi-Fi, a current app gets only the new loading picture and stores its version code.
 */
package cn.valvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.PopupWindow;

import cn.valvolia.R;
import cn.valvolia.personal.SetMgr;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.StandIn;

/** Job S6: at the start the app asks for a newer version and, on Wi-Fi, a newer loading picture. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {

	/**
	 * The servers are started once for the class, before any test starts the app.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	/** The phone's installed version (the server offers version 1) and its Wi-Fi; the start up to MainActivity. */
	private static Host Start(int nVersionCode, boolean bWifi) {
		Application app = RuntimeEnvironment.getApplication();
		// The server offers version 1, so 0 makes the app older and 1 makes it current.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = nVersionCode;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as connected or disconnected, and the loading picture is fetched only
		// when connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
				true, bWifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Clearing the static instance and the flag makes this start behave like a fresh process.
		// Otherwise a value left by an earlier test would carry into this one.
		ReflectionHelpers.setStaticField(AppUpdate.class, "m_AppUpdate", null); // a new process
		AppUpdate.m_bNewVersion = false;
		Host host = Host.started();
		// Gives the start time to ask for the version before the caller checks the result.
		host.idle(2000);
		return host;
	}

	@Test
	public void anOlderAppIsOfferedTheNewVersionAndDownloadsIt() throws Exception {
		Host host = Start(0, false);
		// The most recent popup is the update offer.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(AppUpdate.m_bNewVersion);
		// Tapping OK starts the APK download.
		popup.getContentView().findViewById(R.id.btn_ok).performClick();
		host.idle(3000);
		// The first intent the host recorded outside its activities is the install request.
		Intent install = host.others.get(0);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match the server's APK byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/files/updates.example/ctp/android/chuang.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		// Off Wi-Fi, the loading picture is never written.
		assertFalse(new File(LoadPicDownloader.PIC_PATH).exists()); // not on Wi-Fi
	}

	@Test
	public void theCurrentAppOnWifiGetsOnlyTheNewLoadingPicture() throws Exception {
		Host host = Start(1, true);
		// A current version shows no popup and leaves the flag false.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertFalse(AppUpdate.m_bNewVersion);
		// Extra time for the picture download that Wi-Fi allows.
		host.idle(1000);
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/files/downloads.example/android/loading.png")),
				Files.readAllBytes(Paths.get(LoadPicDownloader.PIC_PATH))));
		// The stored version code of the loading picture becomes the server's 2.
		assertEquals(2, SetMgr.GetInt(SetMgr.LOADING_PIC_VERCODE, 0));
	}
}
