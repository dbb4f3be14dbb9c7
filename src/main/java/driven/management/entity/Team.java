/*
 * Immutable team record holding an id, a name and app visibility, with the name of the index that
 * team documents live in and an all-null EMPTY team.
 */
package driven.management.entity;

public class Team {
    public static final String INDEX = "team";
    public static final Team EMPTY = new Team(null, null, null);

    private final String id;
    private final String name;
    private final Boolean appVisibility;

    public Team(String id, String name, Boolean appVisibility) {
        this.id = id;
        this.name = name;
        this.appVisibility = appVisibility;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getAppVisibility() {
        return appVisibility;
    }
}
