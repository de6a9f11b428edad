/*
 * Checks, after authentication, that the authenticated principal may use the tenant found in
 * TenantContextHolder, by calling TenantClient.checkTenantAccess. With no tenant, no
 * authentication, or an anonymous authentication, the request continues unchecked. A failed check
 * produces a 403 response and stops the chain. In the checked branch the tenant holder is reset in
 * a finally block, whether the chain ran or the request was refused.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.utils.ResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class TenantCheckPermissionFilter extends OncePerRequestFilter {

  private final Logger log = LoggerFactory.getLogger(TenantCheckPermissionFilter.class);

  private final TenantClient tenantClient;
  private final ObjectMapper objectMapper;

  public TenantCheckPermissionFilter(final TenantClient tenantClient, final ObjectMapper objectMapper) {
    this.tenantClient = tenantClient;
    this.objectMapper = objectMapper;
  }

  @Override
  protected void doFilterInternal(final HttpServletRequest request,
      final HttpServletResponse response, final FilterChain filterChain)
      throws ServletException, IOException {

    if (log.isDebugEnabled()) {
      logDebugRequest(request);
    }

    // Reads whatever tenant was stored in the holder, for example by TenantPreAuthFilter; it is
    // null when none was set.
    final Tenant tenant = TenantContextHolder.getTenant();
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // An AnonymousAuthenticationToken is treated like no authentication, so anonymous requests
    // reach the chain without a tenant access check.
    if ((Objects.nonNull(authentication) && Objects.nonNull(tenant)) && !AnonymousAuthenticationToken.class.isInstance(authentication)) {

        try {

          try {
            // Any exception is turned into a 403 carrying the exception's message, not only an
            // access-denied type.
            tenantClient.checkTenantAccess(tenant, authentication);
          } catch (final Exception e) {
            sendForbiddenError(response, e);
            return;
          }

          // Exceptions from later filters are not caught here; they propagate after the finally
          // block clears the tenant.
          filterChain.doFilter(request, response);
        } finally {
          // Also runs after the early return on a failed check, so the holder is cleared on both
          // paths of this branch.
          TenantContextHolder.resetTenant();
        }
    } else {
      filterChain.doFilter(request, response);
    }
  }

  private void sendForbiddenError(final HttpServletResponse response, final Exception ex, final String... vars)
      throws IOException {
    // With no vars, the stripped message is used as is, and a null message becomes empty.
    // Otherwise the message is a format pattern: Tenant %s with vars t1 gives Tenant t1. This
    // filter only calls it without vars.
    final String interpolatedMessage = vars.length == 0 ? StringUtils.stripToEmpty(ex.getMessage())
        : String.format(StringUtils.stripToEmpty(ex.getMessage()), (Object[]) vars);
    log.error(interpolatedMessage, ex);
    ResponseUtils.sendError(response, objectMapper, HttpStatus.FORBIDDEN, interpolatedMessage);
  }

  private void logDebugRequest(final HttpServletRequest request) {

    log.debug("Recebendo requisição. Remote address:[{}] Remote host:[{}]",
            StringUtils.stripToEmpty(request.getRemoteAddr()),
            StringUtils.stripToEmpty(request.getRemoteHost()));

    log.debug("Iniciando tenant filter para a requisição {}: {}",
            StringUtils.stripToEmpty(request.getMethod()),
        StringUtils.stripToEmpty(request.getRequestURL().toString()));
    // Builds one Name:value line per header. A header with several values contributes only the
    // first, since that is what getHeader returns.
    final Enumeration<String> headerNames = request.getHeaderNames();
    final StringBuilder builder = new StringBuilder();
    while (headerNames.hasMoreElements()) {
      final String headerName = headerNames.nextElement();
      // O token de autorização não é registrado no log.
      final String headerValue = "Authorization".equalsIgnoreCase(headerName)
          ? "***"
          : request.getHeader(headerName);
      builder.append(headerName).append(':')
          .append(headerValue)
          .append(System.lineSeparator());
    }
    log.debug("Headers => {}", builder.toString());
  }
}
