/*
 * Slice kinds; isTez matches TEZ ignoring case, so "tez" counts and null does not.
 */
package driven.management.meta;

public enum SliceKind {
    MAPPER, REDUCER, TEZ;

    public static boolean isTez(String kind) {
        return TEZ.name().equalsIgnoreCase(kind);
    }
}
