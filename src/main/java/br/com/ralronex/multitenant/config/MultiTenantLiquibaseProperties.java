/*
 * Liquibase switches under multitenant.liquibase. Migration and checksum clearing both default to
 * on.
 */
package br.com.ralronex.multitenant.config;

import lombok.Data;

@Data
public class MultiTenantLiquibaseProperties {

    private Boolean migrate = Boolean.TRUE;

    private Boolean clearChecksum = Boolean.TRUE;

}
