/*
 * Routes each JDBC connection request to a Hikari pool built for the tenant that the
 * TenantResolver reports at call time, creating the pool on first use and caching it per tenant. A
 * read-write instance runs the after-create hooks, sorted by order, before caching the pool, and
 * runs the after-register hooks once it is cached. If a hook fails, the pool is removed and closed
 * and the exception is rethrown. A read-only instance has no hooks. Before building its own pool,
 * it asks its paired read-write instance to resolve the same tenant, so the writable pool and its
 * hooks are set up first.
 */
package br.com.ralronex.multitenant.datasource;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hook.HookException;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;
import br.com.ralronex.multitenant.hook.TenantHookException;

import com.google.common.annotations.VisibleForTesting;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.metrics.micrometer.MicrometerMetricsTrackerFactory;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * Datasource para utilização em aplicações multi-tenancy. Essa classe irá construir as
 * conexões com o banco baseando-se nos dados do objeto {@link Tenant} resolvido pelo
 * {@link TenantResolver} no momento da conexão.
 *
 */
public class TenantDatasource extends AbstractDataSource {

  /**
   * Static, so pool creation is serialized across every TenantDatasource instance, whichever
   * tenant it serves. Java monitors are reentrant, which lets a read-only instance call its
   * read-write partner's resolveFromTenant while already holding this lock.
   */
  private static final Object LOCK_TENANT = new Object();
  /**
   * One pool per tenant, found through Tenant equals/hashCode. Entries are added only after a pool
   * is built, and they are removed only in the failure path of resolveFromTenant.
   */
  private final Map<Tenant, HikariDataSource> cache = new ConcurrentHashMap<>();
  private final Logger log = LoggerFactory.getLogger(TenantDatasource.class);
  private final TenantResolver tenantResolver;
  private final ObjectProvider<TenantAfterCreateDataSource> hooks;
  private final Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister;
  private final ObjectProvider<MeterRegistry> registry;
  private final String applicationName;
  private final Boolean isReadOnlyDataSource;
  private final DataSourceType dataSourceType;
  /**
   * Null for a read-write instance. A read-only instance requires it, so that its pool creation
   * can first trigger the writable pool for the same tenant.
   */
  private final TenantDatasource readWriteDataSource;

  /**
   * Constroi uma instancia do Tenant DataSource com tipo definido para Suporte à
   * Leitura e Escrita.
   */
  public static TenantDatasource createReadWrite(final TenantResolver tenantResolver,
      final ObjectProvider<TenantAfterCreateDataSource> hooks,
      final Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister,
      final ObjectProvider<MeterRegistry> registry, final String applicationName) {
    return new TenantDatasource(tenantResolver, hooks, hooksAfterRegister, registry,
        applicationName, DataSourceType.READ_WRITE, null);
  }

  /**
   * Constroi uma instancia do Tenant DataSource com tipo somente leitura, associada ao
   * datasource de leitura e escrita informado.
   */
  public static TenantDatasource createReadOnly(final TenantResolver tenantResolver,
      final ObjectProvider<MeterRegistry> registry, final String applicationName,
      final TenantDatasource readWriteDataSource) {
    // Passes null hooks and an empty after-register list, which is what the constructor requires
    // for READ_ONLY.
    return new TenantDatasource(tenantResolver, null, Optional.empty(), registry,
        applicationName, DataSourceType.READ_ONLY, readWriteDataSource);
  }

  private TenantDatasource(final TenantResolver tenantResolver,
      final ObjectProvider<TenantAfterCreateDataSource> hooks,
      final Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister,
      final ObjectProvider<MeterRegistry> registry, final String applicationName,
      final DataSourceType dataSourceType,
      final TenantDatasource readWriteDataSource) {
    this.tenantResolver = tenantResolver;
    this.hooks = hooks;
    this.hooksAfterRegister = hooksAfterRegister;
    this.registry = registry;
    this.applicationName = applicationName;
    this.isReadOnlyDataSource = DataSourceType.READ_ONLY.equals(dataSourceType);
    this.dataSourceType = dataSourceType;
    this.readWriteDataSource = readWriteDataSource;

    // Only read-only instances are validated: they must have a writable partner and neither kind
    // of hook.
    if (isReadOnlyDataSource) {
      if (readWriteDataSource==null) {
        throw new IllegalArgumentException("O datasource atual está configurado para o modo somente leitura e não foi informado um datasource de escrita.");
      }

      if (Objects.nonNull(hooks) || hooksAfterRegister.isPresent()) {
        throw new IllegalArgumentException("O datasource atual está configurado para o modo somente leitura e não pode conter hooks.");
      }
    }
  }

  @Override
  public Connection getConnection() throws SQLException {
    final DataSource dataSource = resolveFromTenant();
    // With no tenant defined, resolveFromTenant logs a warning and yields null, so callers get a
    // null Connection rather than an exception.
    if (dataSource == null) return null;
    return dataSource.getConnection();
  }

