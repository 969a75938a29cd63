/*
 * Holds one compile-time boolean flag, USE_GROUP_IN_TASKS, set to false.
 */
package ru.brilalin.audit;

public class Constants {
    public static final boolean USE_GROUP_IN_TASKS = false;
}
