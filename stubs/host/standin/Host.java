package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valvolia.app.DBMgr;
import cn.valvolia.app.MyApplication;
import cn.valvolia.main.Login;
import cn.valvolia.personal.SetMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host stand-in: does what Android's launcher and activity manager do for the app under
 * Robolectric (launch the manifest's launcher activity in a phone-like app with external storage
 * mounted, bring up each activity the app starts, let time pass), for the start and the tests.
 */
public class Host {
	/** The start prints the name of each screen shown. */
	public static boolean s_bPrintScreens = false;
	private ActivityController<? extends Activity> m_controller;

	/** Launches the activity that the manifest names as the launcher, the app's SOAP setting pointed at the stand-in. */
	public static Host launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SetMgr.PutString(SetMgr.SERVICE_URL, StandIn.SOAP_URL);
		Application app = RuntimeEnvironment.getApplication();
		// On a phone the storage is mounted before the app starts, so its start opens the database there.
		DBMgr.InitDB(app.getResources(), false);
		Host host = new Host();
		host.show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return host;
	}

	public Activity current() {
		return m_controller.get();
	}

	/** Brings up the activity an intent names, as the activity manager would. */
	public Activity show(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (m_controller != null && m_controller.get().isFinishing()) {
				m_controller.pause().stop().destroy();
			} else if (m_controller != null) {
				m_controller.pause().stop();
			}
			if (s_bPrintScreens) System.out.println("Screen: " + cls.getName());
			m_controller = Robolectric.buildActivity(cls, intent).setup();
			return m_controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the given app time pass on the main looper (worker threads run meanwhile), bringing up each activity started. */
	public Activity idle(long millis) {
		for (long t = 0; t < millis; t += 100) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				show(next);
			}
		}
		return current();
	}

	/** Taps the view with the given id name, paging through the screen's pagers to reach it as a user swipes; false when there is none. */
	public boolean tap(String idName) {
		Activity activity = current();
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = activity.findViewById(id);
		ViewPager pager = view == null ? find(activity.getWindow().getDecorView(), ViewPager.class) : null;
		for (int i = 0; view == null && pager != null && pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			view = activity.findViewById(id);
		}
		if (view == null) return false;
		view.performClick();
		idle(500);
		return true;
	}

	/** Types into the text field with the given id name. */
	public void type(String idName, String text) {
		Activity activity = current();
		((TextView) activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()))).setText(text);
	}

	/** Signs in as a user does: the Login screen, name and password typed, the login button tapped; the screen it lands on. */
	public Activity signIn(String name, String password) {
		show(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		type("edit_username", name);
		type("edit_password", password);
		tap("button_login");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		for (int i = 0; i < 50 && !(app.IsLogin() && !app.m_szSessionId.isEmpty()); i++) idle(100);
		return idle(1000);
	}

	/** The first view of the given type in the tree, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The texts of the views shown, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void png(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
