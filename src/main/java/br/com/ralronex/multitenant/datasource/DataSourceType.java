package br.com.ralronex.multitenant.datasource;

/**
 * Tipos de datasources utilizados pela aplicação.
 * 
 */
public enum DataSourceType {
    /**
     * Lookup keys that TransactionRoutingDataSource returns to choose which pool serves a
     * transaction.
     */
    READ_WRITE, READ_ONLY 
}
