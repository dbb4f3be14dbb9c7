/*
 * Document field names for the process type and the slice kind.
 */
package driven.management.meta;

public interface CascadingFields {
    String TYPE = "type";
    String SLICE_KIND = "sliceKind";
}
