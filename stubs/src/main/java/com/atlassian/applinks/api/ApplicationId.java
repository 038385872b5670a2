// Stand-in for the application links API (com.atlassian.applinks.api.ApplicationId): the id of an application link.
package com.atlassian.applinks.api;

/**
 * The id of a linked application; toString() returns the id.
 */
public final class ApplicationId {
    private final String id;

    public ApplicationId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        this.id = id;
    }

    public String get() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationId && ((ApplicationId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
