/*
 * Callback that receives one item of type T for handling.
 */
package ru.brilalin.audit.models.interfaces;

public interface Action<T> {
    void handleItem(T item);
}
