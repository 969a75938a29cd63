/*
 * Read-only user record holding a string object id, a numeric id and a name, exposed through
 * getters with no setters.
 */
package ru.brilalin.audit.models.simple;

public class User {
    private String _id;
    private int id;
    // имя пользователя
    private String name;

    public String getObjectId() {
        return _id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
