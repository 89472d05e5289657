package es.zensavia.transport.g;

/**
 * Lectores de los tipos de documento.
 */
public final class o {

    private o() {
    }

    /**
     * @return el lector de los documentos del tipo
     */
    public static n a(final int type) {
        return new n(l.TYPES.get(type));
    }
}
