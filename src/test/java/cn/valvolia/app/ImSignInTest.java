package cn.valvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import cn.valvolia.data.ImsMessage;
import cn.valvolia.data.ImsMessageItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandIn;

/** Job S2 at the IM level: two users sign in through C2N and C2S, one chats, the other's IMCImpl has it. */
@RunWith(RobolectricTestRunner.class)
public class ImSignInTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIn.start();
	}

	@Test
	public void twoUsersSignInAndOneMessagesTheOther() throws Exception {
		MyApplication lisi = (MyApplication) RuntimeEnvironment.getApplication();
		// lisi's listener list, restored once zhangsan's sign-in is answered.
		List<IHttpRequest> listLisi = RequestInstance.getInstance();

		// The sender's phone: another MyApplication on the same Android context, with a process-wide
		// REST listener list (RequestInstance) of its own while it signs in, as in a process of its own.
		RequestInstance.m_listener = null;
		MyApplication zhangsan = new MyApplication();
		// attach is not public, so it is called by reflection to give zhangsan lisi's base
		// context.
		ReflectionHelpers.callInstanceMethod(Application.class, zhangsan, "attach",
				ClassParameter.from(Context.class, lisi.getBaseContext()));
		zhangsan.onCreate();
		final boolean[] bRestLogin = {false};
		RequestInstance.getInstance().add(new IHttpRequest() {
			public void OnHttpRequestSuccess(JSONArray response) {
				// Once any answer carries LOCAL_USER_INFO, the flag stays true.
				bRestLogin[0] |= response.toString().contains("LOCAL_USER_INFO");
			}
			public void OnHttpRequestError(String arg0) {
			}
		});
		assertTrue(zhangsan.Login("zhangsan", "zs123456", "1.0"));
		// The list is process-wide, so it is switched back only after zhangsan's answer has
		// arrived on it.
		await(() -> bRestLogin[0]);
		RequestInstance.m_listener = listLisi;

		assertTrue(lisi.Login("lisi", "ls123456", "1.0"));
		// Waits for both lisi's session and zhangsan's user record on lisi's side.
		await(() -> !lisi.m_szSessionId.isEmpty() && lisi.GetUserInfo(zhangsan.GetLocalUserID()) != null);
		assertEquals("李四", lisi.GetLocalUserInfo().m_szNickName);
		assertEquals("张三", zhangsan.GetLocalUserInfo().m_szNickName);

		ImsMessage message = new ImsMessage();
		message.m_ulFromUserID = zhangsan.GetLocalUserID();
		message.m_ulToUserID = lisi.GetLocalUserID();
		message.m_szMessage = "下午三点开会";
		message.m_szFontFace = "";
		zhangsan.m_IMCImpl.SendMessage(message);

		await(() -> received(lisi, zhangsan.GetLocalUserID()) != null);
		assertEquals("下午三点开会", received(lisi, zhangsan.GetLocalUserID()).m_szMessage);
		zhangsan.Logout();
		lisi.Logout();
	}

	/** Reads that end inside packets, over more bytes than the C2S buffer holds: every packet arrives, in order. */
	@Test
	public void packetsSplitAcrossReadsArriveWholeBeyondTheBufferSize() throws Exception {
		final List<String> listReceived = new ArrayList<String>();
		Charset charset = Charset.forName("gb2312");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(stream);
		byte[] version = "1.0".getBytes(charset);
		// Each block is framed by its byte count including a 4-byte length, then that length, then
		// the bytes. The version "1.0" gives 7, then 3, then 3 bytes.
		data.writeInt(0);
		data.writeInt(4 + version.length);
		data.writeInt(version.length);
		data.write(version);
		for (int i = 0; i < 120; i++) {
			CmdPacket packet = new CmdPacket("XNS_IM", "MSG", 2, 1);
			// 120 packets of over 900 bytes each, more than the C2S buffer holds.
			packet.PutAttrib("msg", i + ":" + "x".repeat(900));
			byte[] text = packet.GetString().getBytes(charset);
			data.writeInt(4 + text.length);
			data.writeInt(text.length);
			data.write(text);
		}
		byte[] bytes = stream.toByteArray();
		// Port 0 takes any free port, on loopback only.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			EMMTC2SRouter router = new EMMTC2SRouter(new IC2SNotify() {
				public void OnC2SConnect(String szVersion) { }
				public void OnC2SConnectError() { }
				public void OnC2SReceivedPacket(CmdPacket InCmdPacket) { listReceived.add(InCmdPacket.GetAttrib("msg")); }
			}, "127.0.0.1", server.getLocalPort());
			router.connect();
			try (Socket socket = server.accept()) {
				OutputStream out = socket.getOutputStream();
				// 997-byte writes never end where a packet does, so each read leaves part of one behind.
				for (int i = 0; i < bytes.length; i += 997) {
					out.write(bytes, i, Math.min(997, bytes.length - i));
					out.flush();
					// The pause lets the reader take each partial write separately instead of one
					// large read.
					Thread.sleep(2);
				}
				await(() -> listReceived.size() >= 120);
			}
			router.close();
		}
		assertEquals(120, listReceived.size());
		// The numeric prefix checks the order as well as the count.
		for (int i = 0; i < 120; i++) assertTrue(listReceived.get(i).startsWith(i + ":x"));
	}

	private static ImsMessage received(MyApplication app, long ulFrom) {
		for (ImsMessageItem item : app.m_IMCImpl.GetImsMessageItem())
			if ("user".equals(item.m_szType) && item.m_imsMessage.m_ulFromUserID == ulFrom) return item.m_imsMessage;
		return null;
	}

	/** Runs the main looper, where the app's sessions post what they read, until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			// Callbacks the sessions post run only when the main looper is idled. 200 rounds of 50
			// ms allow about 10 s.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A condition still false after the wait fails the test here.
		assertTrue(condition.getAsBoolean());
	}
}
