/*
 * Stand-in for an obfuscated library type that no registry serves: a list popup; field c is its
 * drop-down list, null while the popup is not showing.
 */
package k;

public class L0_2 {
    public z0_2 c;
}
