/*
 * Test application that serves notes through a raw EntityManager. It runs the count on the
 * application executor, returns the current tenant and opens all endpoints. The bearer helper
 * builds unsigned tokens whose only claim is the issuer.
 */
package br.com.ralronex.multitenant.app;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PersistenceContext;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Test-only application that joins the library as any application does: by depending on it.
 */
@SpringBootApplication
@RestController
public class TestApplication {

    @PersistenceContext
    private EntityManager entityManager;

    private final AsyncTaskExecutor applicationTaskExecutor;

    public TestApplication(AsyncTaskExecutor applicationTaskExecutor) {
        this.applicationTaskExecutor = applicationTaskExecutor;
    }

    @PostMapping("/notas")
    @Transactional
    public void adiciona(@RequestBody String texto) {
        Nota nota = new Nota();
        nota.texto = texto;
        entityManager.persist(nota);
    }

    @GetMapping("/notas")
    @Transactional(readOnly = true)
    public List<String> lista() {
        return entityManager.createQuery("select n.texto from Nota n", String.class).getResultList();
    }

    @GetMapping("/notas/total")
    public Long total() throws InterruptedException, ExecutionException {
        // The shared EntityManager is used from a worker thread, and no transaction is open there.
        // The query runs with whatever tenant the executor hands to that thread.
        return applicationTaskExecutor.submit(() -> entityManager
                .createQuery("select count(n) from Nota n", Long.class).getSingleResult()).get();
    }

    @GetMapping("/tenant")
    public Tenant tenant() {
        // Returns null when no tenant is set for the request.
        return TenantContextHolder.getTenant();
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // CSRF is off so the tests can POST raw bodies without a token, and permitAll leaves no
        // path behind authentication.
        return http.csrf().disable().authorizeRequests().anyRequest().permitAll().and().build();
    }

    /**
     * An unsigned bearer token with the given issuer; TenantPreAuthFilter only decodes it.
     */
    public static String bearer(String issuer) {
        // JWT segments are base64url without padding.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The issuer goes into the JSON verbatim, so it must not hold quotes. The third segment is
        // fixed, since nothing checks a signature.
        return "Bearer " + encoder.encodeToString("{\"alg\":\"none\"}".getBytes()) + "."
                + encoder.encodeToString(("{\"iss\":\"" + issuer + "\"}").getBytes()) + ".e30";
    }

    /**
     * The entity name "Nota" is the name the JPQL queries above use. The fields are
     * package-private and are set directly.
     */
    @Entity(name = "Nota")
    public static class Nota {
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        Long id;
        String texto;
    }
}
