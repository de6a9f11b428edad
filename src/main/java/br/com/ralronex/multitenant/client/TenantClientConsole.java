/*
 * Looks up tenants and checks user access through the console service, for the module set in the
 * properties. In on-premise mode only the single configured tenant may be read: getTenant rejects
 * any other id, and getAllTenants returns just that tenant or nothing. Otherwise getAllTenants
 * fetches the module configs of active clients, drops on-premise clients and converts the rest to
 * Tenant objects. checkTenantAccess lets public clients and service accounts through and sends any
 * other user's id to the console.
 */
package br.com.ralronex.multitenant.client;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.multitenant.config.MultiTenantProperties;
import br.com.ralronex.multitenant.domain.Tenant;

import com.google.common.base.Predicates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.OidcKeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.JsonWebToken;
import org.springframework.security.core.Authentication;

@Slf4j
@AllArgsConstructor
public class TenantClientConsole implements TenantClient {

	private final ConsoleClient consoleClient;
	private final MultiTenantProperties properties;

	private static final String SERVICE_ACCOUNT_IDENTIFIER = "service_account";

	@Override
	public Optional<Tenant> getTenant(String tenantId) {
		log.debug("Buscando informacoes do modulo {} para o tenant {}", getModulo(), tenantId);
		
		// Rejects with IllegalArgumentException rather than returning empty; for example, with
		// configured tenant "a", a request for "b" throws.
		if (properties.isRunningOnPremise() && !properties.getConsole().getTenant().equals(tenantId)) {
			throw new IllegalArgumentException(String.format("Você não tem permissão para acessar os dados do cliente \"%s\".", tenantId));				
		}
		
		return consoleClient.getTenantConfig(tenantId, getModulo());
	}

	private Modulo getModulo() {
		return properties.getConsole().getModulo();
	}

	@Override
	public List<Tenant> getAllTenants() {
		log.debug("Buscando tenants ativos com o modulo {} associado", getModulo());

		if (properties.isRunningOnPremise())
			return getTenant(properties.getConsole().getTenant())
					.map(Collections::singletonList)
					.orElseGet(Collections::emptyList);
		
		// Any failure here, remote or in conversion, is logged and turned into an empty list, so
		// callers cannot tell an error from having no tenants.
		try {
			return consoleClient.findAllModuloConfigByModuloAndClienteAtivo(getModulo()).stream()
							.filter(Predicates.not(ModuloConfigDTO::getClienteOnPremise))
							.map(this::moduloConfigToTenant)
							.collect(Collectors.toList());

		} catch (Exception e) {
			log.error("Erro ao buscar os tenants ativos do modulo {}", getModulo(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public void checkTenantAccess(Tenant tenant, Authentication authentication) {
		log.debug("Buscando informacoes do modulo {} para o tenant {}", getModulo(), tenant.getId());

		try {
			String idUsuario = null;
			if (authentication instanceof KeycloakAuthenticationToken) {
				KeycloakAuthenticationToken token = (KeycloakAuthenticationToken) authentication;
				if (isPublicClient(token)) {
					return;
				} else if (isServiceAccount(token)) {
					return;
				} else {
					// For other Keycloak tokens the user id is the token subject; a non-Keycloak
					// authentication falls back to its principal's toString.
					idUsuario = token.getAccount().getKeycloakSecurityContext().getToken().getSubject();
				}
			} else {
				idUsuario = authentication.getPrincipal().toString();
			}

			// The returned value is discarded: access is refused only by this call throwing, which
			// is logged and rethrown to the caller.
			consoleClient.getTenantConfigByUser(tenant.getId(), getModulo(), idUsuario);

		} catch (Exception e) {
			log.error("Erro ao buscar as permissões do usuario para o módulo {} e tenant {} : {}",
					getModulo(), tenant.getId(), e.getMessage(), e);
			throw e;
		}
	}

	private boolean isPublicClient(KeycloakAuthenticationToken token) {
		// Any null step in the chain, such as an account without a token, yields false; the result
		// is true only when the token's issuedFor value appears in the configured public clients.
		return Optional.ofNullable(token)
				.map(KeycloakAuthenticationToken::getAccount)
				.map(OidcKeycloakAccount::getKeycloakSecurityContext)
				.map(KeycloakSecurityContext::getToken)
				.map(JsonWebToken::getIssuedFor)
				.map(issuedFor -> properties.getPublicClients().contains(issuedFor))
				.orElse(false);
	}

	/**
	 * True when the token's realm roles include service_account; a missing token or missing realm
	 * access yields false.
	 */
	private Boolean isServiceAccount(KeycloakAuthenticationToken token) {
		return Optional.ofNullable(token)
                .map(KeycloakAuthenticationToken::getAccount)
                .map(OidcKeycloakAccount::getKeycloakSecurityContext)
                .map(KeycloakSecurityContext::getToken)
                .map(AccessToken::getRealmAccess).map(access -> access.isUserInRole(SERVICE_ACCOUNT_IDENTIFIER))
                .orElse(false);
	}

	private Tenant moduloConfigToTenant(ModuloConfigDTO moduloConfig) {
		Tenant tenant = new Tenant();
		tenant.setId(moduloConfig.getClienteTenant());
		tenant.setNomeCliente(moduloConfig.getClienteNome());
		tenant.setDatabaseUrl(moduloConfig.getJdbcUrl());
		tenant.setDatabaseUser(moduloConfig.getUsername());
		tenant.setDatabasePassword(moduloConfig.getPassword());
		tenant.setAtivo(moduloConfig.getClienteAtivo());
		tenant.setAttributes(moduloConfig.getAttributes());
		tenant.setOnPremise(moduloConfig.getClienteOnPremise());
		// Pool size is copied only when present, so a null leaves the Tenant's own default;
		// modules are appended to the Tenant's existing list.
		Optional.ofNullable(moduloConfig.getPoolSize()).ifPresent(tenant::setPoolSize);
		tenant.getModulos().addAll(moduloConfig.getModulos());
		tenant.setMultiRealm(moduloConfig.getClienteMultiRealm());
		tenant.setRealmSecret(moduloConfig.getClienteRealmSecret());
		tenant.setUf(moduloConfig.getClienteUF());
		
		return tenant;
	}
}
