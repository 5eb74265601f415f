package cn.valvolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import cn.valvolia.data.ImsMessage;
import cn.valvolia.data.ImsMessageItem;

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
		List<IHttpRequest> listLisi = RequestInstance.getInstance();

		// The sender's phone: another MyApplication on the same Android context, with a process-wide
		// REST listener list (RequestInstance) of its own while it signs in, as in a process of its own.
		RequestInstance.m_listener = null;
		MyApplication zhangsan = new MyApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, zhangsan, "attach",
				ClassParameter.from(Context.class, lisi.getBaseContext()));
		zhangsan.onCreate();
		final boolean[] bRestLogin = {false};
		RequestInstance.getInstance().add(new IHttpRequest() {
			public void OnHttpRequestSuccess(JSONArray response) {
				bRestLogin[0] |= response.toString().contains("LOCAL_USER_INFO");
			}
			public void OnHttpRequestError(String arg0) {
			}
		});
		assertTrue(zhangsan.Login("zhangsan", "zs123456", "1.0"));
		await(() -> bRestLogin[0]);
		RequestInstance.m_listener = listLisi;

		assertTrue(lisi.Login("lisi", "ls123456", "1.0"));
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

	private static ImsMessage received(MyApplication app, long ulFrom) {
		for (ImsMessageItem item : app.m_IMCImpl.GetImsMessageItem())
			if ("user".equals(item.m_szType) && item.m_imsMessage.m_ulFromUserID == ulFrom) return item.m_imsMessage;
		return null;
	}

	/** Runs the main looper, where the app's sessions post what they read, until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
