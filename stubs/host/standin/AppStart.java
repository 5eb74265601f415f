package standin;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: Robolectric as the phone. Launches the manifest's launcher activity in a fresh
 * app with the stand-in servers running, lets a few seconds of app time pass, prints the texts of
 * the screen shown and writes it to target/start.png. On the way it taps what a user would
 * (-Dstart.taps, by id name: the guide's start button). Not a test: JUnit is only Robolectric's way in.
 */
public class AppStart {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void start() throws Exception {
			StandIn.start();
			Host.s_bPrintScreens = true;
			Host host = Host.launch();
			long millis = Long.getLong("start.millis", 6000);
			host.idle(millis);
			// What a user taps on the way, where it is shown (the guide's start button on a first start).
			for (String tap : System.getProperty("start.taps", "button_start").split(",")) {
				if (!tap.isEmpty() && host.tap(tap)) {
					System.out.println("Tapped: " + tap);
					host.idle(millis);
				}
			}
			Activity shown = host.current();
			System.out.println("Shown: " + shown.getClass().getName());
			System.out.print(Host.texts(shown.getWindow().getDecorView()));
			File png = new File("target/start.png");
			Host.png(shown, png);
			System.out.println("Picture: " + png.getAbsolutePath());
		}
	}
}
