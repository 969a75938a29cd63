// Stand-in for Google Maps Android API (no support-library build is served): only the members this app calls; it draws nothing.
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap. The map that made it is told about removal and info-window changes. */
public final class Marker {

    /** Stand-in plumbing between a marker and the map that made it (not part of the real API). */
    public interface Owner {
        void onRemove(Marker marker);

        void onShowInfoWindow(Marker marker);

        void onHideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Owner owner;
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(Owner owner, String id, MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        this.owner = owner;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        owner.onRemove(this);
    }

    public void showInfoWindow() {
        owner.onShowInfoWindow(this);
    }

    public void hideInfoWindow() {
        owner.onHideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " at " + position + (icon != null ? ", custom icon" : "") + "}";
    }
}
