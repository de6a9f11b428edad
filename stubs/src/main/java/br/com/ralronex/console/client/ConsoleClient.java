package br.com.ralronex.console.client;

import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.multitenant.domain.Tenant;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Stand-in for the console service's client, which no registry serves and whose server can't be
 * had here. It answers from the module configurations it is given (bindable from configuration),
 * each with the users allowed to use that client.
 */
@Data
public class ConsoleClient {

    private List<ModuloConfigDTO> configs = new ArrayList<>();

    public List<ModuloConfigDTO> findAllModuloConfigByModuloAndClienteAtivo(Modulo modulo) {
        return configs.stream()
                .filter(config -> config.getModulos().contains(modulo) && Boolean.TRUE.equals(config.getClienteAtivo()))
                .collect(Collectors.toList());
    }

    public Optional<Tenant> getTenantConfig(String tenantId, Modulo modulo) {
        return findConfig(tenantId, modulo).map(ConsoleClient::toTenant);
    }

    public Tenant getTenantConfigByUser(String tenantId, Modulo modulo, String idUsuario) {
        return findConfig(tenantId, modulo)
                .filter(config -> config.getUsuarios().contains(idUsuario))
                .map(ConsoleClient::toTenant)
                .orElseThrow(() -> new IllegalStateException(String.format(
                        "Usuário %s sem acesso ao módulo %s do cliente %s.", idUsuario, modulo, tenantId)));
    }

    private Optional<ModuloConfigDTO> findConfig(String tenantId, Modulo modulo) {
        return findAllModuloConfigByModuloAndClienteAtivo(modulo).stream()
                .filter(config -> config.getClienteTenant().equals(tenantId))
                .findFirst();
    }

    private static Tenant toTenant(ModuloConfigDTO config) {
        Tenant tenant = new Tenant();
        tenant.setId(config.getClienteTenant());
        tenant.setNomeCliente(config.getClienteNome());
        tenant.setDatabaseUrl(config.getJdbcUrl());
        tenant.setDatabaseUser(config.getUsername());
        tenant.setDatabasePassword(config.getPassword());
        tenant.setAtivo(config.getClienteAtivo());
        tenant.setOnPremise(config.getClienteOnPremise());
        tenant.getAttributes().putAll(config.getAttributes());
        if (config.getPoolSize() != null) {
            tenant.setPoolSize(config.getPoolSize());
        }
        return tenant;
    }
}
