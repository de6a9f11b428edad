/*
 * Builds Tenant objects from the datasource map in the application properties, where each key is a
 * tenant id and each value holds that tenant's connection details and settings.
 */
package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.properties.MultiTenantDatasourceProperties;
import br.com.ralronex.multitenant.properties.MultiTenantDatasourceProperties.TenantProperties;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class TenantClientProperties implements TenantClient {

	private final MultiTenantDatasourceProperties properties;

	public TenantClientProperties(MultiTenantDatasourceProperties properties) {
		this.properties = properties;
	}

	@Override
	public Optional<Tenant> getTenant(String tenantId) {
		// An id with no entry in the map gives an empty Optional, not an error.
		TenantProperties props = properties.getDatasource().get(tenantId);
		if (Objects.isNull(props))
			return Optional.empty();

		return Optional.of(propertiesToTenant(tenantId, props));
	}

	@Override
	public List<Tenant> getAllTenants() {
		return properties.getDatasource().entrySet().stream()
				.map(e -> propertiesToTenant(e.getKey(), e.getValue()))
				.collect(Collectors.toList());
	}

	private Tenant propertiesToTenant(String tenantId, TenantProperties properties) {
		Tenant tenant = new Tenant();
		tenant.setId(tenantId);
		// The properties carry no client name or active flag, so the name is made from the id,
		// e.g. "Cliente tenant => acme", and every tenant is marked active.
		tenant.setNomeCliente("Cliente tenant => " + tenantId);
		tenant.setDatabaseUrl(properties.getUrl());
		tenant.setDatabaseUser(properties.getUsername());
		tenant.setDatabasePassword(properties.getPassword());
		tenant.setAtivo(true);
		tenant.getAttributes().putAll(properties.getAttributes());
		tenant.setMultiRealm(properties.getMultiRealm());
		tenant.setRealmSecret(properties.getRealmSecret());
		tenant.setUf(properties.getUf());
		tenant.setModulos(properties.getModulos());
		tenant.setBucketName(properties.getBucketName());
		// The on-premise flag and pool size are set only when configured; otherwise the Tenant
		// keeps its defaults.
		Optional.ofNullable(properties.getClienteOnPremise()).ifPresent(tenant::setOnPremise);
		Optional.ofNullable(properties.getPoolSize()).ifPresent(tenant::setPoolSize);
		return tenant;
	}

}
