package cn.valvolia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.valvolia.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The cards the app draws as QR codes, held to the camera, open the user and the group they name. */
@RunWith(RobolectricTestRunner.class)
public class QRGroupActivityTest {

	@Test
	public void scannedCardsOpenTheUserAndTheGroup() throws Exception {
		Intent user = Scan("http://qrcode.example/site_app/edm.aspx?id=41&userid=1001");
		assertEquals(SearchUserInfoActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(1001L, user.getLongExtra("userid", 0));

		Intent group = Scan("http://qr.example/site_app/edm.aspx?id=41&groupid=77");
		assertEquals(SearchGroupInfoActivity.class.getName(), group.getComponent().getClassName());
		assertEquals(77L, group.getLongExtra("groupid", 0));
	}

	/** Opens the scanner, shows it the code and waits for the screen the scanner starts. */
	private static Intent Scan(String code) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		QRGroupActivity activity = Robolectric.buildActivity(QRGroupActivity.class).setup().get();
		Show(activity, code);
		// Polls up to 500 times with 10 ms sleeps, about 5 s of real time, because the decode does
		// not finish within one looper pass. Each pass drains the main looper so a result posted
		// to it can start the next screen.
		for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Lets the scanner's preview surface appear and feeds the camera's preview callback one frame showing the code. */
	static void Show(QRGroupActivity activity, String code) throws Exception {
		SurfaceView preview = activity.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that adds or removes callbacks while it runs does
		// not break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
			callback.surfaceCreated(holder);

		Camera camera = ReflectionHelpers.getField(activity, "m_camera");
		// The frame takes the preview size the camera reports, so the buffer length matches what
		// the preview callback expects.
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(Frame(code, size.width, size.height));
	}

	/** An NV21 preview frame: the code's modules as black luminance on white, grey chroma. */
	private static byte[] Frame(String code, int width, int height) throws Exception {
		// The code covers three quarters of the shorter side and is centred, leaving a white
		// margin. For 640x480: side 360, left 140, top 60.
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
		// NV21 holds width*height luminance bytes, then half as many interleaved chroma bytes. For
		// 640x480 that is 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) 255);
		// Chroma 128 is neutral, so the frame reads as pure greyscale.
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		int left = (width - side) / 2, top = (height - side) / 2;
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (matrix.get(x, y))
					frame[(top + y) * width + left + x] = 0;
		return frame;
	}
}
