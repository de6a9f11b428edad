/*
 * Binds the spring.datasource entries into named tenant settings. Each entry extends Spring Boot's
 * DataSourceProperties with extra per-tenant fields.
 */
package br.com.ralronex.multitenant.properties;

import br.com.ralronex.console.dto.Modulo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Usa o prefixo padrão do Spring, ignorando campos invalidos.
 */
@ConfigurationProperties(prefix = "spring", ignoreInvalidFields = true)
@Data
public class MultiTenantDatasourceProperties {

    /**
     * Keys are the names under spring.datasource, so spring.datasource.tenant1.url sets url for
     * the key tenant1.
     */
    private Map<String, TenantProperties> datasource = new HashMap<>();

    @Getter
    @Setter
    public static class TenantProperties extends DataSourceProperties {
        /**
         * The TreeMap keeps attribute keys in sorted order.
         */
        private Map<String, String> attributes = new TreeMap<>();
        private Boolean clienteOnPremise = Boolean.FALSE;
        /**
         * Stays null unless it is configured, because no default is set here.
         */
        private Integer poolSize;
        private Boolean multiRealm = Boolean.FALSE;
        private String realmSecret;
        private String uf;
        private List<Modulo> modulos = new ArrayList<>();
        private String bucketName;
    }

}
