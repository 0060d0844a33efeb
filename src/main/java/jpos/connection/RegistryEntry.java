package jpos.connection;

/**
 * <p/>
 * Registered connection and the name it was opened under
 */

public final class RegistryEntry {

    // Fields
    public String name = null;
    /**
     * Null until open fills it in right after creating the entry.
     */
    public BaseTransport connection = null;

}
