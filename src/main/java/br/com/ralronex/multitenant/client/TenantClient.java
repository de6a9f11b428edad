package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.security.core.Authentication;

/**
 * Origem dos dados dos tenants (propriedades, console ou MinIO).
 */
public interface TenantClient {

    /**
     * Empty when the source has no tenant with this id, as with a missing bucket object.
     */
    Optional<Tenant> getTenant(String tenantId);

    /**
     * Origens que não listam os seus tenants devolvem uma lista vazia.
     */
    default List<Tenant> getAllTenants() {
        return Collections.emptyList();
    }

    /**
     * Lança uma exceção quando o usuário autenticado não pode acessar o tenant; origens sem
     * controle de acesso permitem todos.
     */
    default void checkTenantAccess(Tenant tenant, Authentication authentication) {
    }
}
