/*
 * Tests TenantDatasource's per-tenant pools and the schema initializer, using in-memory H2
 * databases and bean factories in place of a Spring context. A failing hook, whether run after a
 * pool is created or after it is registered, must make getConnection throw TenantHookException and
 * leave the tenant out of the cache. The schema initializer must create its tables when
 * JpaProperties names no database. A PostgreSQL URL must get the application name added to the
 * query it already has. The first test sets the tenant on TenantContextHolder before any call and
 * resets it in a finally block.
 */
package br.com.ralronex.multitenant.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hook.DatabaseSchemaInitializer;
import br.com.ralronex.multitenant.hook.HookException;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;
import br.com.ralronex.multitenant.hook.TenantHookException;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class TenantDatasourceTest {

    /**
     * Holds no beans, so providers taken from it yield no hooks and no MeterRegistry.
     */
    private final StaticListableBeanFactory noBeans = new StaticListableBeanFactory();

    @Test
    void failingHookRaisesTenantHookExceptionAndThePoolIsNotKept() {
        TenantAfterCreateDataSource failing = dataSource -> {
            throw new HookException(TenantAfterCreateDataSource.class, "falhou", null);
        };
        TenantAfterRegisterDataSource failingAfterRegister = dataSource -> {
            throw new HookException(TenantAfterRegisterDataSource.class, "falhou", null);
        };
        // Each datasource gets exactly one failing hook: the first only the create hook through a
        // provider, the second only the register hook through the Optional list. Each stage is
        // therefore checked on its own.
        StaticListableBeanFactory beans = new StaticListableBeanFactory(Map.of("hook", failing));
        TenantDatasource tenantDatasource = TenantDatasource.createReadWrite(new TenantResolver(),
                beans.getBeanProvider(TenantAfterCreateDataSource.class), Optional.empty(),
                beans.getBeanProvider(MeterRegistry.class), "teste");
        TenantDatasource afterRegister = TenantDatasource.createReadWrite(new TenantResolver(),
                noBeans.getBeanProvider(TenantAfterCreateDataSource.class), Optional.of(List.of(failingAfterRegister)),
                noBeans.getBeanProvider(MeterRegistry.class), "teste");
        Tenant tenant = new Tenant();
        tenant.setId("falha");
        tenant.setDatabaseUrl("jdbc:h2:mem:falha");

        // Resetting in finally clears the tenant from the thread even when an assertion fails.
        TenantContextHolder.setTenant(tenant);
        try {
            for (TenantDatasource datasource : List.of(tenantDatasource, afterRegister)) {
                assertThatThrownBy(datasource::getConnection).isInstanceOf(TenantHookException.class);
                // After a hook fails, the tenant must not be cached, so the broken pool cannot be
                // reused.
                assertThat(datasource.existsOnCache(tenant)).isFalse();
            }
        } finally {
            TenantContextHolder.resetTenant();
        }
    }

    @Test
    void schemaInitializerRunsSchemaSqlWhenNoJpaDatabaseIsSet() throws Exception {
        // In H2, DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
        // closes, so tables made by process are still there for the connection below.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:sem-tipo;DB_CLOSE_DELAY=-1");
        // A JpaProperties built with new has no database set, which is the case this test covers.
        new DatabaseSchemaInitializer(new JpaProperties()).process(dataSource);
        try (Connection connection = dataSource.getConnection()) {
            // The query throws if the table nota does not exist, so a run without an exception is
            // the check.
            connection.createStatement().executeQuery("select count(*) from nota");
        }
    }

    @Test
    void applicationNameJoinsTheQueryOfAPostgresqlUrl() {
        Tenant tenant = new Tenant();
        tenant.setId("pg");
        tenant.setDatabaseUrl("jdbc:postgresql://localhost/pg?ssl=false");
        TenantDatasource tenantDatasource = TenantDatasource.createReadWrite(new TenantResolver(), null, Optional.empty(),
                noBeans.getBeanProvider(MeterRegistry.class), "teste");

        // The URL already has ?ssl=false, so the name is joined with & and not ?. It gives
        // ...?ssl=false&ApplicationName=teste, where teste is the last argument given to
        // createReadWrite.
        assertThat(tenantDatasource.createDataSource(tenant).getJdbcUrl())
                .isEqualTo("jdbc:postgresql://localhost/pg?ssl=false&ApplicationName=teste");
    }
}
