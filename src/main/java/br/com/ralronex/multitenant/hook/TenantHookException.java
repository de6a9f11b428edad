package br.com.ralronex.multitenant.hook;

/**
 * Falha de um hook ao registrar o datasource de um tenant.
 */
public class TenantHookException extends RuntimeException {

    /**
     * Unchecked, so it can cross methods that declare no checked exceptions.
     */
    public TenantHookException(String message, Throwable cause) {
        super(message, cause);
    }
}
