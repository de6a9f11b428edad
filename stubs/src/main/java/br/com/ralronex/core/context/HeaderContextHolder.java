package br.com.ralronex.core.context;

import java.util.Map;

/**
 * Stand-in for the maker's core library, which no registry serves: the request headers of the
 * current thread.
 */
public final class HeaderContextHolder {

    private static final ThreadLocal<Map<String, String>> HEADERS = new ThreadLocal<>();

    private HeaderContextHolder() {
    }

    public static Map<String, String> getHeaders() {
        return HEADERS.get();
    }

    public static void setHeaders(Map<String, String> headers) {
        HEADERS.set(headers);
    }

    public static void resetHeaders() {
        HEADERS.remove();
    }
}
