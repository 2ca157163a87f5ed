// Stand-in for the host platform's kd.bos.mvc.SessionManager: the user's session with its page
// caches, main page ids and open views (one session in this process).
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IPageCache> pageCaches = new ConcurrentHashMap<>();
    private final Map<String, String> mainPageIds = new ConcurrentHashMap<>();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IPageCache getPageCache(String pageId) {
        return pageCaches.computeIfAbsent(pageId, k -> new PageCache());
    }

    public void putMainPageId(String pageId, String mainPageId) {
        mainPageIds.put(pageId, mainPageId);
    }

    public String getMainPageId(String pageId) {
        return mainPageIds.get(pageId);
    }

    /** The host keeps each view it opens by page id. */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }
}
