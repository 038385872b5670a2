// Stand-in for the Universal Plugin Manager API (com.atlassian.upm.api.util.Option): an optional value, with the members the plug-in and its host use.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Option<A> {
    private static final Option<Object> NONE = new Option<Object>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    /**
     * @throws NullPointerException if value is null
     */
    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<A>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    /**
     * some(value), or none() if value is null.
     */
    public static <A> Option<A> option(A value) {
        return value == null ? Option.<A>none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    /**
     * @throws NoSuchElementException if this is none
     */
    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none().get()");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Option)) {
            return false;
        }
        Object other = ((Option<?>) o).value;
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
