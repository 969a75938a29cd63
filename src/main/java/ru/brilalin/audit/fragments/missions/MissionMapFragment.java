/*
 * Shows missions on a Google map as clustered markers with a custom info window, a single marker
 * for the user's position and an address search that geocodes typed text into suggestions.
 * Missions arrive from RxBus while the fragment is resumed, go through setMissions, and are turned
 * into cluster items and a camera move by setTasksMarkers. savedCameraPosition is captured when a
 * cluster list or a mission is opened, and it is restored while the same set of mission
 * identifiers comes back. Views are found in onCreateView and wired in onActivityCreated. Markers
 * are only drawn once setupMapObjects has created the cluster manager; earlier calls do nothing.
 */
package ru.brilalin.audit.fragments.missions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.extensions.RxBus;
import ru.brilalin.audit.fragments.BaseMapFragment;
import ru.brilalin.audit.geolocation.LocationManager;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.rx.MissionsContainer;
import ru.brilalin.audit.other.InfoMessageManager;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import ru.gk.commoncomponents.adapter.ListAdapter;
import ru.gk.commoncomponents.helpers.StringHelper;

import rx.Subscription;

/**
 * Implements the selector dialog's listener so the GPS and manual location choices from the dialog
 * opened by the my-location button are handled here.
 */
