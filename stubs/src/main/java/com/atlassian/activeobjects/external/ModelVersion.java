// Stand-in for the ActiveObjects plug-in's API (com.atlassian.activeobjects.external.ModelVersion): only the members the plug-in calls.
package com.atlassian.activeobjects.external;

/**
 * The version of a plug-in's data model: a whole number, "0" before any upgrade task has run.
 */
public final class ModelVersion implements Comparable<ModelVersion> {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    /**
     * Parses a version such as "1"; a null or blank value is the initial version 0.
     *
     * @throws NumberFormatException if the value is not a whole number
     */
    public static ModelVersion valueOf(String version) {
        if (version == null || version.trim().isEmpty()) {
            return new ModelVersion(0);
        }
        return new ModelVersion(Integer.parseInt(version.trim()));
    }

    public boolean isNewerThan(ModelVersion other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(ModelVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public String toString() {
        return Integer.toString(version);
    }
}
