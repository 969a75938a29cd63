/*
 * A contract for objects that supply their own value for JSON serialization.
 */
package ru.gk.commoncomponents.networking;

public interface JSONSerializable {
    Object getJsonValue();
}
