/*
 * End-to-end tests with the console profile. The test configuration adds the console client, bound
 * from the console properties, and a claim filter that limits "portal" tokens to /notas/total. The
 * tests check per-tenant data, the console's listing of tenants, user access to the tenant's
 * module, on-premise mode, and the claim filter. MockMvc drives every request, and the Host header
 * selects the tenant. Some tests change the shared MultiTenantProperties bean, so they restore it
 * afterwards.
 */
package br.com.ralronex.multitenant.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.config.MultiTenantConfiguration;
import br.com.ralronex.multitenant.config.MultiTenantProperties;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.ClaimAuthorizationFilter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.account.SimpleKeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("console")
class ConsoleTenantTest {

    /**
     * These beans match the ones the example application declares, so the test context carries the
     * same console client and claim filter.
     */
    @TestConfiguration
    static class Console {
        @Bean
        @ConfigurationProperties("console")
        ConsoleClient consoleClient() {
            return new ConsoleClient();
        }

        @Bean
        FilterRegistrationBean<ClaimAuthorizationFilter> claimAuthorizationFilter(ObjectMapper objectMapper) {
            FilterRegistrationBean<ClaimAuthorizationFilter> registration = new FilterRegistrationBean<>(
                    new ClaimAuthorizationFilter("portal", List.of("/notas/total"), objectMapper));
            // LOWEST_PRECEDENCE is the largest order value, so this filter runs after the other
            // registered filters.
            registration.setOrder(Ordered.LOWEST_PRECEDENCE);
            return registration;
        }
    }

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TenantClient tenantClient;

    @Autowired
    private MultiTenantProperties properties;

    /**
     * Builds a Keycloak authentication with the given subject, issuedFor client, a single realm
     * role and the "portal" claim. The security context gets null for its other collaborators and
     * holds only the access token.
     */
    private static KeycloakAuthenticationToken keycloak(String subject, String issuedFor, String realmRole, boolean portal) {
        AccessToken token = new AccessToken();
        token.subject(subject).issuedFor(issuedFor);
        token.setRealmAccess(new AccessToken.Access().addRole(realmRole));
        token.setOtherClaims("portal", portal);
        RefreshableKeycloakSecurityContext context = new RefreshableKeycloakSecurityContext(null, null, "token", token, null, null, null);
        return new KeycloakAuthenticationToken(new SimpleKeycloakAccount(new KeycloakPrincipal<>(subject, context), Set.of(), context), false, List.of());
    }

    /**
     * The Host header sets the tenant by its first label: "acme.localhost" gives "acme".
     */
    private ResultActions getAs(String url, String host, KeycloakAuthenticationToken token) throws Exception {
        return mvc.perform(get(url).header("Host", host).with(authentication(token)));
    }

    @Test
    void tenantOfTheModuleIsServedFromItsDatabaseAndOnPremiseClientsAreNotListed() throws Exception {
        // The body is a raw string, because the /notas endpoint of TestApplication takes the text
        // itself.
        mvc.perform(post("/notas").header("Host", "acme.localhost").content("nota do console")).andExpect(status().isOk());
        mvc.perform(get("/notas").header("Host", "acme.localhost")).andExpect(jsonPath("$[0]").value("nota do console"));

        // Exactly the two ids are expected. Any other client the console knows must be left out of
        // the listing.
        assertThat(tenantClient.getAllTenants()).extracting(Tenant::getId).containsExactlyInAnyOrder("acme", "globex");
    }

    @Test
    void userAccessIsCheckedWithTheConsoleUnlessPublicClientOrServiceAccount() throws Exception {
        // Expected to pass because the console gives this user access to the tenant's module.
        getAs("/notas", "acme.localhost", keycloak("maria", "app", "user", false)).andExpect(status().isOk());
        // A user without access to the module gets 403 and a JSON body built like
        // ResponseUtils.sendError, whose message names the user, the module and the tenant.
        getAs("/notas", "acme.localhost", keycloak("joao", "app", "user", false))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.status").value(403))
                .andExpect(jsonPath("$.message").value("Usuário joao sem acesso ao módulo FISCAL do cliente acme."));
        // The same user passes when the token was issued for the "portal-publico" client, so the
        // console check is skipped.
        getAs("/notas", "acme.localhost", keycloak("joao", "portal-publico", "user", false)).andExpect(status().isOk());
        // A token carrying the service_account realm role also skips the check.
        getAs("/notas", "acme.localhost", keycloak("joao", "app", "service_account", false)).andExpect(status().isOk());
    }

    @Test
    void onPremiseServesOnlyItsTenantAndRefusesToStartWithoutIt() throws Exception {
        // These setters change the properties bean shared by the whole test context, which is why
        // the finally block turns on-premise off again.
        properties.getConsole().setOnpremise(true);
        properties.getConsole().setTenant("globex");
        try {
            mvc.perform(get("/notas").header("Host", "globex.localhost")).andExpect(status().isOk());
            // In on-premise mode, a host whose tenant is not the configured one gets 403 with a
            // message that names that tenant.
            mvc.perform(get("/notas").header("Host", "acme.localhost"))
                    .andExpect(status().isForbidden())
                    .andExpect(jsonPath("$.message").value("Você não tem permissão para acessar os dados do cliente \"acme\"."));
        } finally {
            properties.getConsole().setOnpremise(false);
        }

        // A separate context with only the auto-configuration must fail at startup when on-premise
        // is on and no tenant is set. The root cause has to mention the missing property.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(MultiTenantConfiguration.class))
                .withPropertyValues("multitenant.enabled=true", "multitenant.type=CONSOLE", "multitenant.console.onpremise=true")
                .run(context -> assertThat(context).getFailure().getRootCause()
                        .hasMessageContaining("multitenant.console.tenant"));
    }

    @Test
    void tokenWithTheClaimIsKeptToTheAllowedEndpoints() throws Exception {
        // A token with portal=true may reach /notas/total only. The same user with portal=false
        // reaches /notas again, which shows the claim alone causes the 403.
        KeycloakAuthenticationToken portal = keycloak("maria", "app", "user", true);
        getAs("/notas", "acme.localhost", portal).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("O token utilizado não tem permissão para acessar o endpoint '/notas'."));
        getAs("/notas/total", "acme.localhost", portal).andExpect(status().isOk());
        getAs("/notas", "acme.localhost", keycloak("maria", "app", "user", false)).andExpect(status().isOk());
    }
}
