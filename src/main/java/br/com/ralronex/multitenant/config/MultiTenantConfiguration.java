/*
 * Spring configuration, active only when multitenant.enabled is true, that wires tenant-aware
 * infrastructure. It exposes a routing DataSource holding a read-write and a read-only tenant data
 * source, keyed by DataSourceType. It picks one TenantResolver according to
 * multitenant.datasource-default.enabled and one TenantClient according to multitenant.type. The
 * chosen TenantClient feeds two servlet filters ordered around the security filter positions. It
 * also turns off script-based SQL initialization and adds a request-logging filter.
 */
package br.com.ralronex.multitenant.config;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.multitenant.async.MultitenantTaskDecorator;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.client.TenantClientConsole;
import br.com.ralronex.multitenant.client.TenantClientProperties;
import br.com.ralronex.multitenant.client.TenantMinio;
import br.com.ralronex.multitenant.datasource.DataSourceType;
import br.com.ralronex.multitenant.datasource.TenantDatasource;
import br.com.ralronex.multitenant.datasource.TransactionRoutingDataSource;
import br.com.ralronex.multitenant.filter.TenantCheckPermissionFilter;
import br.com.ralronex.multitenant.filter.TenantPreAuthFilter;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hibernate.TenantResolverDefaultDatasource;
import br.com.ralronex.multitenant.hook.DatabaseSchemaInitializer;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;
import br.com.ralronex.multitenant.properties.MultiTenantDatasourceProperties;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.autoconfigure.sql.init.SqlDataSourceScriptDatabaseInitializer;
import org.springframework.boot.autoconfigure.sql.init.SqlInitializationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.sql.init.DatabaseInitializationMode;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.web.filter.CommonsRequestLoggingFilter;

@Configuration
@EnableConfigurationProperties({MultiTenantProperties.class, MultiTenantDatasourceProperties.class})
@ConditionalOnProperty(name = "multitenant.enabled", havingValue = "true")
public class MultiTenantConfiguration {

    private final Logger log = LoggerFactory.getLogger(MultiTenantConfiguration.class);

    @PostConstruct
    public void postConstruct() {
        log.info("Iniciando configuração do multitenant ...");
    }

    // Builds the DataSource bean that Hibernate and the rest of the application see; tenant
    // selection happens inside the TenantDatasource instances, and read/write selection happens in
    // the routing layer above them.
    @Bean
    public DataSource dataSource(
            TenantResolver tenantResolver,
            ObjectProvider<TenantAfterCreateDataSource> listAfterCreateHook,
            Optional<List<TenantAfterRegisterDataSource>> listAfterRegisterHook,
            ObjectProvider<MeterRegistry> registry,
            @Value("${spring.application.name:oxy}") String applicationName,
            MultiTenantProperties multiTenantProperties
    ) {
        log.info("Configurando o tenant datasource ...");

        // The read-write data source is always created and is the only one given the after-create
        // and after-register hooks.
        final TenantDatasource readWriteDataSource = TenantDatasource.createReadWrite(tenantResolver, listAfterCreateHook, listAfterRegisterHook, registry, applicationName);

        // With enableReadOnly off, both routing keys point at this same instance, so a lookup for
        // READ_ONLY still resolves to a working data source instead of a missing key.
        TenantDatasource readOnlyDataSource = readWriteDataSource;
        if (multiTenantProperties.getEnableReadOnly()) {
            // The read-only data source is given the read-write one, and it receives no lifecycle
            // hooks of its own.
            readOnlyDataSource = TenantDatasource.createReadOnly(tenantResolver, registry, applicationName, readWriteDataSource);
        }

        final TransactionRoutingDataSource routingDataSource = new TransactionRoutingDataSource();

        // The keys are DataSourceType constants, so the routing data source's lookup must return
        // those same constants for a target to be found.
        final Map<Object, Object> dataSourceMap = new HashMap<>();
        dataSourceMap.put(DataSourceType.READ_WRITE, readWriteDataSource);
        dataSourceMap.put(DataSourceType.READ_ONLY, readOnlyDataSource);

        routingDataSource.setTargetDataSources(dataSourceMap);

        return routingDataSource;
    }

    // With the property missing or set to false, the plain resolver is used. Only true switches to
    // the variant that supports a default data source.
    @ConditionalOnProperty(name = "multitenant.datasource-default.enabled", havingValue = "false", matchIfMissing = true)
    @Bean
    public TenantResolver tenantResolver() {
        log.info("Configurando o tenantResolver");
        return new TenantResolver();
    }

