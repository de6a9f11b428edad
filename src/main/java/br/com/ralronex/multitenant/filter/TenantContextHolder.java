/*
 * Keeps the current Tenant in a per-thread slot. Callers set it, read the tenant or its id, and
 * reset it when the work is done.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.Optional;

/**
 * Tenant da thread atual.
 */
public final class TenantContextHolder {

    /**
     * A value set here is not visible to other threads, so tasks on an executor need the tenant
     * copied over.
     */
    private static final ThreadLocal<Tenant> TENANT = new ThreadLocal<>();

    private TenantContextHolder() {
    }

    public static Tenant getTenant() {
        return TENANT.get();
    }

    public static void setTenant(Tenant tenant) {
        TENANT.set(tenant);
    }

    public static void resetTenant() {
        // remove() drops the entry, so a pooled thread does not carry a tenant into its next
        // request.
        TENANT.remove();
    }

    public static Optional<String> getTenantId() {
        // Empty when no tenant is set.
        return Optional.ofNullable(getTenant()).map(Tenant::getId);
    }
}
