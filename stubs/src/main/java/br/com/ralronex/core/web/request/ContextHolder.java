package br.com.ralronex.core.web.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's core library, which no registry serves: key/values of the current
 * thread.
 */
public final class ContextHolder {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ContextHolder() {
    }

    public static void setKeyValue(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void clear() {
        VALUES.remove();
    }
}
