package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valvolia.app.IHttpRequest;
import cn.valvolia.app.MyApplication;
import cn.valvolia.app.RequestInstance;
import cn.valvolia.main.Login;
import cn.valvolia.personal.SetMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * Host stand-in: does what Android's launcher and activity manager do for the app under
 * Robolectric (launch the manifest's launcher activity in a phone-like app with external storage
 * mounted, bring up each activity the app starts, let time pass), for the start and the tests.
 */
public class Host {
	/** The start prints the name of each screen shown. */
	public static boolean s_bPrintScreens = false;
	private ActivityController<? extends Activity> m_controller;
	/** The screens under the current one, as the activity manager's back stack keeps them (stopped). */
	private final ArrayDeque<ActivityController<? extends Activity>> m_back = new ArrayDeque<>();
	/** The intents the app started for other apps' screens (a gallery, the camera, an installer), in order, for a test to answer as those apps would. */
	public final List<Intent> others = new ArrayList<>();

	/** Launches the activity that the manifest names as the launcher, the app's SOAP setting pointed at the stand-in. */
	public static Host launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SetMgr.PutString(SetMgr.SERVICE_URL, StandIn.SOAP_URL);
		Application app = RuntimeEnvironment.getApplication();
		Host host = new Host();
		host.show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return host;
	}

	/** Launches the app and goes on past the first-run guide (its start button) to MainActivity, as a user does. */
	public static Host started() {
		Host host = launch();
		host.idle(3000);
		host.tap("button_start");
		return host;
	}

	public Activity current() {
		return m_controller.get();
	}

	/** The tab's activity shown inside the current screen when that is an ActivityGroup (MainActivity), else null. */
	public Activity tab() {
		return current() instanceof ActivityGroup ? ((ActivityGroup) current()).getLocalActivityManager().getCurrentActivity() : null;
	}

	/** Brings up the activity an intent names, as the activity manager would. */
	public Activity show(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (m_controller != null && m_controller.get().getClass() == cls && !m_controller.get().isFinishing() && reused(intent)) {
				m_controller.newIntent(intent);
				return current();
			}
			if (m_controller != null && m_controller.get().isFinishing()) {
				m_controller.pause().stop().destroy();
			} else if (m_controller != null) {
				m_controller.pause().stop();
				m_back.push(m_controller);
			}
			if (s_bPrintScreens) System.out.println("Screen: " + cls.getName());
			m_controller = Robolectric.buildActivity(cls, intent).setup();
			return m_controller.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A singleTask or singleTop activity on top is given the intent (onNewIntent) instead of a new instance. */
	private static boolean reused(Intent intent) throws PackageManager.NameNotFoundException {
		int nMode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		return nMode == ActivityInfo.LAUNCH_SINGLE_TASK || nMode == ActivityInfo.LAUNCH_SINGLE_TOP;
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
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
					|| (tab() != null && (next = shadowOf(tab()).getNextStartedActivity()) != null)) {
				if (next.getComponent() == null) others.add(next);
				else show(next);
			}
			if (m_controller.get().isFinishing() && !m_back.isEmpty()) back();
		}
		return current();
	}

	/** The last intent the app started for another app's screen. */
	public Intent outside() {
		return others.get(others.size() - 1);
	}

	/** The current screen has finished: it is destroyed and the one under it (not finished itself) comes back, with its result where it was started for one (to the tab that started it, where a tab did). */
	private void back() {
		Activity done = current();
		m_controller.pause().stop().destroy();
		m_controller = m_back.pop();
		while (m_controller.get().isFinishing() && !m_back.isEmpty()) {
			m_controller.destroy();
			m_controller = m_back.pop();
		}
		if (s_bPrintScreens) System.out.println("Back to: " + m_controller.get().getClass().getName());
		Object target = ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()), "getTargetAndRequestCodeForIntent",
				ClassParameter.from(Intent.class, done.getIntent()));
		int requestCode = (Integer) ReflectionHelpers.getField(target, "requestCode");
		String who = (String) ReflectionHelpers.getField(target, "target");
		Activity tab = who != null && current() instanceof ActivityGroup ? ((ActivityGroup) current()).getLocalActivityManager().getActivity(who) : null;
		if (requestCode >= 0) {
			if (tab != null) // started by a tab (HostShadows.ChildStarts): its ActivityGroup hands the result to that tab
				shadowOf(tab).callOnActivityResult(requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			else
				shadowOf(current()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		}
		m_controller.restart();
		m_controller.resume();
	}

	/** Taps the view with the given id name, paging through the screen's pagers to reach it as a user swipes; false when there is none. */
	public boolean tap(String idName) {
		Activity activity = current();
		View view = view(idName);
		ViewPager pager = view == null ? find(activity.getWindow().getDecorView(), ViewPager.class) : null;
		for (int i = 0; view == null && pager != null && pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			view = view(idName);
		}
		if (view == null) return false;
		view.performClick();
		idle(500);
		return true;
	}

	/** Types into the text field with the given id name. */
	public void type(String idName, String text) {
		((TextView) view(idName)).setText(text);
	}

	/** The view with the given id name on the screen shown: the activity's own, else the one of its shown tab (a window of its own that findViewById does not enter); null when there is none. */
	public View view(String idName) {
		Activity activity = current();
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = activity.findViewById(id);
		return view == null && tab() != null ? tab().findViewById(id) : view;
	}

	/** Gives the phone an address book (HostShadows.AddressBook, as Android's contacts provider), which a run fills through the ContentResolver. */
	public static void addressBook() {
		Robolectric.setupContentProvider(HostShadows.AddressBook.class, android.provider.ContactsContract.AUTHORITY);
	}

	/** Signs in as a user does: the Login screen, name and password typed, the login button tapped; the screen it lands on. */
	public Activity signIn(String name, String password) {
		show(new Intent(RuntimeEnvironment.getApplication(), Login.class));
		return logIn(name, password);
	}

	/** On the Login screen shown: name and password typed, the login button tapped; the screen it lands on once signed in (or after 6 s). */
	public Activity logIn(String name, String password) {
		type("edit_username", name);
		type("edit_password", password);
		tap("button_login");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		for (int i = 0; i < 50 && (current() instanceof Login || !(app.IsLogin() && !app.m_szSessionId.isEmpty())); i++) idle(100);
		return idle(1000);
	}

	/**
	 * Another user's phone: a second MyApplication on the same Android context, signed in, with a REST
	 * listener list (RequestInstance) of its own while it signs in, as in a process of its own.
	 */
	public static MyApplication otherPhone(String name, String password) throws InterruptedException {
		List<IHttpRequest> listMain = RequestInstance.getInstance();
		RequestInstance.m_listener = null;
		MyApplication app = new MyApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		boolean bLogin = app.Login(name, password, "1.0");
		for (int i = 0; bLogin && i < 200 && !(app.IsLogin() && !app.m_szSessionId.isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		RequestInstance.m_listener = listMain;
		if (!(app.IsLogin() && !app.m_szSessionId.isEmpty())) throw new IllegalStateException(name + " did not sign in");
		return app;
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

	/** The threads looping in code of the given class's inner classes. */
	public static int loopersOf(Class<?> c) {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			String trace = java.util.Arrays.toString(stack);
			if (trace.contains("android.os.Looper.loop") && trace.contains(c.getName() + "$")) n++;
		}
		return n;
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
