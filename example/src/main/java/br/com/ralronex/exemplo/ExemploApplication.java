package br.com.ralronex.exemplo;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.multitenant.filter.ClaimAuthorizationFilter;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;

/**
 * Exemplo de aplicação que usa o multitenant: cada tenant tem o seu banco de notas.
 */
@SpringBootApplication
public class ExemploApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExemploApplication.class, args);
    }

    /**
     * Tokens com a claim "portal" só acessam o total de notas.
     */
    @Bean
    public FilterRegistrationBean<ClaimAuthorizationFilter> claimAuthorizationFilter(ObjectMapper objectMapper) {
        // Lowest precedence puts this filter after the filters with a smaller order, such as the
        // security chain, so the token is already authenticated when the "portal" claim is
        // checked.
        FilterRegistrationBean<ClaimAuthorizationFilter> registration = new FilterRegistrationBean<>(
                new ClaimAuthorizationFilter("portal", List.of("/notas/total"), objectMapper));
        registration.setOrder(Ordered.LOWEST_PRECEDENCE);
        return registration;
    }

    /**
     * Cliente do console (stand-in de stubs/), com os clientes e usuários de application-console.properties.
     */
    @Bean
    @Profile("console")
    @ConfigurationProperties("console")
    public ConsoleClient consoleClient() {
        // Created only under the "console" profile; its fields are bound from the "console.*"
        // properties.
        return new ConsoleClient();
    }
}
