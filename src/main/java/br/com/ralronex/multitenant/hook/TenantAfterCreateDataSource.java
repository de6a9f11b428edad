/*
 * Hook applied to a data source after it is created; it returns the data source to use next.
 */
package br.com.ralronex.multitenant.hook;

import javax.sql.DataSource;

public interface TenantAfterCreateDataSource {

    default int getOrder() {
        return 99;
    }

    DataSource process(DataSource datasource) throws HookException;

}
