/*
 * Shared singleton factory; each createHandle call returns a new Handle object.
 */
package app.factory;

public final class HandleFactory {
    public static final HandleFactory instance = new HandleFactory();

    public final handle.Handle createHandle() {
        return new handle.Handle();
    }
}
