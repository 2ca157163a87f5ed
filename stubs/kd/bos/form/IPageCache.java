// Stand-in for the host platform's kd.bos.form.IPageCache: a page's string cache.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);
}