  @Override
  public Connection getConnection(final String username, final String password)
      throws SQLException {
    // Credentials always come from the Tenant, so per-call username and password are rejected.
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Resolve o DataSource através das informações do tenant obtido pelo
   * {@link TenantResolver}.
   *
   */
  protected DataSource resolveFromTenant() {
    if (!tenantResolver.hasTenant()) {
      log.warn("Ignorando criação do DataSource pois nenhum Tenant está definido.");
      return null;
    }

    final Tenant tenant = tenantResolver.getTenant();
    // Lock-free fast path: once a tenant's pool is cached, callers never take the lock.
    HikariDataSource value = cache.get(tenant);
    if (value == null) {
      synchronized (LOCK_TENANT) {
        // Checked again under the lock, because another thread may have built and cached the pool
        // between the first lookup and acquiring the lock.
        value = cache.get(tenant);
        if (value == null) {
          try {
            log.info("Registrando novo datasource [{}] para o tenant [{}] ", dataSourceType, tenant);
              // Because the writable pool is built first, the read-write hooks for this tenant
              // have run before any read-only pool exists. If that step throws, value is still
              // null, so nothing is closed and no read-only pool is created.
              if (isReadOnlyDataSource) {
                //force read/write creation.
                readWriteDataSource.resolveFromTenant();
              }
            value = createDataSource(tenant);
              // Read-only pools skip all hooks and are cached immediately.
              if (isReadOnlyDataSource) {
                cache.put(tenant, value);
              } else {
                // Processa os hooks de criação do datasource
                fireHooks(tenant, value);

                // Cached only after the after-create hooks succeed, so a failing after-create hook
                // leaves the cache untouched. The after-register hooks then run with the pool
                // already in the cache.
                cache.put(tenant, value);
                // Processa os hooks após o datasource ser registrado.
                fireHooksAfterRegister(tenant, value);
              }

          } catch (final Exception ex) {
            // value is null when the partner or createDataSource failed, so there is nothing to
            // undo. Otherwise removing the entry is a no-op if it was never put, and the pool is
            // shut down before the original exception is rethrown.
            if (value != null) {
              // Se for adicionado no cache e houver problema ao inicializar em outro ponto (hooks), remove do cache e finaliza o pool
              cache.remove(tenant);
              value.close();
            }

            throw ex;
          }
        }
      }
    }
    return value;
  }

  private void fireHooksAfterRegister(final Tenant tenant, final HikariDataSource value) {
    try {
      // Hooks run in list order, with no sorting. An empty Optional means no after-register hooks.
      if (hooksAfterRegister.isPresent()) {
        for (final TenantAfterRegisterDataSource hook : hooksAfterRegister.get()) {
          log.debug("Processando hook after register {} ", hook.getClass().getSimpleName());
          hook.process(value);
        }
      }

    } catch (final HookException ex) {
      // Only HookException is translated into TenantHookException, carrying the hook class, tenant
      // id and cause message. Any other exception from a hook propagates unchanged, and
      // resolveFromTenant still closes the pool.
      final String mensagem = String.format("Falha ao processar hook [%s] do tenant [%s]. => %s",
          ex.getHook().getSimpleName(),
          tenant.getId(), ex.getMessage());

      log.error(mensagem, ex);
      throw new TenantHookException(mensagem, ex);
    }
  }

  private void fireHooks(final Tenant tenant, final HikariDataSource value) {
    try {
      // hooks is null for read-only instances. For a read-write instance the provider's stream
      // yields whatever beans are available, possibly none.
      if (Objects.nonNull(hooks)) {

        final List<TenantAfterCreateDataSource> hooksPresent = hooks.stream()
            .collect(Collectors.toList());

        // Sorted ascending by getOrder, so a hook with order 1 runs before one with order 10.
        hooksPresent.sort(Comparator.comparing(TenantAfterCreateDataSource::getOrder));

        for (final TenantAfterCreateDataSource hook : hooksPresent) {
          hook.process(value);
        }
      }

    } catch (final HookException ex) {
      final String mensagem = String.format("Falha ao processar hook [%s] do tenant [%s]. => %s",
          ex.getHook().getSimpleName(),
          tenant.getId(), ex.getMessage());

      log.error(mensagem, ex);
      throw new TenantHookException(mensagem, ex);
    }
  }

  public HikariDataSource createDataSource(final Tenant tenant) {

    String jdbcUrl = tenant.getDatabaseUrl();
    if (StringUtils.containsIgnoreCase(jdbcUrl, ":postgresql:")) {
      jdbcUrl += (jdbcUrl.contains("?") ? "&" : "?") + "ApplicationName=" + applicationName;
    }

    final HikariDataSource hikariDatasource = DataSourceBuilder.create()
        .type(HikariDataSource.class).url(jdbcUrl)
        .username(tenant.getDatabaseUser()).password(tenant.getDatabasePassword()).build();

    hikariDatasource.setRegisterMbeans(Boolean.TRUE);
    // The pool name embeds the tenant id, for example ConnectionPool[ 42 ] for tenant 42, which
    // tells pools apart in JMX and metrics.
    hikariDatasource.setPoolName(String.format("ConnectionPool[ %s ]", tenant.getId()));
    hikariDatasource.setMinimumIdle(1);
    // Keeps at least one idle connection and caps the pool at the tenant's own poolSize.
    hikariDatasource.setMaximumPoolSize(tenant.getPoolSize());

    // Conexões somente leitura quando o datasource é do tipo READ_ONLY.
    hikariDatasource.setReadOnly(this.isReadOnlyDataSource);
    // Auto-commit is off, so connections from this pool need an explicit commit or rollback.
    hikariDatasource.setAutoCommit(Boolean.FALSE);
    // Micrometer tracking is attached only when a MeterRegistry bean is available.
    registry.ifAvailable(value -> hikariDatasource.setMetricsTrackerFactory(new MicrometerMetricsTrackerFactory(value)));
    return hikariDatasource;
  }

  /**
   * Test helpers that report the cache's state without exposing the map.
   */
  @VisibleForTesting
  protected Boolean existsOnCache(Tenant tenant) {
    return cache.containsKey(tenant);
  }

  @VisibleForTesting
  protected Integer countCacheItems() {
    return cache.size();
  }
}
