/*
 * Read-only holder of a string object id, a numeric id and a name, with getters only.
 */
package ru.brilalin.audit.models.simple;

public class SimpleModel {
  private String _id;
  private int id;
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
