// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString: a text by language; the
// host's language is zh_CN.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString extends LinkedHashMap<String, String> {
    private static final String LANGUAGE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LANGUAGE, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        text.putAll(map);
        return text;
    }

    /** The text in the host's language, else the first one given. */
    public String getLocaleValue() {
        return containsKey(LANGUAGE) ? get(LANGUAGE) : isEmpty() ? null : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
