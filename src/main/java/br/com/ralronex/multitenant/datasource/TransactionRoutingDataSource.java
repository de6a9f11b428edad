/*
 * Picks the target data source for each connection from the current transaction's read-only flag,
 * using the DataSourceType constants as lookup keys.
 */
package br.com.ralronex.multitenant.datasource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Slf4j
public class TransactionRoutingDataSource extends AbstractRoutingDataSource {

  @Override
  protected Object determineCurrentLookupKey() {
    log.debug(String.format("MULTITENANT isCurrentTransactionReadOnly() ==> [%s]", TransactionSynchronizationManager.isCurrentTransactionReadOnly()));
    // With no transaction, or a read-write one, the key is READ_WRITE.
    return TransactionSynchronizationManager.isCurrentTransactionReadOnly()
        ? DataSourceType.READ_ONLY
        : DataSourceType.READ_WRITE;
  }
}
