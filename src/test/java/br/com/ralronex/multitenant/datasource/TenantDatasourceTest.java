package br.com.ralronex.multitenant.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hook.HookException;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantHookException;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

class TenantDatasourceTest {

    @Test
    void failingHookRaisesTenantHookExceptionAndThePoolIsNotKept() {
        TenantAfterCreateDataSource failing = dataSource -> {
            throw new HookException(TenantAfterCreateDataSource.class, "falhou", null);
        };
        StaticListableBeanFactory beans = new StaticListableBeanFactory(Map.of("hook", failing));
        TenantDatasource tenantDatasource = TenantDatasource.createReadWrite(new TenantResolver(),
                beans.getBeanProvider(TenantAfterCreateDataSource.class), Optional.empty(),
                beans.getBeanProvider(MeterRegistry.class), "teste");
        Tenant tenant = new Tenant();
        tenant.setId("falha");
        tenant.setDatabaseUrl("jdbc:h2:mem:falha");

        TenantContextHolder.setTenant(tenant);
        try {
            assertThatThrownBy(tenantDatasource::getConnection).isInstanceOf(TenantHookException.class);
            assertThat(tenantDatasource.existsOnCache(tenant)).isFalse();
        } finally {
            TenantContextHolder.resetTenant();
        }
    }
}
