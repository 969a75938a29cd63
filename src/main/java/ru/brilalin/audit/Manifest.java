package ru.brilalin.audit;

public final class Manifest {
  /**
   * Custom permission names declared by the app, here for C2D messaging.
   */
  public static final class permission {
    /**
     * Permission to receive remote C2D messages
     */
    public static final String C2D_MESSAGE = "ru.brilalin.permission.C2D_MESSAGE";
  }
}
