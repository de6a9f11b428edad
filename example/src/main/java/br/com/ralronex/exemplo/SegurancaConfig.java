/*
 * Security setup based on the Keycloak adapter: it authenticates requests through Keycloak's
 * provider but lets every URL through.
 */
package br.com.ralronex.exemplo;

import org.keycloak.adapters.springsecurity.KeycloakConfiguration;
import org.keycloak.adapters.springsecurity.config.KeycloakWebSecurityConfigurerAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

/**
 * Tokens bearer do Keycloak, conferidos com a realm-public-key de keycloak.json; requisições
 * anônimas são permitidas.
 */
@KeycloakConfiguration
public class SegurancaConfig extends KeycloakWebSecurityConfigurerAdapter {

    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) {
        // Without this provider, KeycloakAuthenticationToken instances built by the adapter
        // filters would find no provider able to authenticate them.
        auth.authenticationProvider(keycloakAuthenticationProvider());
    }

    @Bean
    @Override
    protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
        // NullAuthenticatedSessionStrategy does nothing to the HTTP session on login, so each
        // bearer request stands alone.
        return new NullAuthenticatedSessionStrategy();
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // super.configure runs first so the Keycloak filters and entry point are in place before
        // the rules below are added.
        super.configure(http);
        // With CSRF on, a POST to /notas without a CSRF token would get 403, and permitAll means
        // an anonymous request is never rejected here.
        http.csrf().disable().authorizeRequests().anyRequest().permitAll();
    }
}
