/*
 * Runs TestApplication with read-only routing and the default datasource turned on. The routing
 * data source then holds one TenantDatasource per DataSourceType, each with its own pool cache per
 * tenant. A write must create a pool in the read-write cache only. A read-only transaction must
 * create one in the read-only cache. One default-datasource resolver bean must exist.
 */
package br.com.ralronex.multitenant.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.multitenant.app.TestApplication;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.hibernate.TenantResolverDefaultDatasource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = TestApplication.class,
        properties = {"multitenant.enable-read-only=true", "multitenant.datasource-default.enabled=true"})
@AutoConfigureMockMvc
class ReadOnlyAndDefaultDatasourceTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TransactionRoutingDataSource dataSource;

    @Autowired
    private TenantClient tenantClient;

    @Autowired
    private ApplicationContext context;

    @Test
    void readOnlyTransactionRunsOnTheReadOnlyPoolAndTheDefaultResolverServes() throws Exception {
        // The resolved map is keyed by DataSourceType, and each value is cast to TenantDatasource
        // so its cache can be inspected.
        TenantDatasource readOnly = (TenantDatasource) dataSource.getResolvedDataSources().get(DataSourceType.READ_ONLY);
        TenantDatasource readWrite = (TenantDatasource) dataSource.getResolvedDataSources().get(DataSourceType.READ_WRITE);

        mvc.perform(post("/notas").header("Host", "acme.localhost").content("escrita")).andExpect(status().isOk());
        // A fresh Tenant from the client works as the cache key because Tenant's equals and
        // hashCode ignore realmExternal.
        assertThat(readWrite.existsOnCache(tenantClient.getTenant("acme").get())).isTrue();
        // The POST ran in a read-write transaction, so the read-only cache still has no entry for
        // this tenant.
        assertThat(readOnly.existsOnCache(tenantClient.getTenant("acme").get())).isFalse();

        // A different tenant is used so that its read-only pool can only come from this readOnly
        // GET.
        mvc.perform(get("/notas").header("Host", "globex.localhost")).andExpect(status().isOk());
        assertThat(readOnly.existsOnCache(tenantClient.getTenant("globex").get())).isTrue();

        assertThat(context.getBeansOfType(TenantResolverDefaultDatasource.class)).hasSize(1);
    }
}
