// Stand-in for the app's servers: starts them all on 127.0.0.1 over one shared State (this part: the IM server).
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Alone: mvn -q -B test-compile exec:java -Dexec.mainClass=standin.StandIn -Dexec.classpathScope=test
 * In tests: StandIn.start() (idempotent) before the app connects, StandIn.stop() after.
 * The app finds the servers by host name (stubs/hosts maps them to 127.0.0.1).
 */
public final class StandIn {
	public static final int C2N_PORT = 6888, C2S_PORT = 6889;
	/** The host name the C2N dispatch hands out for the C2S session server. */
	public static final String IM_HOST = "server.example";
	private static StandIn s_running;

	public final State state;
	private final ImServer m_im;

	private StandIn(State state) throws IOException {
		this.state = state;
		m_im = new ImServer(state, C2N_PORT, C2S_PORT, IM_HOST);
	}

	/** Starts the servers once, on the seed data (-Dstandin.seed=FILE, default stubs/server/seed.json). */
	public static synchronized StandIn start() throws IOException {
		if (s_running == null) s_running = new StandIn(State.load(seedFile()));
		return s_running;
	}

	public static synchronized void stop() throws IOException {
		if (s_running != null) s_running.m_im.close();
		s_running = null;
	}

	private static Path seedFile() {
		return Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json"));
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers up: IM C2N 127.0.0.1:" + C2N_PORT + ", C2S 127.0.0.1:" + C2S_PORT);
		Thread.currentThread().join();
	}
}
