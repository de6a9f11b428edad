/*
 * End-to-end tests with the default setup, where tenants come from properties. They cover
 * per-tenant databases and host precedence, the actuator whitelist and unknown tenants, and the
 * tenant handed on to executor tasks. They also cover realm-external detection from the bearer
 * issuer and the masking of Authorization in the request log. Log output is read through
 * OutputCaptureExtension.
 */
package br.com.ralronex.multitenant.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.multitenant.async.MultitenantTaskDecorator;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class PropertiesTenantTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TenantClient tenantClient;

    @Autowired
    private MultitenantTaskDecorator taskDecorator;

    @Test
    void eachTenantReadsAndWritesItsOwnDatabase() throws Exception {
        mvc.perform(post("/notas").header("Host", "acme.localhost").content("nota da acme")).andExpect(status().isOk());

        mvc.perform(get("/notas").header("Host", "acme.localhost")).andExpect(jsonPath("$[0]").value("nota da acme"));
        // No note was ever written for this tenant, so its list is empty even though another
        // tenant's list has one.
        mvc.perform(get("/notas").header("Host", "globex.localhost")).andExpect(content().json("[]"));
        // The forwarded host wins over the server name.
        mvc.perform(get("/notas").header("Host", "globex.localhost").header("X-Forwarded-Host", "acme.example.com"))
                .andExpect(jsonPath("$[0]").value("nota da acme"));
        assertThat(tenantClient.getAllTenants()).extracting(Tenant::getId).containsExactlyInAnyOrder("acme", "globex");
    }

    @Test
    void whitelistedActuatorPathPassesWithoutTenantAndAnUnknownTenantIsForbidden() throws Exception {
        // A whitelisted actuator path answers 200 even for a host whose tenant does not exist.
        mvc.perform(get("/actuator/health").header("Host", "nenhum.localhost")).andExpect(status().isOk());
        // Any other path with that host gets 403.
        mvc.perform(get("/notas").header("Host", "nenhum.localhost")).andExpect(status().isForbidden());
    }

    @Test
    void taskOnTheExecutorSeesTheRequestTenantAndTheWorkerIsClearedAfter() throws Exception {
        mvc.perform(post("/notas").header("Host", "globex.localhost").content("nota da globex")).andExpect(status().isOk());
        // Only this test writes under this tenant, so the count of 1 shows that the task on the
        // executor queried this tenant's database.
        mvc.perform(get("/notas/total").header("Host", "globex.localhost")).andExpect(content().string("1"));

        // The tenant is set on the test thread itself, so decorate can pick it up when it wraps
        // the task.
        TenantContextHolder.setTenant(tenantClient.getTenant("acme").get());
        Runnable task = taskDecorator.decorate(() -> assertThat(TenantContextHolder.getTenantId()).contains("acme"));
        task.run();
        // The task ran on this same thread, and afterwards the holder is empty. So the decorated
        // task clears the tenant once it has run, even on the thread that set it.
        assertThat(TenantContextHolder.getTenant()).isNull();
    }

    @Test
    void bearerIssuerEndingInExternoMarksTheTenantRealmExternal() throws Exception {
        // An issuer whose realm ends in "-externo" makes the request's tenant come back with
        // realmExternal true. The plain realm name gives false.
        mvc.perform(get("/tenant").header("Host", "acme.localhost").header("Authorization", TestApplication.bearer("http://sso/realms/acme-externo")))
                .andExpect(jsonPath("$.id").value("acme")).andExpect(jsonPath("$.realmExternal").value(true));
        mvc.perform(get("/tenant").header("Host", "acme.localhost").header("Authorization", TestApplication.bearer("http://sso/realms/acme")))
                .andExpect(jsonPath("$.realmExternal").value(false));
    }

    @Test
    void requestLogHasQueryAndHeadersWithAuthorizationMasked(CapturedOutput output) throws Exception {
        mvc.perform(get("/tenant?pagina=2").header("Host", "acme.localhost").header("Authorization", TestApplication.bearer("segredo")))
                .andExpect(status().isOk());
        // The log line carries the method, the path with its query and the headers, with the
        // Authorization value printed as "masked".
        assertThat(output).contains("GET /tenant?pagina=2, headers=[Host:\"acme.localhost\", Authorization:\"masked\"]");
    }
}
