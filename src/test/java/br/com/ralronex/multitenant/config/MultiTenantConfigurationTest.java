/*
 * Checks that the multitenant auto-configurations create nothing unless multitenant.enabled is set
 * to true.
 */
package br.com.ralronex.multitenant.config;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.hibernate.TenantResolver;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class MultiTenantConfigurationTest {

    @Test
    void nothingIsCreatedWithoutEnabledTrue() {
        // With enabled set to "yes", the context must start and hold neither a TenantClient nor a
        // TenantResolver. So only the value "true" switches the library on.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MultiTenantConfiguration.class, MultiTenantHibernateConfiguration.class))
                .withPropertyValues("multitenant.type=PROPERTIES", "multitenant.enabled=yes")
                .run(context -> assertThat(context).hasNotFailed()
                        .doesNotHaveBean(TenantClient.class).doesNotHaveBean(TenantResolver.class));
    }
}
