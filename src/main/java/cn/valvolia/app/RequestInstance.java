/*
 * Lazily creates one shared, synchronized Vector of IHttpRequest listeners and returns it on later
 * calls.
 */
package cn.valvolia.app;

import java.util.List;
import java.util.Vector;

public class RequestInstance {
    public static List<IHttpRequest> m_listener = null;
    public static List<IHttpRequest> getInstance(){
        return (m_listener == null)?(m_listener = new Vector<IHttpRequest>()):(m_listener);
    }
}
