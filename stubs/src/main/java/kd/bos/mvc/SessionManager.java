// Stand-in for the platform type kd.bos.mvc.SessionManager: not the real platform, only what the general ledger calls.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * Here one SessionManager serves the whole JVM, not a session per user as in the platform.
 */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public kd.bos.form.IPageCache getPageCache(String pageId) {
        IFormView v = getView(pageId);
        return v == null ? new kd.bos.mvc.cache.PageCache(pageId) : v.getPageCache();
    }

    public void register(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void unregister(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }
}
