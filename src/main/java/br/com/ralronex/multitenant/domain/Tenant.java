package br.com.ralronex.multitenant.domain;

import br.com.ralronex.console.dto.Modulo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

/**
 * Dados de um cliente (tenant) e do seu banco. É a chave do cache de pools do TenantDatasource, por
 * isso realmExternal, que depende do token da requisição, fica fora do equals/hashCode.
 */
@Data
public class Tenant implements Cloneable {

    private String id;
    private String nomeCliente;
    private String databaseUrl;
    private String databaseUser;
    @ToString.Exclude
    private String databasePassword;
    private Boolean ativo;
    private Map<String, String> attributes = new HashMap<>();
    private Boolean onPremise = Boolean.FALSE;
    /**
     * Defaults to 10 when the source gives no pool size.
     */
    private Integer poolSize = 10;
    private List<Modulo> modulos = new ArrayList<>();
    private Boolean multiRealm = Boolean.FALSE;
    @ToString.Exclude
    private String realmSecret;
    private String uf;
    private String bucketName;
    @EqualsAndHashCode.Exclude
    private boolean realmExternal;

    @Override
    @SneakyThrows
    public Tenant clone() {
        // Shallow copy: the attributes map and the modulos list are shared with the original.
        return (Tenant) super.clone();
    }

    /**
     * Changes this object itself, not a copy; since the field is outside equals/hashCode, the
     * cache key does not change.
     */
    public Tenant withRealmExternal(boolean realmExternal) {
        this.realmExternal = realmExternal;
        return this;
    }
}
