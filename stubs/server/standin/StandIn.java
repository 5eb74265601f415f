// Stand-in for the app's servers: starts them all on 127.0.0.1 over one shared State (this part: the IM server).
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Alone: mvn -q -B test-compile exec:java -Dexec.mainClass=standin.StandIn -Dexec.classpathScope=test
 * (needs only the JDK: javac -d target/standin stubs/server/standin/*.java && java -cp target/standin standin.StandIn).
 * In tests: StandIn.start() (idempotent) before the app connects, StandIn.stop() after.
 * The app finds the servers by host name (stubs/hosts maps them to 127.0.0.1).
 */
public final class StandIn {
	public static final int C2N_PORT = 6888, C2S_PORT = 6889;
	/** The host name the C2N dispatch hands out for the C2S session server. */
	public static final String IM_HOST = "server.example";
	/** Web servers: WS_CTP SOAP, REST (api.service.example), plain HTTP sites told apart by Host (updates, downloads, web.meeting, sendmsg). */
	public static final int SOAP_PORT = 8011, REST_PORT = 8060, HTTP_PORT = 80;
	/** The value for the app's "service_url" setting (SetMgr.SERVICE_URL): WS_CTP.asmx here, by a host name stubs/hosts maps. */
	public static final String SOAP_URL = "http://api.service.example:" + SOAP_PORT + "/WS_CTP.asmx";
	/** Every SMS the stand-in was asked to send (WS_CTP Send_Sms and the gateway's Send): Mobile, Content, Time. */
	public static final java.util.List<State.Row> SENT_SMS = Soap.SENT_SMS;
	private static StandIn s_running;

	public final State state;
	private final ImServer m_im;
	private final Http[] m_web;

	private StandIn(State state) throws IOException {
		this.state = state;
		m_im = new ImServer(state, C2N_PORT, C2S_PORT, IM_HOST);
		Soap soap = new Soap(state);
		Path files = Paths.get(System.getProperty("standin.files", "stubs/server/files")).toAbsolutePath().normalize();
		m_web = new Http[] {new Http(SOAP_PORT, r -> r.path.equalsIgnoreCase("/WS_CTP.asmx") ? soap.handle(r) : Http.NOT_FOUND),
			new Http(REST_PORT, new Rest(state, files.resolve("images"))), new Http(HTTP_PORT, new Sites(files, soap))};
	}

	/** Starts the servers once, on the seed data (-Dstandin.seed=FILE, default stubs/server/seed.json). */
	public static synchronized StandIn start() throws IOException {
		if (s_running == null) s_running = new StandIn(State.load(seedFile()));
		return s_running;
	}

	public static synchronized void stop() throws IOException {
		if (s_running != null) {
			s_running.m_im.close();
			for (Http h : s_running.m_web) h.close();
		}
		s_running = null;
	}

	private static Path seedFile() {
		return Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json"));
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in servers up: IM C2N 127.0.0.1:" + C2N_PORT + ", C2S 127.0.0.1:" + C2S_PORT);
		System.out.println("  SOAP " + SOAP_URL + ", REST :" + REST_PORT + Rest.BASE + ", sites :" + HTTP_PORT);
		Thread.currentThread().join();
	}
}
