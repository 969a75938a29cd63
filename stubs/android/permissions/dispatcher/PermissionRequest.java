// Stand-in for PermissionsDispatcher 3.x (not served by any registry): only the members this app calls.
package permissions.dispatcher;

/** A pending request that the user can let go on (proceed) or give up (cancel). */
public interface PermissionRequest {

    void proceed();

    void cancel();
}
