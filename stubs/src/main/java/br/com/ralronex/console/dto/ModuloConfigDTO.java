package br.com.ralronex.console.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Stand-in for the console service's DTO library, which no registry serves: a client's
 * configuration of one module.
 */
@Data
public class ModuloConfigDTO {
    private String clienteTenant;
    private String clienteNome;
    private String jdbcUrl;
    private String username;
    private String password;
    private Boolean clienteAtivo = Boolean.TRUE;
    private Boolean clienteOnPremise = Boolean.FALSE;
    private Map<String, String> attributes = new HashMap<>();
    private Integer poolSize;
    private List<Modulo> modulos = new ArrayList<>();
    private Boolean clienteMultiRealm = Boolean.FALSE;
    private String clienteRealmSecret;
    private String clienteUF;
    /**
     * Users (token subjects) that may use this client; kept by the stand-in only.
     */
    private List<String> usuarios = new ArrayList<>();
}
