/*
 * Carries the request's tenant, logging MDC, headers and authentication from the thread that
 * submits an async task onto the thread that runs it. decorate reads them while still on the
 * submitting thread. The returned wrapper installs them before running the task and wipes all of
 * them afterwards, so a pooled worker thread does not keep one request's context into the next
 * task.
 */
package br.com.ralronex.multitenant.async;

import br.com.ralronex.core.context.HeaderContextHolder;
import br.com.ralronex.core.web.request.ContextHolder;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.core.task.TaskDecorator;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

@Slf4j
public class MultitenantTaskDecorator implements TaskDecorator {

	@Override
	public Runnable decorate(Runnable runnable) {

		Tenant tenant = TenantContextHolder.getTenant();
		Map<String, String> contextMap = MDC.getCopyOfContextMap();
		Map<String, String> headers = HeaderContextHolder.getHeaders();
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		log.debug("Definindo variáveis before async.");
		if (log.isTraceEnabled()) {
			log.trace("Variáveis\n: tenant={}\n headers:{}", tenant, headers);
		}

		return () -> {
			if (Objects.nonNull(headers)) {
				HeaderContextHolder.setHeaders(headers);
				headers.forEach(ContextHolder::setKeyValue);
			}

			TenantContextHolder.setTenant(tenant);
			if (contextMap != null)
				MDC.setContextMap(contextMap);

			// A fresh context holds the captured authentication, so clearing it on the worker
			// thread leaves the submitting thread's own context untouched.
			SecurityContext securityContext = SecurityContextHolder.createEmptyContext();
			securityContext.setAuthentication(authentication);
			SecurityContextHolder.setContext(securityContext);

			try {
				runnable.run();
			} finally {
				ContextHolder.clear();
				TenantContextHolder.resetTenant();
				MDC.clear();
				HeaderContextHolder.resetHeaders();
				SecurityContextHolder.clearContext();
			}
		};
	}
}
