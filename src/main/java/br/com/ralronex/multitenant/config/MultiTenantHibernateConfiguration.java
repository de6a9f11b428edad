/*
 * Hibernate customizer, active only with multitenant.enabled, that switches Hibernate to
 * database-per-tenant multitenancy. It plugs the injected TenantResolver in as the tenant
 * identifier resolver, and a TenantConnectionProvider over the routing data source as the
 * connection provider. It sets an inline bulk-id strategy and defaults
 * provider_disables_autocommit to true. It also builds the JPA vendor adapter from JpaProperties,
 * turning off connection preparation when read-only routing is enabled.
 */
package br.com.ralronex.multitenant.config;

import br.com.ralronex.multitenant.datasource.TransactionRoutingDataSource;
import br.com.ralronex.multitenant.hibernate.TenantConnectionProvider;
import br.com.ralronex.multitenant.hibernate.TenantResolver;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.util.Strings;
import org.hibernate.MultiTenancyStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@ConditionalOnProperty(name = "multitenant.enabled", havingValue = "true")
@EnableTransactionManagement
public class MultiTenantHibernateConfiguration implements HibernatePropertiesCustomizer {

    private final Logger log = LoggerFactory.getLogger(MultiTenantHibernateConfiguration.class);

    private final TenantResolver tenantResolver;

    private final TransactionRoutingDataSource dataSource;

    private final MultiTenantProperties multiTenantProperties;

    private static final String PROVIDER_DISABLES_AUTOCOMMIT = "hibernate.connection.provider_disables_autocommit";

    public MultiTenantHibernateConfiguration(
            TenantResolver tenantResolver,
            TransactionRoutingDataSource dataSource,
            MultiTenantProperties multiTenantProperties
    ) {
        this.tenantResolver = tenantResolver;
        this.dataSource = dataSource;
        this.multiTenantProperties = multiTenantProperties;
    }

    @PostConstruct
    public void postConstruct() {
        log.info("Iniciando configuração do hibernate para o Multitenant");
    }

    @Override
    public void customize(final Map<String, Object> hibernateProperties) {
        // DATABASE strategy means Hibernate obtains each tenant's connections from the
        // multi-tenant connection provider rather than filtering by schema or column.
        hibernateProperties.put("hibernate.multiTenancy", MultiTenancyStrategy.DATABASE.name());
        hibernateProperties.put("hibernate.tenant_identifier_resolver", tenantResolver);
        // A new provider wrapping the shared routing data source is created on each customize
        // call.
        hibernateProperties.put("hibernate.multi_tenant_connection_provider", new TenantConnectionProvider(dataSource));
        hibernateProperties.put("hibernate.hql.bulk_id_strategy", "org.hibernate.hql.spi.id.inline.InlineIdsInClauseBulkIdStrategy");
        // Only fills in a default, so a value already supplied in the Hibernate properties is
        // kept.
        if (!hibernateProperties.containsKey(PROVIDER_DISABLES_AUTOCOMMIT)) {
            hibernateProperties.put(PROVIDER_DISABLES_AUTOCOMMIT, "true");
        }
    }

    @Bean
    public JpaVendorAdapter jpaVendorAdapter(JpaProperties properties) {
        // Only logs a warning. The blank platform is still passed to the adapter below.
        if (Strings.isBlank(properties.getDatabasePlatform())) {
            log.warn("DatabasePlatform null");
        }
        final HibernateJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
        adapter.setShowSql(properties.isShowSql());
        adapter.setDatabasePlatform(properties.getDatabasePlatform());
        adapter.setGenerateDdl(properties.isGenerateDdl());
        adapter.setDatabase(properties.getDatabase());

        if (multiTenantProperties.getEnableReadOnly()) {
            // Setting prepareConnection to false stops the JPA dialect from changing the JDBC
            // connection's read-only flag and isolation level per transaction.
            adapter.setPrepareConnection(Boolean.FALSE);
        }

        return adapter;
    }

}
