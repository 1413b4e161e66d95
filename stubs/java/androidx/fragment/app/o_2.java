/*
 * Stand-in for an obfuscated library type that no registry serves: the unchecked exception that
 * AppInitializer throws, wrapping its cause.
 */
package androidx.fragment.app;

public final class o_2 extends RuntimeException {
    public o_2(Throwable cause) {
        super(cause);
    }
}
