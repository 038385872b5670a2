// Stand-in for the Universal Plugin Manager API (com.atlassian.upm.api.util.Option): an optional value, with the members the plug-in and its host use.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Option<A> {
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    /**
     * This stub has no some(), so every Option is empty, unlike UPM's, which can hold a value.
     */
    public static <A> Option<A> none() {
        return new Option<A>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none().get()");
        }
        return value;
    }
}
