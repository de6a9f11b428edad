/*
 * Limits users whose access token carries a given boolean claim to a set of endpoint prefixes, and
 * answers 403 for anything else. Users without the claim, and requests without a token, pass
 * straight through.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.core.utils.SecurityUtils;
import br.com.ralronex.multitenant.utils.ResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.representations.JsonWebToken;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

@RequiredArgsConstructor
@Slf4j
public class ClaimAuthorizationFilter extends OncePerRequestFilter {

    private final String userClaim;
    private final List<String> allowedEndpointsForClaim;
    private final ObjectMapper objectMapper;

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response,
                                    final FilterChain chain) throws ServletException, IOException {

        if (!isUserWithClaim()) {
            chain.doFilter(request, response);
            return;
        }

        log.debug("Identificado usuário com claim {}", userClaim);
        // Strips the context path so prefixes are matched against application paths. For example,
        // /api/reports/1 under context /api becomes /reports/1, which the allowed prefix /reports
        // accepts.
        String requestEndpoint = request.getRequestURI().replace(request.getContextPath(), "");

        // A plain startsWith test on each prefix. An empty allowed list forbids every endpoint for
        // users with the claim.
        boolean forbidden = allowedEndpointsForClaim.stream().noneMatch(requestEndpoint::startsWith);

        if (forbidden) {
            String messageForInvalidEndpoint = String.format("O token utilizado não tem permissão para acessar o endpoint '%s'.", requestEndpoint);
            log.error(messageForInvalidEndpoint);
            // The error response is written here and the chain is not called, so no later filter
            // or handler sees the request.
            ResponseUtils.sendError(response, objectMapper, HttpStatus.FORBIDDEN, messageForInvalidEndpoint);
            return;
        }

        chain.doFilter(request, response);
    }

    /**
     * A missing token or claim counts as false. The value goes through Boolean.parseBoolean, so
     * true in any letter case enables the restriction, while values such as yes or 1 do not.
     */
    private Boolean isUserWithClaim() {
        return SecurityUtils.getAccessToken()
                .map(JsonWebToken::getOtherClaims)
                .map(claims -> claims.getOrDefault(userClaim, "false"))
                .map(Object::toString)
                .map(Boolean::parseBoolean)
                .orElse(Boolean.FALSE);
    }

}
