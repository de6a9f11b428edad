/*
 * Settings bound under multitenant.console. The onpremise flag defaults to false.
 */
package br.com.ralronex.multitenant.config;

import br.com.ralronex.console.dto.Modulo;

import lombok.Data;

@Data
public class MultiTenantConsoleProperties {
    private Modulo modulo;
    private String tenant;
    private Boolean onpremise = Boolean.FALSE;
}
