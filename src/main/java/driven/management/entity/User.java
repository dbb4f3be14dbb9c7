/*
 * Immutable user record holding a name and whether the user is an administrator.
 */
package driven.management.entity;

public class User {
    private final String name;
    private final boolean isAdmin;

    public User(String name, boolean isAdmin) {
        this.name = name;
        this.isAdmin = isAdmin;
    }

    public String getName() {
        return name;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }
}
