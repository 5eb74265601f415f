// Stand-in for the app's plain web sites on port 80, told apart by the Host header: updates, downloads, the meeting banner proxy, the SMS gateway.
package standin;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Files live under stubs/server/files/<host>/<path>. web.meeting.example/Proxy2.ashx?u=URL serves
 * the picture URL names when it is on one of these sites (nothing is fetched from outside);
 * sendmsg.example/SendMsg/SendMsgWebService.asmx is the SOAP SMS gateway.
 */
final class Sites implements Http.Handler {
	private final Path m_root;
	private final Soap m_sms;

	Sites(Path root, Soap sms) { m_root = root; m_sms = sms; }

	@Override public Http.Res handle(Http.Req r) throws Exception {
		String host = r.host == null ? "" : r.host;
		if (host.equals("sendmsg.example") && r.path.equals("/SendMsg/SendMsgWebService.asmx") && r.method.equals("POST")) return m_sms.handle(r);
		if (host.equals("web.meeting.example") && r.path.equalsIgnoreCase("/Proxy2.ashx")) {
			URI u = URI.create(r.q("u").trim());
			return file(u.getHost() == null ? "" : u.getHost().toLowerCase(), u.getPath());
		}
		return file(host, r.path);
	}

	private Http.Res file(String host, String path) throws Exception {
		Path site = m_root.resolve(host.isEmpty() ? "-" : host).normalize(), f = site.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!site.getParent().equals(m_root) || !f.startsWith(site) || !Files.isRegularFile(f)) return Http.NOT_FOUND;
		return new Http.Res(200, type(f), Files.readAllBytes(f));
	}

	static String type(Path f) {
		String n = f.getFileName().toString();
		return n.endsWith(".json") ? "application/json; charset=utf-8" : n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg"
			: n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}
}
