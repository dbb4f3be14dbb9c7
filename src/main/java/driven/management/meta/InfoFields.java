/*
 * Document field names for identity, name and the nested parents list; PARENTS_DOT_ID addresses
 * the id inside each parents entry.
 */
package driven.management.meta;

public interface InfoFields {
    String ID = "id";
    String NAME = "name";
    String PARENTS = "parents";
    String PARENTS_DOT_ID = "parents.id";
}
