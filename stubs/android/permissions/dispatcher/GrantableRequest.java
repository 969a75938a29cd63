// Stand-in for PermissionsDispatcher 3.x (not served by any registry): only the members this app calls.
package permissions.dispatcher;

/** A pending request for a method with parameters: grant() runs the method once permitted. */
public interface GrantableRequest extends PermissionRequest {

    void grant();
}
