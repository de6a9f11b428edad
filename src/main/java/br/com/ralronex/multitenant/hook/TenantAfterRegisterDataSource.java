package br.com.ralronex.multitenant.hook;

import javax.sql.DataSource;

/**
 * Executado depois que o datasource de um tenant é registrado no cache.
 */
public interface TenantAfterRegisterDataSource {

    /**
     * Throw HookException on failure; it carries this hook's class and the cause.
     */
    void process(DataSource dataSource) throws HookException;

}
