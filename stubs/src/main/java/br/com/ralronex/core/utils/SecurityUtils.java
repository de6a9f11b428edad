package br.com.ralronex.core.utils;

import java.util.Optional;

import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Stand-in for the maker's core library, which no registry serves: the Keycloak access token of
 * the current authentication.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static Optional<AccessToken> getAccessToken() {
        return Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication())
                .filter(KeycloakAuthenticationToken.class::isInstance)
                .map(authentication -> ((KeycloakAuthenticationToken) authentication).getAccount())
                .map(account -> account.getKeycloakSecurityContext().getToken());
    }
}
