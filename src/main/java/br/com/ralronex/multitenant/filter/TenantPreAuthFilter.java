/*
 * Finds the tenant id for each request from the server name and the X-FORWARDED-HOST header, loads
 * the tenant through TenantClient, and places it in TenantContextHolder for the rest of the filter
 * chain. If the tenant is not found or the lookup throws, the request ends with a 403. Requests
 * without an Authorization header whose URI matches a whitelist Ant pattern skip all of this. The
 * stored tenant is flagged as an external realm when the bearer token's issuer ends in -externo,
 * and the holder is reset after the chain returns.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.util.TenantUtils;
import br.com.ralronex.multitenant.utils.ResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.keycloak.TokenVerifier;
import org.keycloak.representations.JsonWebToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class TenantPreAuthFilter extends OncePerRequestFilter {

  static final String FORWARDED_HEADER = "X-FORWARDED-HOST";
  /**
   * Also the name of the request attribute under which the resolved tenant id is exposed to later
   * filters and handlers.
   */
  static final String TENANT_IDENTIFIER = "X-TENANT-ID";
  /**
   * Servlet header lookups ignore case, so this upper-case name matches an ordinary Authorization
   * header.
   */
  static final String AUTHORIZATION = "AUTHORIZATION";

  private final Logger log = LoggerFactory.getLogger(TenantPreAuthFilter.class);

  private final TenantClient tenantClient;
  private final ObjectMapper objectMapper;
  private final List<String> whiteList;
  public static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

  public TenantPreAuthFilter(final TenantClient tenantClient, final ObjectMapper objectMapper, final List<String> whiteList) {
    this.tenantClient = tenantClient;
    this.objectMapper = objectMapper;
    this.whiteList = whiteList;
  }

  @Override
  protected void doFilterInternal(final HttpServletRequest request,
                                  final HttpServletResponse response, final FilterChain filterChain)
          throws ServletException, IOException {

    // Both conditions must hold, so a whitelisted path that carries a token still goes through
    // tenant resolution and realm detection.
    if (Objects.isNull(request.getHeader(AUTHORIZATION)) && isInWhiteList(request)) {
      log.trace("Request está configurada no whitelist");
      filterChain.doFilter(request, response);
      return;
    }

    if (log.isDebugEnabled()) {
      logDebugRequest(request);
    }

    final String tenantId = resolveTenantId(request);
    final Optional<Tenant> tenant;

    try {

      if(log.isTraceEnabled()) {
        log.trace("Tenant \"{}\" detectado", tenantId);
      }
      tenant = tenantClient.getTenant(tenantId);
      // An empty Optional is turned into an exception so that it shares the catch below and yields
      // a 403 with the not-found message.
      tenant.orElseThrow(() -> new IllegalArgumentException(String.format("Tenant \"%s\" não encontrado.", tenantId)));

    } catch (final Exception e) {
      // On this path the chain stops after the 403 is written, and nothing is placed in the
      // holder.
      sendForbiddenError(response, e.getMessage(), e);
      return;
    }

    // Runs outside the try/finally. The holder is set only as its last step, so if token parsing
    // throws, nothing was set and the exception propagates without reaching the chain.
    initTenantContextHolderAndVerifyExternalReaml(tenant.get(), request);
    try {
      request.setAttribute(TENANT_IDENTIFIER, tenantId);
      filterChain.doFilter(request, response);
    } finally {
      TenantContextHolder.resetTenant();
    }
  }

  protected String resolveTenantId(final HttpServletRequest request) {
    return TenantUtils.getTenantId(request.getServerName(), request.getHeader(FORWARDED_HEADER));
  }

  private boolean isInWhiteList(final HttpServletRequest request) {
    for (final String pattern : whiteList) {
      // getRequestURI includes the context path, so whitelist patterns are matched against the
      // full path, context path included.
      if (PATH_MATCHER.match(pattern, request.getRequestURI())) {
        return true;
      }
    }

    return false;
  }

  private void logDebugRequest(final HttpServletRequest request) {


    log.debug("Recebendo requisição. Remote address:[{}] Remote host:[{}]",
            StringUtils.stripToEmpty(request.getRemoteAddr()),
            StringUtils.stripToEmpty(request.getRemoteHost()));

    log.debug("Iniciando tenant filter para a requisição {}: {}",
            StringUtils.stripToEmpty(request.getMethod()),
        StringUtils.stripToEmpty(request.getRequestURL().toString()));
    final Enumeration<String> headerNames = request.getHeaderNames();
    final StringBuilder builder = new StringBuilder();
    while (headerNames.hasMoreElements()) {
      final String headerName = headerNames.nextElement();
      // O token de autorização não é registrado no log.
      final String headerValue = AUTHORIZATION.equalsIgnoreCase(headerName)
          ? "***"
          : request.getHeader(headerName);
      builder.append(headerName).append(':')
          .append(headerValue)
          .append(System.lineSeparator());
    }
    log.debug("Headers => {}", builder);
  }

  private void sendForbiddenError(final HttpServletResponse response, final String message, final Exception exception)
          throws IOException {
    log.error(message, exception);
    ResponseUtils.sendError(response, objectMapper, HttpStatus.FORBIDDEN, message);
  }

  @SneakyThrows
  public void initTenantContextHolderAndVerifyExternalReaml(final Tenant tenant, final HttpServletRequest request) {
    boolean isRealmExternal = false;
    if (StringUtils.isNotBlank(request.getHeader(AUTHORIZATION))) {
      // Removes the Bearer prefix and decodes the token only to read its issuer. A malformed token
      // makes TokenVerifier throw a checked exception, which @SneakyThrows rethrows without
      // wrapping.
      final String token = request.getHeader(AUTHORIZATION).replace("Bearer ", "");
      final JsonWebToken tokenDecoded = TokenVerifier.create(token, JsonWebToken.class)
          .getToken();
      // A token without an issuer leaves the flag false. An issuer ending in acme-externo sets it,
      // while one ending in acme does not.
      isRealmExternal = Objects.nonNull(tokenDecoded.getIssuer()) && tokenDecoded.getIssuer()
          .endsWith("-externo");
    }

    // The realm flag is applied to what clone() returns, rather than to the Tenant instance
    // obtained from the client.
    TenantContextHolder.setTenant(tenant.clone().withRealmExternal(isRealmExternal));
  }

}
