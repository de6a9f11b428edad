package br.com.ralronex.multitenant.hook;

/**
 * Falha de um hook de datasource; guarda a classe do hook que falhou.
 */
public class HookException extends Exception {

    /**
     * Lets the caller report which hook failed even after the cause is wrapped.
     */
    private final Class<?> hook;

    public HookException(Class<?> hook, String message, Throwable cause) {
        super(message, cause);
        this.hook = hook;
    }

    public Class<?> getHook() {
        return hook;
    }
}
