package br.com.ralronex.multitenant.util;

import org.apache.commons.lang3.StringUtils;

public final class TenantUtils {

    private TenantUtils() {
    }

    /**
     * O host encaminhado, quando informado, tem precedência sobre o nome do servidor; o tenant é o
     * primeiro rótulo do host ("acme.example.com" => "acme").
     */
    public static String getTenantId(String serverName, String forwardedHost) {
        final String host = StringUtils.isNotBlank(forwardedHost) ? forwardedHost : serverName;
        // A host with no dot is taken whole ("localhost" gives "localhost"); a null host gives
        // null.
        return StringUtils.substringBefore(host, ".");
    }
}
