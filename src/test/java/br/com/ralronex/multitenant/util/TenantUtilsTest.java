/*
 * Checks that getTenantId takes the first dot-separated label of a host.
 */
package br.com.ralronex.multitenant.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class TenantUtilsTest {

    @Test
    void forwardedHostWinsAndTheFirstLabelIsTheTenant() {
        assertThat(TenantUtils.getTenantId("acme.example.com", null)).isEqualTo("acme");
        // A non-null second host, the forwarded one, takes precedence over the first.
        assertThat(TenantUtils.getTenantId("acme.example.com", "globex.example.com")).isEqualTo("globex");
    }
}
