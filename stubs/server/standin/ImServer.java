// Stand-in for the app's IM server: the C2N (dispatch) and C2S (session) TCP listeners with the client's framing.
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * C2N: the client sends [100][0], gets the same back, then asks MOBILECONNECT for the C2S address.
 * C2S: [0][0] is answered with [0][4+n][n][version]; then client packets are
 * [outer][flag byte][textLen][text+NUL][attachment] and server packets [len][textLen][text][attachment].
 */
final class ImServer implements Closeable {
	static final String VERSION = "standin-im-1.0";
	/** The client drops its 80 KB receive buffer when it fills mid-packet: after this many bytes the writer pauses. */
	private static final int BURST = 16 * 1024;

	private final State m_state;
	private final ImCommands m_commands;
	private final ServerSocket m_c2n, m_c2s;
	private final String m_c2sHost;

	ImServer(State state, int c2nPort, int c2sPort, String c2sHost) throws IOException {
		m_state = state;
		m_commands = new ImCommands(state);
		m_c2sHost = c2sHost;
		InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		m_c2n = new ServerSocket(c2nPort, 50, lo);
		m_c2s = new ServerSocket(c2sPort, 50, lo);
		accept(m_c2n, true);
		accept(m_c2s, false);
	}

	private void accept(ServerSocket ss, boolean c2n) {
		daemon("standin-accept-" + ss.getLocalPort(), () -> {
			while (!ss.isClosed()) {
				try {
					Conn c = new Conn(ss.accept());
					daemon("standin-conn", () -> c.run(c2n));
				} catch (IOException e) { /* closed */ }
			}
		});
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	@Override public void close() throws IOException { m_c2n.close(); m_c2s.close(); }

	/** One client connection: a reader on its own thread, and a paced writer fed through a queue. */
	final class Conn {
		final Socket m_socket;
		final LinkedBlockingQueue<byte[]> m_out = new LinkedBlockingQueue<>();
		final Consumer<Pkt> m_sink = this::send;
		long m_uid;

		Conn(Socket s) { m_socket = s; }

		void send(Pkt p) { m_out.add(p.frame()); }

		void run(boolean c2n) {
			daemon("standin-writer", this::write);
			try (Socket s = m_socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				int type = in.readInt(), zero = in.readInt();
				if (type != (c2n ? 100 : 0) || zero != 0) return;
				if (c2n) m_out.add(ByteBuffer.allocate(8).putInt(100).putInt(0).array());
				else {
					byte[] v = VERSION.getBytes(Pkt.GB);
					m_out.add(ByteBuffer.allocate(12 + v.length).putInt(0).putInt(4 + v.length).putInt(v.length).put(v).array());
				}
				while (true) {
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					ByteBuffer b = ByteBuffer.wrap(body);
					if (!c2n) b.get(); // the flag byte of client packets on C2S
					byte[] text = new byte[b.getInt()];
					b.get(text);
					byte[] attach = new byte[b.remaining()];
					b.get(attach);
					int n = text.length;
					while (n > 0 && text[n - 1] == 0) n--;
					Pkt p = Pkt.parse(new String(text, 0, n, Pkt.GB));
					if (attach.length > 0) p.data = attach;
					if (c2n) mobileConnect(p);
					else synchronized (m_state) { m_commands.handle(this, p); }
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				if (!c2n) synchronized (m_state) { m_commands.offline(this); }
				m_out.add(new byte[0]);
			}
		}

		private void mobileConnect(Pkt p) {
			if (!p.xns().equals("XNS_C2N") || !p.cmd().equals("MOBILECONNECT")) return;
			send(new Pkt("XNS_C2N", "MOBILECONNECT", 0, 0).put("errcode", "ok").put("ip", m_c2sHost).put("port", m_c2s.getLocalPort()));
		}

		private void write() {
			int burst = 0;
			try {
				OutputStream os = m_socket.getOutputStream();
				while (true) {
					byte[] f = m_out.poll(20, TimeUnit.MILLISECONDS);
					if (f == null) { burst = 0; f = m_out.take(); }
					if (f.length == 0) return;
					os.write(f);
					os.flush();
					if ((burst += f.length) >= BURST) { Thread.sleep(30); burst = 0; }
				}
			} catch (IOException | InterruptedException e) {
				// connection closed
			}
		}
	}
}
