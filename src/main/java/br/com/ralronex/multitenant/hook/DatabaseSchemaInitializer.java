/*
 * Runs SQL schema scripts on a newly created tenant data source, as one hook in the after-create
 * chain. process delegates to runSchemaInitializer. That method builds classpath patterns for a
 * database-specific script and the generic schema.sql, resolves them through doGetResources, and
 * executes them with a Spring populator on one connection. Any failure is logged and rethrown as
 * HookException. On success the same data source is returned unchanged.
 */
package br.com.ralronex.multitenant.hook;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.config.SortedResourcesFactoryBean;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.DatabasePopulator;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.datasource.init.ScriptException;
import org.springframework.jdbc.datasource.init.UncategorizedScriptException;
import org.springframework.util.Assert;

public class DatabaseSchemaInitializer implements TenantAfterCreateDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSchemaInitializer.class);

    private final JpaProperties jpaProperties;

    public DatabaseSchemaInitializer(JpaProperties jpaProperties) {
        this.jpaProperties = jpaProperties;
    }

    @Override
    public int getOrder() {
        // Returns 1, which is below the interface default of 99.
        return 1;
    }

    @Override
    public DataSource process(DataSource dataSource) throws HookException {
        try {

            runSchemaInitializer(dataSource);
            return dataSource;

        } catch (Exception ex) {
            // The message carries only the cause's text, and the full exception is kept both in
            // the log and as the HookException cause.
            String message = String.format("Falha ao executar o 'Database Schema Initializer'. [%s]", ex.getMessage());
            LOGGER.error(message, ex);

            throw new HookException(this.getClass(), message, ex);
        }
    }

    private void runSchemaInitializer(DataSource dataSource) {

        List<String> fallbackResources = new ArrayList<>();
        // When JpaProperties names a database, for example POSTGRESQL, the pattern
        // classpath*:schema-postgresql.sql is added before the generic one. Without a database,
        // only schema.sql is searched.
        if (this.jpaProperties.getDatabase() != null) {
            fallbackResources.add("classpath*:schema-" + this.jpaProperties.getDatabase().name().toLowerCase() + ".sql");
        }
        fallbackResources.add("classpath*:schema.sql");

        // The classpath*: patterns may match several files or none. A pattern with no match adds
        // no script.
        Resource[] scripts = this.doGetResources(fallbackResources);

        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        populator.addScripts(scripts);
        this.execute(populator, dataSource);
    }

    private void execute(DatabasePopulator populator, DataSource dataSource) throws DataAccessException {
        Assert.notNull(dataSource, "DataSource must not be null");
        try {
            // DataSourceUtils returns the connection bound to an ongoing Spring transaction if
            // there is one, and otherwise a new connection.
            Connection connection =	DataSourceUtils.getConnection(dataSource);
            try {
                populator.populate(connection);
            } finally {
                // Commits in the finally block, so statements that ran before a failing script are
                // committed too; an auto-commit connection has committed them already.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                connection.close();
            }
        } catch (ScriptException ex) {
            // Script failures propagate unchanged. Any other throwable, including an SQLException
            // from commit or close, is wrapped in UncategorizedScriptException.
            throw ex;
        } catch (Throwable ex) {
            throw new UncategorizedScriptException("Failed to execute database script", ex);
        }
    }

    protected Resource[] doGetResources(List<String> locations) {
        try {
            SortedResourcesFactoryBean factory = new SortedResourcesFactoryBean(
                    new DefaultResourceLoader(), locations);
            // afterPropertiesSet resolves and sorts the resources, so it must be called before
            // getObject.
            factory.afterPropertiesSet();
            return factory.getObject();
        }
        catch (Exception ex) {
            throw new IllegalStateException(
                    "Unable to load resources from " + locations, ex);
        }
    }

}
