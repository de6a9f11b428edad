/*
 * Gives Hibernate's multi-tenant connection provider its data sources. Both the any-tenant lookup
 * and the per-tenant lookup return the one routing data source passed to the constructor, so the
 * tenant identifier is ignored here and any per-tenant choice rests with that data source.
 */
package br.com.ralronex.multitenant.hibernate;

import br.com.ralronex.multitenant.datasource.TransactionRoutingDataSource;

import javax.sql.DataSource;

import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;

public class TenantConnectionProvider extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl {

	private final transient TransactionRoutingDataSource datasource;
	
	public TenantConnectionProvider(TransactionRoutingDataSource datasource) {
		this.datasource = datasource;
	}

	@Override
    protected DataSource selectAnyDataSource() {
        return datasource;
    }

    @Override
    protected DataSource selectDataSource(String tenantIdentifier) {
    	// If its required to change connection in runtime then it should be done here.
        return datasource;
    }

}
