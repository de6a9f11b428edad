package br.com.ralronex.multitenant.config;

/**
 * Origem dos tenants, escolhida por multitenant.type.
 */
public enum TenantClientType {
    /**
     * Bound from multitenant.type, as in multitenant.type=CONSOLE.
     */
    CONSOLE, PROPERTIES, MINIO
}