    // Mutually exclusive with tenantResolver above for the values true and false, so exactly one
    // TenantResolver bean exists in either case.
    @ConditionalOnProperty(name = "multitenant.datasource-default.enabled", havingValue = "true")
    @Bean
    public TenantResolver tenantResolverDefaultDataSource() {
        log.info("Configurando o tenantResolver com suporte a Datasource default");
        return new TenantResolverDefaultDatasource();
    }

    // One TenantClient is created according to multitenant.type: PROPERTIES, CONSOLE or MINIO.
    // Both filter beans below require it.
    @ConditionalOnProperty(name = "multitenant.type", havingValue = "PROPERTIES")
    @Bean
    public TenantClient tenantClientProperties(final MultiTenantDatasourceProperties properties) {
        return new TenantClientProperties(properties);
    }

    @ConditionalOnProperty(name = "multitenant.type", havingValue = "CONSOLE")
    @Bean
    public TenantClient tenantClientConsole(final ConsoleClient consoleClient, final MultiTenantProperties properties) {
        return new TenantClientConsole(consoleClient, properties);
    }

    @ConditionalOnProperty(name = "multitenant.type", havingValue = "MINIO")
    @Bean
    public TenantClient tenantMinio(
            @Value("${multitenant.minio.access-key}") String accessKey,
            @Value("${multitenant.minio.secret-key}") String secretKey,
            @Value("${multitenant.minio.url}") String url,
            @Value("${spring.application.name:oxy}") String applicationName
    ) {
        return new TenantMinio(accessKey, secretKey, url, applicationName);
    }

    @Bean
    public FilterRegistrationBean<TenantPreAuthFilter> tenantPreAuthFilterFilterRegistrationBean(
            final TenantClient tenantClient,
            final MultiTenantProperties multiTenantProperties,
            final ObjectMapper objectMapper
    ) {
        final FilterRegistrationBean<TenantPreAuthFilter> registrationBean = new FilterRegistrationBean<>();
        // The whitelist passed here already contains the actuator paths appended in
        // MultiTenantProperties.afterPropertiesSet.
        registrationBean.setFilter(new TenantPreAuthFilter(tenantClient, objectMapper, multiTenantProperties.getWhitelist()));

        registrationBean.setEnabled(true);
        // Takes the FIRST order value, so this filter sorts ahead of the permission filter
        // registered below.
        registrationBean.setOrder(SecurityWebFiltersOrder.FIRST.getOrder());
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean<TenantCheckPermissionFilter> tenantCheckPermissionFilterFilterRegistrationBean(
            final TenantClient tenantClient,
            final ObjectMapper objectMapper
    ) {
        final FilterRegistrationBean<TenantCheckPermissionFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new TenantCheckPermissionFilter(tenantClient, objectMapper));

        registrationBean.setEnabled(true);
        // Ordered one position after the AUTHORIZATION order value, so it runs after the pre-auth
        // filter and after anything registered at that exact position.
        registrationBean.setOrder(SecurityWebFiltersOrder.AUTHORIZATION.getOrder() + 1);
        return registrationBean;
    }

    @Bean
    public DatabaseSchemaInitializer dataSourceInitializer(final JpaProperties jpaProperties) {
        return new DatabaseSchemaInitializer(jpaProperties);
    }

    // Mode NEVER keeps any schema or data scripts from running against the routing data source at
    // startup.
    @Bean
    public SqlDataSourceScriptDatabaseInitializer dataSourceScriptDatabaseInitializer(final DataSource dataSource) {
        final var settings = new SqlInitializationProperties();
        settings.setMode(DatabaseInitializationMode.NEVER);
        return new SqlDataSourceScriptDatabaseInitializer(dataSource, settings);
    }

    @Bean
    public MultitenantTaskDecorator multitenantTaskDecorator() {
        return new MultitenantTaskDecorator();
    }

    @Bean
    public CommonsRequestLoggingFilter commonsRequestLoggingFilter() {
        CommonsRequestLoggingFilter filter = new CommonsRequestLoggingFilter();
        // Query strings and headers are written to the request log. The header predicate below
        // decides which headers are included.
        filter.setIncludeQueryString(true);
        filter.setIncludeHeaders(true);
        // Credentials in the Authorization header are masked in the log output
        filter.setHeaderPredicate(header -> !"Authorization".equalsIgnoreCase(header));
        return filter;
    }

}