public class MissionMapFragment extends BaseMapFragment
        implements LocationSelectorDialogFragment.LocationSelectorDialogFragmentListener {

    /**
     * Used both as the AutoCompleteTextView threshold and as the text length at which the watcher
     * starts geocoding, so typing the fifth character is the first to trigger a lookup.
     */
    private static final int ADDRESS_FIELD_THRESHOLD = 5;
    /**
     * Passed to Geocoder.getFromLocationName, so at most five suggestions come back per lookup.
     */
    private static final int MAX_ADDRESSES_COUNT = 5;

    /**
     * Checked on the parent fragment only, after setCustomUserPosition has stored a new location.
     */
    public interface MissionMapFragmentCallbacks {
        void onCustomUserLocationSet();
    }

    /**
     * Null when nothing has been set or the map was cleared; setTasksMarkers rebuilds the markers
     * from this list.
     */
    private List<Mission> missions;
    /**
     * Applied to rewards in the info window and handed on to the cluster mission list.
     */
    private double priceMultiplier = 1.0;

    private ClusterManager<MissionMapItem> clusterManager;
    private MissionClusterRenderer clusterRenderer;

    /**
     * Its markers are removed and the map cleared on each setTasksMarkers; getMissionMarkers reads
     * it only while there is no cluster manager.
     */
    private HashMap<String, Marker> visibleMarkers = new HashMap<>();
    private HashMap<String, Mission> visibleMarkersMissions = new HashMap<>();
    /**
     * At most one user-position marker exists; setupCustomUserMarker removes the old one before
     * adding, and the info window adapter compares ids against it.
     */
    private Marker myCustomLocationMarker = null;
    /**
     * When non-null, setTasksMarkers restores this view instead of fitting the markers;
     * flushSavedCameraPosition resets it to null.
     */
    private CameraPosition savedCameraPosition = null;

    /**
     * Created in onResume and cancelled in onPause, so mission updates are only applied while the
     * fragment is resumed.
     */
    private Subscription missionsListener;
    private AutoCompleteTextView searchEditText;
    private View myLocationButton;
    private View searchBar;
    private View setLocationButton;
    /**
     * The most recent geocoding task; each qualifying edit cancels it before starting a new one.
     */
    private GetLocationTask getLocationTask = null;
    /**
     * Latest geocoder results, shared by the filter, the adapter and the item click listener,
     * which indexes this list by the clicked position.
     */
    private List<Address> addresses = null;
    private AddressAdapter addressAdapter = null;

    public MissionMapFragment() {
        //здесь ничего не нужно
    }

    /**
     * Only finds the views here; listeners are attached in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mission_map, container, false);

        myLocationButton = view.findViewById(R.id.my_location_button);
        searchBar = view.findViewById(R.id.search_bar);
        searchEditText = (AutoCompleteTextView)view.findViewById(R.id.search_field);
        setLocationButton = view.findViewById(R.id.btn_set_location);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myLocationButton.setOnClickListener(myLocationButtonClickListener);
        // The search bar stays hidden until manual location mode is chosen and a Geocoder is
        // present.
        searchBar.setVisibility(View.GONE);

        searchEditText.setThreshold(ADDRESS_FIELD_THRESHOLD);
        searchEditText.addTextChangedListener(searchFieldTextChangeListener);
        // The adapter starts from the current addresses field, which is null on first creation.
        addressAdapter = new AddressAdapter(getActivity(), addresses);
        searchEditText.setAdapter(addressAdapter);
        searchEditText.setOnItemClickListener(addressItemClickListener);
        setLocationButton.setOnClickListener(setUserLocationButtonClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every MissionsContainer posted on the bus replaces the map contents; an error is shown
        // as an info message instead.
        missionsListener = RxBus.INSTANCE.listen(MissionsContainer.class)
                .subscribe(x -> {
                    setMissions(x.getMissions());
                }, throwable -> {
                    showInfoMessage(throwable.getLocalizedMessage());
                });

        // Registration lets EventBus deliver Location events to onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Assumes onResume ran before, since missionsListener is dereferenced without a null
        // check.
        missionsListener.unsubscribe();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The cluster manager is installed as the camera-idle, marker-click and info-window-click
     * listener, so it re-clusters when the camera stops and routes clicks to the three cluster
     * listeners. The built-in my-location layer is turned off; the user's position is drawn with a
     * marker of its own.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void setupMapObjects() {
        super.setupMapObjects();

        // Setup map objects
        if (googleMap != null) {
            clusterManager = new ClusterManager<>(getActivity(), googleMap);
            clusterRenderer = new MissionClusterRenderer(getActivity(), googleMap, clusterManager);
            clusterManager.setRenderer(clusterRenderer);

            googleMap.setOnCameraIdleListener(clusterManager);
            googleMap.setOnMarkerClickListener(clusterManager);
            googleMap.setOnInfoWindowClickListener(clusterManager);
            clusterManager.setOnClusterClickListener(onMissionsClusterClickListener);
            clusterManager.setOnClusterItemClickListener(onMissionClusterItemClickListener);
            clusterManager.setOnClusterItemInfoWindowClickListener(onMissionClusterItemInfoWindowClickListener);

            googleMap.setInfoWindowAdapter(infoWindowAdapter);

            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            // In mode 0 the user marker goes to the last device location; in mode 1 to the stored
            // user-specified location; otherwise no marker is added.
            if (LocationManager.INSTANCE.getMode() == 0) {
                Location lastKnownLocation = LocationManager.INSTANCE.getLastDeviceLocation();
                if (lastKnownLocation != null) {
                    setupCustomUserMarker(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                }
            } else if (LocationManager.INSTANCE.getMode() == 1
                    && LocationManager.INSTANCE.getUserSpecifiedLocation() != null) {
                Location userSpecifiedLocation = LocationManager.INSTANCE.getUserSpecifiedLocation();
                setupCustomUserMarker(userSpecifiedLocation.getLatitude(), userSpecifiedLocation.getLongitude());
            }
        }

        // setMissions(null) keeps the flush flag true, so the saved camera position is dropped
        // along with the markers.
        if (isHidden()) {
            // Hidden map should be cleared.
            setMissions(null);
        } else {
            setTasksMarkers();
        }
    }

    /**
     * Delivered on the main thread by EventBus. An info window is drawn as a static image, so
     * hiding and showing it again is what refreshes the shown content; only the first open window
     * is refreshed.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Location location) {
        // Returns early without a map, which also protects setupCustomUserMarker below from a null
        // googleMap.
        if (googleMap == null || visibleMarkers == null) {
            return;
        }

        // Find opened marker's window to close it and open again.
        for (Marker marker : getMissionMarkers()) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                marker.showInfoWindow();
                break;
            }
        }

        // Only mode 0 lets the marker follow device location updates; the marker set in mode 1
        // stays where it was.
        if (LocationManager.INSTANCE.getMode() == 0) {
            setupCustomUserMarker(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * The saved camera is kept only if the old and new lists have the same size and the same set
     * of identifiers. Example: [A,B] then [B,A] keeps it; [A,B] then [A,C] flushes it; [A,A,B]
     * then [A,B,B] keeps it, because both sets are {A,B}. Any null list, or no saved position,
     * flushes.
     */
    public void setMissions(List<Mission> missions) {
        boolean shouldFlushSavedCameraPosition = true;

        if ((savedCameraPosition != null)
                && (this.missions != null)
                && (missions != null) && (this.missions.size() == missions.size())) {
            Set<Object> oldMissionsIds = new HashSet<>();
            for (Mission mission : this.missions) {
                oldMissionsIds.add(mission.getIdentifier());
            }

            Set<Object> newMissionsIds = new HashSet<>();
            for (Mission mission : missions) {
                newMissionsIds.add(mission.getIdentifier());
            }

            shouldFlushSavedCameraPosition = !oldMissionsIds.equals(newMissionsIds);
        }

        setMissions(missions, shouldFlushSavedCameraPosition);
    }

    /**
     * Missions without a location are skipped as markers by setTasksMarkers, so one message warns
     * about them however many there are.
     */
    public void setMissions(List<Mission> missions, boolean shouldFlushSavedCameraPosition) {
        this.missions = missions;

        if (missions != null) {
            boolean areMissionsWithoutPlace = false;
            for (Mission mission : missions) {
                if (mission.getLocation() == null) {
                    areMissionsWithoutPlace = true;
                    break;
                }
            }

            if (areMissionsWithoutPlace) {
                InfoMessageManager.showInfoMessage(R.string.mission_list_there_are_missions_without_place_on_map);
            }
        }

        if (shouldFlushSavedCameraPosition) {
            flushSavedCameraPosition();
        }

        setTasksMarkers();
    }

    public List<Mission> getMissions() {
        return missions;
    }

    /**
     * Re-showing the open info window makes getInfoWindow recompute the reward with the new
     * multiplier.
     */
    public void setPriceMultiplier(double priceMultiplier) {
        this.priceMultiplier = priceMultiplier;

        // Find opened marker's window to close it and open again.
        if (googleMap == null || visibleMarkers == null) {
            return;
        }
        for (Marker marker : getMissionMarkers()) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                marker.showInfoWindow();
                break;
            }
        }
    }

    public void flushSavedCameraPosition() {
        this.savedCameraPosition = null;
    }

    /**
     * Uses the cluster manager's marker collection once setupMapObjects has created the manager.
     */
    private Collection<Marker> getMissionMarkers() {
        return (clusterManager != null)
                ? clusterManager.getMarkerCollection().getMarkers() : visibleMarkers.values();
    }

    /** Add the visible tasks' markers to the map */
    private void setTasksMarkers() {
        // Before setupMapObjects there is nothing to draw on; setupMapObjects calls this again
        // once the manager exists.
        if ((googleMap == null) || (clusterManager == null)) return;

        // Items and old markers are cleared first, so each call replaces the markers rather than
        // adding to them.
        clusterManager.clearItems();

        for (Marker marker : visibleMarkers.values()) {
            marker.remove();
        }
        visibleMarkers.clear();
        visibleMarkersMissions.clear();

        // Collects only positioned missions, so the camera fit ignores missions without a
        // location.
        ArrayList<LatLng> coordinates = new ArrayList<>();

        if (missions != null) {
            for (Mission mission : missions) {
                if (mission.getLocation() != null) {
                    MissionMapItem mapItem = new MissionMapItem(mission);
                    clusterManager.addItem(mapItem);
                    coordinates.add(mapItem.getPosition());
                }
            }
        }

        // Items changed, so clustering has to be rerun for the renderer to redraw.
        clusterManager.cluster();

        // Including the user marker makes the fitted view show both the missions and the user's
        // position.
        if (myCustomLocationMarker != null) {
            coordinates.add(myCustomLocationMarker.getPosition());
        }

        // A saved position wins. Otherwise the fitted update is used, which is null when there are
        // neither missions with a location nor a user marker; it is passed on as it is.
        CameraUpdate cameraUpdate = (savedCameraPosition != null ) ?
                CameraUpdateFactory.newCameraPosition(savedCameraPosition) : calculateCameraPosition(coordinates);

        // The second argument is true only when the camera was computed rather than restored.
        animateCamera(cameraUpdate, savedCameraPosition == null);
    }

    /**
     * Returns null when there are no coordinates. Padding is 60 dp, e.g. 180 px at density 3, or a
     * raw 60 px without an activity. A span under 0.0001 degrees on both axes uses the bounds
     * center at fixed zoom 15 instead of fitting the bounds.
     */
    private CameraUpdate calculateCameraPosition(Collection<LatLng> coordinates) {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        int markersCount = 0;
        for (LatLng coordinate : coordinates) {
            boundsBuilder.include(coordinate);
            markersCount++;
        }

        CameraUpdate cameraUpdate;

        if (markersCount > 0) {
            LatLngBounds boundses = boundsBuilder.build();
            final int padding = (getActivity() != null) ?
                    (int)(60 * getResources().getDisplayMetrics().density) : 60;

            boolean latitudeEqualCoordinates =
                    (Math.abs(boundses.northeast.latitude - boundses.southwest.latitude)) < 0.0001;

            boolean longitudeEqualCoordinates =
                    (Math.abs(boundses.northeast.longitude - boundses.southwest.longitude)) < 0.0001;


            // Bounds of (almost) zero size are shown as a centered point with a fixed zoom.
            boolean onlyOneMission = latitudeEqualCoordinates && longitudeEqualCoordinates;

            // Example: one mission gives markersCount 1 and goes to the zoom-15 branch. Two
            // missions at 55.750,37.610 and 55.760,37.620 span 0.01 degrees each way and get the
            // padded bounds. Two missions 0.00005 degrees apart on both axes fall back to the
            // center at zoom 15.
            if ((markersCount > 1) && !onlyOneMission) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundses, padding);
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(boundses.getCenter(), 15);
            }
        } else {
            cameraUpdate = null;
        }

        return cameraUpdate;
    }

    /**
     * Uses the same anchors as the cluster renderer: the bottom center of the icon sits on the
     * mission's coordinate.
     */
    private MarkerOptions getMarkerForMission(Mission mission){
        return new MarkerOptions()
                .position(new LatLng(mission.getLatitude(), mission.getLongitude()))
                .anchor(0.5f, 1.0f)
                .infoWindowAnchor(0.45f, 1.0f);
    }

    /**
     * googleMap must be non-null here, because setupCustomUserMarker adds a marker to it. The
     * position is stored in LocationManager as a Location with provider "custom_location".
     */
    private void setCustomUserPosition(double latitude, double longitude) {
        setupCustomUserMarker(latitude, longitude);
        Location location = new Location("custom_location");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager.INSTANCE.setUserSpecifiedLocation(location);

        Fragment parentFragment = getParentFragment();
        if ((parentFragment != null) && (parentFragment instanceof MissionMapFragmentCallbacks)) {
            ((MissionMapFragmentCallbacks)parentFragment).onCustomUserLocationSet();
        }
    }

    private void setupCustomUserMarker(double latitude, double longitude) {
        // Removing the previous marker first keeps at most one user marker on the map.
        if (myCustomLocationMarker != null) {
            myCustomLocationMarker.remove();
        }
        myCustomLocationMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
                .anchor(0.5f, 1.0f));
    }

    // todo: move image loader logic into clusterManager,
    // then we can store Bitmaps directly in MissionMapItem.
    private void loadImageForMission(String missionImageUrl, final MissionMapItem clusterItem) {
        // Loads the bitmap into the image loader's memory cache. On success the item's info window
        // is re-shown if it is still open, so getInfoWindow now finds the image in the cache.
        // Failures and cancellations leave the image hidden.
        ImageLoader.getInstance().loadImage(missionImageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {}

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {}

            @Override
            public void onLoadingCancelled(String s, View view) {}

            @Override
            public void onLoadingComplete(String missionImageUrl, View view, Bitmap loadedImage) {
                // Find opened marker's window to reload content.
                if (loadedImage != null) {
                    // The null check covers items that have no marker of their own at the moment.
                    Marker marker = clusterRenderer.getMarker(clusterItem);
                    if ((marker != null) && marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }
                }
            }
        });
    }

    @Override
    public void onGpsLocationButtonClicked() {
        showInfoMessage(R.string.mission_map_user_position_will_be_determined_with_gps);
        if (googleMap != null) {
            googleMap.setOnMapClickListener(null);
            if (myCustomLocationMarker != null) {
                myCustomLocationMarker.remove();
                myCustomLocationMarker = null;
            }
            Location lastLocation = LocationManager.INSTANCE.getLastDeviceLocation();
            if (lastLocation != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
                setCustomUserPosition(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
            searchBar.setVisibility(View.GONE);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCustomLocationButtonClicked() {
        showInfoMessage(R.string.mission_map_user_position_set_manually);
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            LocationManager.INSTANCE.setMode(1);
            googleMap.setOnMapClickListener(onMapClickListener);
            searchBar.setVisibility(Geocoder.isPresent() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Joins the first address line (getMaxAddressLineIndex is -1 when there is none), the locality
     * and the country. Missing parts become empty strings but the commas stay, so an address with
     * only a line and a country yields "line, , country".
     */
    private String getAddressTextDescription(Address address) {
        return String.format("%s, %s, %s",
                address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
                address.getLocality() == null ? "" : address.getLocality(),
                address.getCountryName() == null ? "" : address.getCountryName()
        );
    }

    /**
     * Stored as the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView textView;
    }

    /**
     * Rows display getAddressTextDescription; items and layoutInflater come from ListAdapter.
     * Filterable is what AutoCompleteTextView requires of its adapter.
     */
    private class AddressAdapter extends ListAdapter<Address> implements Filterable {
        AddressAdapter(Context context, List<Address> addresses) {
            super(context, addresses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_autocomplete_address, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.textView = (TextView)convertView.findViewById(ru.brilalin.R.id.textView);
                convertView.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            Address address = items.get(position);
            String text = getAddressTextDescription(address);
            viewHolder.textView.setText(text);
            return convertView;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // A new filter per call; it holds no state of its own.
            return new AddressFilter();
        }
    }

    /**
     * Ignores the constraint and publishes the whole latest geocoder result, because the matching
     * has already been done by GetLocationTask. performFiltering runs on a worker thread and
     * publishResults on the UI thread.
     */
    private class AddressFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            filterResults.values = addresses;
            // A null result list counts as zero suggestions.
            filterResults.count = (addresses == null) ? 0 : addresses.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The cast is unchecked; values is only ever the addresses list or null.
            addressAdapter.setItems((List<Address>)filterResults.values);
            addressAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Geocodes the first argument off the UI thread, and onPostExecute swaps the results into
     * addresses and the adapter on the UI thread.
     */
    private class GetLocationTask extends AsyncTask<String, Void, List<Address>> {
        Context mContext;

        GetLocationTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected List<Address> doInBackground(String... locations) {
            List<Address> result = null;

            // A Geocoder in the default locale is built per task, so suggestions come in the
            // device's language.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

            String locationName = locations[0];

            try {
                List<Address> addresses = geocoder.getFromLocationName(locationName, MAX_ADDRESSES_COUNT);
                if (addresses != null) result = addresses;
            } catch (IOException | IllegalArgumentException exc) {
                exc.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            // Results are dropped when the adapter hasn't been created yet, so addresses and the
            // adapter never disagree.
            if (addressAdapter != null) {
                addresses = result;
                addressAdapter.setItems(addresses);
                addressAdapter.notifyDataSetChanged();
            }
        }
    }

    // Events

    private View.OnClickListener myLocationButtonClickListener = v -> {
        // The selector dialog is shown with the child fragment manager; its choice arrives in
        // onGpsLocationButtonClicked or onCustomLocationButtonClicked.
        new LocationSelectorDialogFragment()
                .show(getChildFragmentManager(), null);
    };

    private GoogleMap.OnMapClickListener onMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // Taps act only in mode 1; the listener is removed again by
            // onGpsLocationButtonClicked.
            if (LocationManager.INSTANCE.getMode() == 1) {
                setCustomUserPosition(latLng.latitude, latLng.longitude);
                // Suggestions and search text are cleared, so old results no longer refer to a
                // position the user has overridden.
                MissionMapFragment.this.addresses = null;
                addressAdapter.setItems(addresses);
                addressAdapter.notifyDataSetChanged();
                // Empty text is below the threshold, so this does not start a lookup.
                searchEditText.setText(null);
            }
        }
    };

    private TextWatcher searchFieldTextChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: typing "Moscow" starts a task at "Mosco" and cancels it for "Moscow". A
            // cancelled AsyncTask skips onPostExecute, so stale results don't overwrite newer
            // ones. Text set by an address click also meets the threshold and starts a lookup.
            if (s.toString().length() >= ADDRESS_FIELD_THRESHOLD) {

                if ((getLocationTask != null) && !getLocationTask.isCancelled()) {
                    getLocationTask.cancel(true);
                    getLocationTask = null;
                }

                getLocationTask = new GetLocationTask(getActivity());
                getLocationTask.execute(s.toString());
            }
        }
    };

    private AdapterView.OnItemClickListener addressItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Relies on the adapter showing exactly the addresses list, so the position picks the
            // same entry the user saw.
            Address address = addresses.get(position);
            searchEditText.setText(getAddressTextDescription(address));
            // Moves the cursor to the end of the inserted description.
            Selection.setSelection(searchEditText.getText(), searchEditText.getText().length());
            setCustomUserPosition(address.getLatitude(), address.getLongitude());
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(address.getLatitude(), address.getLongitude())));
            }
        }
    };

    private View.OnClickListener setUserLocationButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only hides the bar; the position was already applied by a map tap or an address
            // click.
            searchBar.setVisibility(View.GONE);
        }
    };

    /**
     * Single missions get a fixed pin icon; groups get an icon generated from a layout with the
     * count.
     */
    private class MissionClusterRenderer extends DefaultClusterRenderer<MissionMapItem> {
        private final IconGenerator clusterIconGenerator;
        private BitmapDescriptor mapMarkerIconDescriptor;
        private BitmapDescriptor mapClusterIconDescriptor;
        private final TextView clusterTextView;

        MissionClusterRenderer(Context context, GoogleMap map, ClusterManager<MissionMapItem> clusterManager) {
            super(context, map, clusterManager);
            // A null background leaves only the inflated cluster layout in the generated icon.
            clusterIconGenerator = new IconGenerator(context);
            clusterIconGenerator.setBackground(null);
            mapMarkerIconDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker);
            mapClusterIconDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_cluster);
            View clusterView = LayoutInflater.from(context).inflate(R.layout.map_cluster_item, null);
            clusterIconGenerator.setContentView(clusterView);
            clusterTextView = clusterView.findViewById(R.id.map_cluster_counter_text);
        }

        @Override
        protected void onBeforeClusterItemRendered(MissionMapItem item, MarkerOptions markerOptions) {
            markerOptions
                    .icon(mapMarkerIconDescriptor)
                    .anchor(0.5f, 1.0f)
                    .infoWindowAnchor(0.45f, 1.0f);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<MissionMapItem> cluster, MarkerOptions markerOptions) {
            // The label must be set before makeIcon, because the bitmap captures the shared text
            // view as it is at that moment; e.g. a cluster of 7 draws "7".
            clusterTextView.setText(String.valueOf(cluster.getSize()));
            Bitmap clusterIcon = clusterIconGenerator.makeIcon();
            markerOptions
                    .icon(BitmapDescriptorFactory.fromBitmap(clusterIcon))
                    .anchor(0.5f, 1.0f)
                    .infoWindowAnchor(0.45f, 1.0f);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MissionMapItem> cluster) {
            // Any group of two or more is drawn as a cluster, so two missions at overlapping spots
            // show as one "2" icon instead of two pins.
            return cluster.getSize() > 1;
        }
    }

    /**
     * The position is computed once from the mission's coordinates when the item is built; the
     * empty title and snippet leave the info window content to infoWindowAdapter.
     */
    private static class MissionMapItem implements ClusterItem {
        private Mission mission;
        private LatLng position;

        MissionMapItem(@NonNull Mission mission) {
            this.mission = mission;
            this.position = new LatLng(mission.getLatitude(), mission.getLongitude());
        }

        public Mission getMission() {
            return mission;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public String getSnippet() {
            return "";
        }
    }

    private ClusterManager.OnClusterClickListener<MissionMapItem> onMissionsClusterClickListener
            = cluster -> {
        // Saving the camera lets setMissions restore this view when the user returns with the same
        // missions.
        if (googleMap != null) {
            savedCameraPosition = googleMap.getCameraPosition();
        }
        List<Mission> items = new ArrayList<>();
        for (MissionMapItem clusterItem : cluster.getItems()) {
            items.add(clusterItem.getMission());
        }
        openClusterMissionList(items);
        // Returning true consumes the click, so the map performs no default action for the cluster
        // marker.
        return true;
    };

    private ClusterManager.OnClusterItemClickListener<MissionMapItem> onMissionClusterItemClickListener
            = clusterItem -> false;

    private ClusterManager.OnClusterItemInfoWindowClickListener<MissionMapItem> onMissionClusterItemInfoWindowClickListener
            = clusterItem -> {
        Mission mission = clusterItem.getMission();
        if (mission != null) {
            // The camera is saved before the mission screen replaces the map, so the view can be
            // restored on return.
            if (googleMap != null) {
                savedCameraPosition = googleMap.getCameraPosition();
            }

            MissionFragment missionFragment = MissionFragment.Companion.newInstance(mission);
            getActivityDelegate().displayContentFragment(missionFragment);
        }
    };

    /**
     * A single inflated view, with its child views bound on the first call, is reused and refilled
     * for every info window.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        private View infoWindow = null;
        private TextView titleTextView;
        private ImageView imageView;
        private TextView expireTextView;
        private TextView awardTextView;
        private TextView bonusesAwardTextView;
        private TextView addressTextView;
        private TextView distanceTextView;

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null for the user marker defers to getInfoContents, which returns null as
            // well, so this adapter builds no view for it.
            if ((myCustomLocationMarker != null) && myCustomLocationMarker.getId().equals(marker.getId())) {
                return null;
            }

            if (infoWindow == null) {
                infoWindow = LayoutInflater
                        .from(getActivity())
                        .inflate(R.layout.map_mission_info_window_layout, null);

                titleTextView = infoWindow.findViewById(ru.brilalin.R.id.title_text);
                imageView = infoWindow.findViewById(ru.brilalin.R.id.image_view);
                expireTextView = infoWindow.findViewById(R.id.expire_text);
                awardTextView = infoWindow.findViewById(ru.brilalin.R.id.award_text);
                bonusesAwardTextView = infoWindow.findViewById(ru.brilalin.R.id.bonuses_award_text);
                addressTextView = infoWindow.findViewById(ru.brilalin.R.id.address_text);
                distanceTextView = infoWindow.findViewById(ru.brilalin.R.id.distance_text);
            }
            // When the marker maps to no item, the views keep whatever the previous mission set.
            ClusterItem clusterItem = clusterRenderer.getClusterItem(marker);
            Mission mission = (clusterItem != null) ? ((MissionMapItem)clusterItem).getMission() : null;
            if (mission != null) {
                titleTextView.setText(mission.getTitle());
                String imageUrl = mission.getImageUrl();
                if (StringHelper.isEmptyOrWhitespaced(imageUrl)) {
                    imageView.setVisibility(View.GONE);
                } else {
                    // The image is shown only if it is already in the memory cache. Otherwise it
                    // stays hidden and a load starts, whose completion re-shows this window with
                    // the cached bitmap.
                    List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(
                            imageUrl, ImageLoader.getInstance().getMemoryCache());
                    if (cachedBitmaps != null && cachedBitmaps.size() > 0) {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(cachedBitmaps.get(0));
                    } else {
                        imageView.setVisibility(View.GONE);
                        loadImageForMission(imageUrl, (MissionMapItem)clusterItem);
                    }
                }
                expireTextView.setText(mission.getExecutionTimeIntervalString().toString());
                // The reward is computed with the current priceMultiplier, then the currency
                // acronym string is appended.
                awardTextView.setText(
                        String.valueOf(mission.getReward(priceMultiplier))
                                .concat(MissionMapFragment.this.getString(R.string.transaction_rub_acronym))
                );
                bonusesAwardTextView.setText(AuditApplication.Companion.getInstance().getResources().
                        getString(R.string.mission_bonuses_reward_acronym_format, mission.getBonusesReward()));
                addressTextView.setText(mission.getPlaceAddress());
                String missionDistanceString = mission.getDistanceString();
                distanceTextView.setText(missionDistanceString);
                // A null distance string hides the distance row.
                distanceTextView.setVisibility((missionDistanceString != null)
                        ? View.VISIBLE : View.GONE);
            }

            return infoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    /**
     * Hands the cluster's missions, the keep flag and the current multiplier to
     * OldMissionListFragment before it is displayed through the activity delegate.
     */
    private void openClusterMissionList(List<Mission> missions) {
        OldMissionListFragment clusterMissionListFragment = new OldMissionListFragment();
        clusterMissionListFragment.setMissions(missions);
        clusterMissionListFragment.setShouldKeepMissions(true);
        clusterMissionListFragment.setPriceMultiplier(priceMultiplier);
        getActivityDelegate().displayContentFragment(clusterMissionListFragment);
    }

}
