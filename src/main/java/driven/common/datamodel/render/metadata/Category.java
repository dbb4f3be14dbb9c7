/*
 * Field categories named in the metadata maps; every hardcoded top-level field below is filed
 * under Common.
 */
package driven.common.datamodel.render.metadata;

public enum Category {
    Common, Counters, Tags
}
