package es.zensavia.transport.config;

/**
 * Configuración de la aplicación: las propiedades de sistema de la JVM, dadas al arrancar como
 * {@code -Dclave=valor}.
 */
public final class Configuration {

    /**
     * Created eagerly; the class holds no state of its own.
     */
    private static final Configuration INSTANCE = new Configuration();

    private Configuration() {
    }

    /**
     * @return la única instancia
     */
    public static Configuration getInstance() {
        return INSTANCE;
    }

    /**
     * @return el valor de la clave, o null si no está dada
     */
    public String getString(final String key) {
        // Reads the property live, so values set after startup are seen.
        return System.getProperty(key);
    }

    /**
     * @return el valor booleano de la clave, o el valor por defecto si no está dada
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        final String value = getString(key);
        // Only "true", in any case, gives true. Any other given value, such as "yes", gives false,
        // not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
