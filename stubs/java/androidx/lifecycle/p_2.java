/*
 * Stand-in for an obfuscated library type that no registry serves: a lifecycle observer, told of
 * each event of its owner.
 */
package androidx.lifecycle;

public interface p_2 {
    void b(r_2 owner, l_2 event);
}
