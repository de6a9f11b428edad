/*
 * Binds the multitenant.* settings, with nested console, liquibase and cache groups. After
 * binding, afterPropertiesSet appends the actuator paths to the whitelist. It then fails startup
 * when the console client runs on-premise without a tenant configured.
 */
package br.com.ralronex.multitenant.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "multitenant", ignoreUnknownFields = true)
public class MultiTenantProperties implements InitializingBean {

    /**
     * These patterns cover actuator endpoints at the root and one path segment deep, for example
     * /actuator/health and /app/actuator/health.
     */
    public static final List<String> WHITE_LIST_ACTUATOR = Arrays.asList("/actuator/**", "/*/actuator/**");

    private Boolean enabled = Boolean.FALSE;

    private Boolean enableReadOnly = Boolean.FALSE;

    private TenantClientType type;

    private MultiTenantConsoleProperties console = new MultiTenantConsoleProperties();

    private MultiTenantLiquibaseProperties liquibase = new MultiTenantLiquibaseProperties();

    private MultitenantCacheProperties cache = new MultitenantCacheProperties();

    private List<String> whitelist = new ArrayList<>();

    private List<String> publicClients = new ArrayList<>();

    @Override
    public void afterPropertiesSet() {
        // Appended after binding, so configured entries come first and the actuator paths are
        // always present even when no whitelist is configured.
        whitelist.addAll(WHITE_LIST_ACTUATOR);

        // This check runs after binding, so an on-premise CONSOLE setup with a blank or missing
        // multitenant.console.tenant aborts context startup.
        if (isRunningOnPremise() && StringUtils.isBlank(console.getTenant())) {
            throw new IllegalStateException("Para o modo ON PREMISE é obrigatório informar a propriedade multitenant.console.tenant!");
        }
    }

    public boolean isRunningOnPremise() {
        // True only for type CONSOLE with onpremise exactly true. A null onpremise counts as false
        // through BooleanUtils.isTrue.
        return TenantClientType.CONSOLE.equals(type) && BooleanUtils.isTrue(console.getOnpremise());
    }
}
