/*
 * Stand-in for an obfuscated library type that no registry serves: a lifecycle owner.
 */
package androidx.lifecycle;

public interface r_2 {
}
