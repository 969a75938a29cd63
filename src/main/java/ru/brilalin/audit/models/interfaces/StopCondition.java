/*
 * A single check that a caller polls to decide whether to stop.
 */
package ru.brilalin.audit.models.interfaces;

public interface StopCondition {
    boolean shouldStop();
}
