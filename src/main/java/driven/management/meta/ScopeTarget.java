/*
 * Single target whose text form is the lowercase field name "type".
 */
package driven.management.meta;

public enum ScopeTarget {
    TYPE;

    @Override
    public String toString() {
        return "type";
    }
}
