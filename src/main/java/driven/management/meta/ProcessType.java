/*
 * Scope levels in containment order, each declared right after its parent, with undefined as the
 * fallback.
 */
package driven.management.meta;

public enum ProcessType {
    undefined, app, flow, step, node, slice;

    public ProcessType getParent() {
        // Relies on declaration order: step's parent is flow, while app and undefined have no
        // parent and give undefined.
        return this == undefined || this == app ? undefined : values()[ordinal() - 1];
    }

    public ProcessType getChild() {
        return this == undefined || this == slice ? undefined : values()[ordinal() + 1];
    }

    /**
     * An unknown or null name gives undefined instead of throwing as valueOf would.
     */
    public static ProcessType fromString(String name) {
        for (ProcessType type : values()) {
            if (type.name().equals(name))
                return type;
        }
        return undefined;
    }
}
