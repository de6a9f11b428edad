package br.com.ralronex.multitenant.hibernate;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

/**
 * Resolve o tenant da thread atual para o Hibernate e para o TenantDatasource.
 */
public class TenantResolver implements CurrentTenantIdentifierResolver {

    @Override
    public String resolveCurrentTenantIdentifier() {
        // O Spring Data abre um EntityManager na inicialização, sem tenant, e o Hibernate recusa um
        // identificador nulo.
        return TenantContextHolder.getTenantId().orElse("");
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        // Hibernate checks that an already open session belongs to the tenant resolved now.
        return true;
    }

    /**
     * Boxed Boolean, but never null.
     */
    public Boolean hasTenant() {
        return TenantContextHolder.getTenant() != null;
    }

    public Tenant getTenant() {
        return TenantContextHolder.getTenant();
    }
}
