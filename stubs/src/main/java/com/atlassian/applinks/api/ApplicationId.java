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

    @Override
    public String toString() {
        return id;
    }
}
