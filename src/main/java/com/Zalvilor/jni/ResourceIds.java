/*
 * Declares an empty class that cannot be instantiated, since its only constructor is private.
 */
package com.Zalvilor.jni;

public final class ResourceIds {
    private ResourceIds() {}
}
