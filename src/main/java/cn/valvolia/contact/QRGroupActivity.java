package cn.valvolia.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import cn.valvolia.R;
import cn.valvolia.main.LoginWebActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans a QR code with the camera and opens what it names. The codes are read as query
 * parameters: the app's own cards "...edm.aspx?id=41&userid=<id>" and "...&groupid=<id>" open
 * SearchUserInfoActivity and SearchGroupInfoActivity; the web site's sign-in code
 * "...?serverid=<server>&sessionid=<number>" opens LoginWebActivity. Preview frames are decoded one
 * at a time on a decode thread; frames that arrive meanwhile are dropped.
 */
public class QRGroupActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private static final int REQUEST_CAMERA = 1;
	/**
	 * Used only when the camera has FOCUS_MODE_AUTO but not continuous-picture focus: each focus
	 * pass that completes schedules the next one this many milliseconds later.
	 */
	private static final long AUTO_FOCUS_INTERVAL = 2000L;
	/** Pause after an unknown code, so the same code is not reported on every frame. */
	private static final long UNKNOWN_CODE_PAUSE = 2000L;

	private SurfaceView m_viewPreview;
	private Camera m_camera;
	private int m_nPreviewWidth;
	private int m_nPreviewHeight;
	/**
	 * True between surfaceCreated and surfaceDestroyed. While it is false, this activity is
	 * registered as the holder callback and waits for the surface.
	 */
	private boolean m_bHasSurface;
	/**
	 * Never reset. A denial finishes the activity, so the request is made at most once per
	 * instance.
	 */
	private boolean m_bAskedPermission;
	private boolean m_bAutoFocus;
	/** Set while a frame is decoded or a code is handled; touched on the main thread only. */
	private boolean m_bDecoding;
	private HandlerThread m_threadDecode;
	private Handler m_handlerDecode;
	private Handler m_handler = new Handler();
	private QRCodeReader m_reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrgroup);
		m_viewPreview = (SurfaceView) findViewById(R.id.preview_view);

		// Decoding runs on its own looper so that the preview callback on the main thread returns
		// at once. The thread lives from onCreate to onDestroy.
		m_threadDecode = new HandlerThread("qr-decode");
		m_threadDecode.start();
		m_handlerDecode = new Handler(m_threadDecode.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Asked once; the answer comes back before the next onResume.
			if (!m_bAskedPermission) {
				m_bAskedPermission = true;
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
			}
			return;
		}
		SurfaceHolder holder = m_viewPreview.getHolder();
		// If the surface survived the pause, the camera is opened now. Otherwise surfaceCreated
		// opens it.
		if (m_bHasSurface)
			OpenCamera(holder);
		else
			holder.addCallback(this);
	}

	@Override
	protected void onPause() {
		CloseCamera();
		// The callback stays registered while the surface exists, so surfaceDestroyed can still
		// clear m_bHasSurface.
		if (!m_bHasSurface)
			m_viewPreview.getHolder().removeCallback(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Quitting drops any decode tasks that are still queued.
		m_threadDecode.quit();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults means the request was interrupted, and it counts as a denial. On a
		// grant nothing is done here; the onResume that follows opens the camera.
		if (requestCode == REQUEST_CAMERA
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			Toast.makeText(this, "无法使用相机，请允许相机权限", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!m_bHasSurface) {
			m_bHasSurface = true;
			OpenCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_bHasSurface = false;
	}

	private void OpenCamera(SurfaceHolder holder) {
		if (m_camera != null)
			return;
		try {
			// Camera.open() returns null when there is no back-facing camera, so that case is
			// turned into the same failure path.
			m_camera = Camera.open();
			if (m_camera == null)
				throw new RuntimeException("no back-facing camera");
			Camera.Parameters params = m_camera.getParameters();
			List<String> focusModes = params.getSupportedFocusModes();
			m_bAutoFocus = false;
			// With continuous-picture focus the driver keeps focusing by itself. FOCUS_MODE_AUTO
			// instead needs repeated autoFocus calls, which m_autoFocusCallback and
			// m_autoFocusTask chain together.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				m_camera.setParameters(params);
			} else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				m_bAutoFocus = true;
			}
			// Decode assumes every frame has exactly this size.
			Camera.Size size = m_camera.getParameters().getPreviewSize();
			m_nPreviewWidth = size.width;
			m_nPreviewHeight = size.height;
			// The screen is held upright while scanning; decoding does not depend on it.
			m_camera.setDisplayOrientation(90);
			m_camera.setPreviewDisplay(holder);
			m_camera.setPreviewCallback(this);
			m_camera.startPreview();
			// Cleared so that frames are decoded again after a close and reopen, even if a decode
			// was in flight when the camera closed.
			m_bDecoding = false;
			if (m_bAutoFocus)
				m_camera.autoFocus(m_autoFocusCallback);
		} catch (Exception e) {
			e.printStackTrace();
			// Releases a camera that was opened only partway before the failure.
			CloseCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void CloseCamera() {
		// Stops a pending focus pass from being scheduled again.
		m_handler.removeCallbacks(m_autoFocusTask);
		if (m_camera != null) {
			// The preview callback is detached first, so no frame is delivered while the camera is
			// stopped and released.
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	private final Camera.AutoFocusCallback m_autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			m_handler.postDelayed(m_autoFocusTask, AUTO_FOCUS_INTERVAL);
		}
	};

	private final Runnable m_autoFocusTask = new Runnable() {
		@Override
		public void run() {
			if (m_camera != null)
				m_camera.autoFocus(m_autoFocusCallback);
		}
	};

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (m_bDecoding || data == null)
			return;
		m_bDecoding = true;
		// The size is captured with this buffer, so a later reopen cannot change the dimensions
		// used to read it.
		final int nWidth = m_nPreviewWidth;
		final int nHeight = m_nPreviewHeight;
		m_handlerDecode.post(new Runnable() {
			@Override
			public void run() {
				final String szText = Decode(data, nWidth, nHeight);
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						// No code found: the next frame is accepted. Otherwise m_bDecoding stays
						// set while HandleCode runs. It is cleared only after the pause for an
						// unknown code, and stays set when a screen opens, because the activity
						// then finishes.
						if (szText == null)
							m_bDecoding = false;
						else
							HandleCode(szText);
					}
				});
			}
		});
	}

	/** Reads a QR code from the luminance plane of a YUV preview frame; null if none is found. */
	private String Decode(byte[] data, int nWidth, int nHeight) {
		try {
			// Only the first width*height bytes, the luminance plane, are read. The whole frame is
			// searched, with no crop.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, nWidth, nHeight,
					0, 0, nWidth, nHeight, false);
			return m_reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reader is reused for every frame, so it is reset after each attempt, whether or
			// not a code was found.
			m_reader.reset();
		}
	}

	private void HandleCode(String szText) {
		// A decode result can reach the main thread after finish() has been called.
		if (isFinishing())
			return;
		Intent intent = RouteCode(szText);
		if (intent == null) {
			Toast.makeText(this, "无法识别的二维码", Toast.LENGTH_SHORT).show();
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_bDecoding = false;
				}
			}, UNKNOWN_CODE_PAUSE);
			return;
		}
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}

	/** The screen a scanned code opens, or null for a code the app does not know. */
	private Intent RouteCode(String szText) {
		String szUserID = GetParam(szText, "userid");
		String szGroupID = GetParam(szText, "groupid");
		String szSessionID = GetParam(szText, "sessionid");
		try {
			// When a code carries several of these keys, userid wins over groupid, and groupid
			// over sessionid.
			if (szUserID != null) {
				Intent intent = new Intent(this, SearchUserInfoActivity.class);
				intent.putExtra("userid", Long.parseLong(szUserID));
				return intent;
			}
			if (szGroupID != null) {
				Intent intent = new Intent(this, SearchGroupInfoActivity.class);
				intent.putExtra("groupid", Long.parseLong(szGroupID));
				return intent;
			}
			if (szSessionID != null) {
				// LoginWebActivity reads the session id as a number.
				Long.parseLong(szSessionID);
				Intent intent = new Intent(this, LoginWebActivity.class);
				intent.putExtra("serverid", GetParam(szText, "serverid"));
				intent.putExtra("sessionid", szSessionID);
				return intent;
			}
		} catch (NumberFormatException e) {
		}
		return null;
	}

	/** The decoded value of "key=value" at the start of the text or after "?" or "&"; else null. */
	private static String GetParam(String szText, String szKey) {
		Matcher m = Pattern.compile("(?:^|[?&])" + szKey + "=([^&#]*)").matcher(szText.trim());
		// %xx escapes in the value are decoded.
		return m.find() ? Uri.decode(m.group(1)) : null;
	}
}
