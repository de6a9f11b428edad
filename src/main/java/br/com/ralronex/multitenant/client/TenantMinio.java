/*
 * Loads one tenant's configuration from an object store through a MinIO client. The bucket is the
 * application name, and the object is a Java properties file named after the tenant. The accessors
 * expose the connection settings given to the constructor.
 */
package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;

import com.google.common.base.Splitter;

import io.minio.MinioClient;
import io.minio.errors.MinioException;

import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class TenantMinio implements TenantClient {

	private final static Logger log = Logger.getLogger(TenantMinio.class.getName());
	
	private final String accessKey;
	private final String secret;
	private final String url;
	private final String applicationName;
	private final MinioClient minioClient;

	public TenantMinio(String accessKey, String secret, String url, String applicationName, MinioClient minioClient) {
		log.info(String.format("Init params %s %s %s", accessKey, url, applicationName));
		this.accessKey = accessKey;
		this.secret = secret;
		this.url = url;
		this.applicationName = applicationName;
		this.minioClient = minioClient;
	}
		
	public TenantMinio(String ACCESS_KEY, String SECRET_KEY, String url, String applicationName) {
		
		this(ACCESS_KEY, SECRET_KEY, url, applicationName, createMinio(ACCESS_KEY, SECRET_KEY, url));

	}
	
	/**
	 * SneakyThrows lets checked exceptions from the client constructor escape undeclared from this
	 * static helper, which the delegating constructor needs before it can call this().
	 */
	@SneakyThrows
	private static MinioClient createMinio(String ACCESS_KEY, String SECRET_KEY, String url) {
		return new MinioClient(url, ACCESS_KEY, SECRET_KEY);
	}

	@Override
	@SneakyThrows
	public Optional<Tenant> getTenant(String tenantId) {

		// For example, tenant "acme" reads object "db-acme.conf" from the bucket named by
		// applicationName.
		String fileConfName = String.format("db-%s.conf", tenantId);

		log.info(String.format("Trying to get conf from %s -> %s", this.applicationName, fileConfName));
		try (InputStream inputStream = minioClient.getObject(this.applicationName, fileConfName)) {

			Properties prop = new Properties();

			prop.load(inputStream);

			Tenant tenant = new Tenant();
			
			tenant.setId(tenantId);
			tenant.setNomeCliente(prop.getProperty("nomeCliente"));
			tenant.setDatabaseUrl(prop.getProperty("databaseUrl"));
			tenant.setDatabaseUser(prop.getProperty("databaseUser"));
			tenant.setDatabasePassword(prop.getProperty("databasePassword"));
			tenant.setUf(prop.getProperty("uf"));
			// Boolean.valueOf is true only for "true" in any case, so a missing or misspelled
			// ativo leaves the tenant inactive.
			tenant.setAtivo(Boolean.valueOf(prop.getProperty("ativo")));
			Optional.ofNullable(prop.getProperty("clienteOnPremise")).ifPresent(onPremise -> tenant.setOnPremise(Boolean.valueOf(onPremise)));
			// Attributes are comma-separated pairs joined by a pipe, e.g. "a|1,b|2" gives {a=1,
			// b=2}; a pair without the pipe makes Guava throw IllegalArgumentException.
			Optional.ofNullable(prop.getProperty("attributes"))
		 			.map(attributes -> Splitter.on(",").withKeyValueSeparator("|").split(attributes))
		 			.ifPresent(tenant::setAttributes);
			// A non-numeric poolSize throws NumberFormatException out of this method.
			Optional.ofNullable(prop.getProperty("poolSize")).ifPresent(poolSize -> tenant.setPoolSize(Integer.valueOf(poolSize)));

			return Optional.of(tenant);

		} catch (MinioException e) {
			log.log(Level.WARNING, String.format("Not found tenant using %s %s", this.applicationName, fileConfName), e);
			return Optional.empty();
		}

	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecret() {
		return secret;
	}

	public String getUrl() {
		return url;
	}

	public String getApplicationName() {
		return applicationName;
	}
}
