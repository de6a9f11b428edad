/*
 * Resolves the current tenant for Hibernate from TenantContextHolder and always reports that a
 * tenant is present.
 */
package br.com.ralronex.multitenant.hibernate;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import lombok.RequiredArgsConstructor;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

@RequiredArgsConstructor
public class TenantResolverDefaultDatasource extends TenantResolver implements CurrentTenantIdentifierResolver {

    @Override
    public String resolveCurrentTenantIdentifier() {
        // When no tenant id is held, an empty string is returned rather than null.
        return TenantContextHolder.getTenantId().orElse("");
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        // Returning true asks Hibernate to check that an already open current session belongs to
        // the tenant resolved here.
        return true;
    }

    @Override
    public Boolean hasTenant() {
        return Boolean.TRUE;
    }

    @Override
    public Tenant getTenant() {
        return TenantContextHolder.getTenant();
    }
}
