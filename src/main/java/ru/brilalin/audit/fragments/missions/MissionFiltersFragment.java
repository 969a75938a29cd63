/*
 * Dialog where the user picks a mission sort order, a minimum payment step, a maximum distance
 * step and a nearest-to-me flag, then hands the chosen values to the host activity. Both seek bars
 * move over index positions into the price and distance step arrays, which onCreate reads from the
 * filters cache. Their labels show the step value at the current index. onCreateView sets default
 * widget values, and on a fresh open onViewStateRestored then overwrites them from the cache.
 * Saving writes the indices back to the cache, calls the activity listener with the actual step
 * values and closes the dialog.
 */
package ru.brilalin.audit.fragments.missions;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.brilalin.audit.R;
import ru.brilalin.audit.fragments.BaseDialogFragment;

public class MissionFiltersFragment extends BaseDialogFragment {

    public interface MissionFiltersFragmentListener {
        /**
         * Receives real step values, not seek bar indices; isNearest is the checkbox state.
         */
        void onMissionFiltersChanged(Boolean isCheapFirst, Integer paymentQuantity, Integer maxDistance, boolean isNearest);
    }

    private MissionFiltersFragmentListener listener;
    private SeekBar seekBarPayment;
    private SeekBar seekBarDistance;

    private RadioButton radioCheapFirst;
    private RadioButton radioExpensiveFirst;
    private CheckBox checkBoxNearestMe;

    private TextView textViewPayment;
    private TextView textViewDistance;

    /**
     * These are placeholders only: onCreate replaces both with the cached step arrays, and their
     * lengths set the seek bar ranges.
     */
    int[] price = new int[20];
    int[] distance = new int[20];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        price = dataManager.getFiltersCache().getAvailableMissionsPriceFilterSteps();
        distance = dataManager.getFiltersCache().getAvailableMissionsDistanceFilterSteps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filters, container, false);

        radioExpensiveFirst = view.findViewById(R.id.filters_radio_expensive_first);
        // Expensive-first is the default order; onViewStateRestored applies the cached preference,
        // if there is one, afterwards.
        radioExpensiveFirst.setChecked(true);

        radioCheapFirst = view.findViewById(R.id.filters_radio_cheap_first);
        checkBoxNearestMe = view.findViewById(R.id.filters_check_next_to_me);
        checkBoxNearestMe.setChecked(dataManager.getFiltersCache().isAvailableMissionsNearestToMeSortingEnabled());

        textViewPayment = view.findViewById(R.id.filters_text_view_payment);
        // The label starts at the first price step to match the payment seek bar's initial
        // progress of 0.
        textViewPayment.setText(getString(R.string.mission_filter_price_format, price[0] ));

        textViewDistance = view.findViewById(R.id.filters_text_view_distance);
        // The label uses step 19 to match the distance seek bar, which starts at progress 19
        // below.
        textViewDistance.setText(getDistanceString(distance[19]));

        seekBarPayment = view.findViewById(R.id.filters_seek_bar_payment);
        // A max of length minus one keeps every progress value a valid index into price, so
        // onProgressChanged can read price[progress] directly.
        seekBarPayment.setMax(price.length - 1);
        seekBarPayment.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewPayment.setText(getString(R.string.mission_filter_price_format, price[progress]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarDistance = view.findViewById(R.id.filters_seek_bar_distance);
        seekBarDistance.setMax(distance.length - 1);
        // Progress 19 is the top of the range when the cache supplies 20 distance steps.
        seekBarDistance.setProgress(19);
        seekBarDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewDistance.setText(getDistanceString(distance[progress]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Reset restores the dialog defaults without touching the cache; nothing is stored until
        // save is pressed.
        view.findViewById(R.id.filters_btn_reset).setOnClickListener(v -> {
            radioExpensiveFirst.setChecked(true);
            checkBoxNearestMe.setChecked(true);
            seekBarPayment.setProgress(0);
            seekBarDistance.setProgress(19);
        });

        view.findViewById(R.id.filters_btn_save).setOnClickListener(saveFiltersButtonClickedListener);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A null bundle means a fresh open, so the cached filters are applied; on recreation the
        // widgets keep their own saved state instead. This runs after onCreateView, so these
        // values override the defaults set there.
        if (savedInstanceState == null) {
            // A null cached order leaves the expensive-first default from onCreateView in place.
            if (dataManager.getFiltersCache().getAvailableMissionsCheapFirst() != null) {
                if (dataManager.getFiltersCache().getAvailableMissionsCheapFirst()) {
                    radioCheapFirst.setChecked(true);
                } else {
                    radioExpensiveFirst.setChecked(true);
                }
            }
            if (dataManager.getFiltersCache().getAvailableMissionsMinPrice() != null) {
                // The cache holds the seek bar index written by loadMissionsWithFilters, not a
                // price, so it goes straight back into setProgress.
                seekBarPayment.setProgress(dataManager.getFiltersCache().getAvailableMissionsMinPrice());
            }
            if (dataManager.getFiltersCache().getAvailableMissionsMaxDistance() != null) {
                seekBarDistance.setProgress(dataManager.getFiltersCache().getAvailableMissionsMaxDistance());
            }
            checkBoxNearestMe.setChecked(dataManager.getFiltersCache().isAvailableMissionsNearestToMeSortingEnabled());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the required interface.
            listener = (MissionFiltersFragmentListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement " + MissionFiltersFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that a save after detaching skips both the cache write and the callback.
        listener = null;
    }
    //region Click listeners

    private View.OnClickListener saveFiltersButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();
            // With no listener attached the filters are neither cached nor sent, but the dialog
            // still closes.
            if (listener != null) {
                loadMissionsWithFilters();
            }
            MissionFiltersFragment.this.dismiss();
        }
    };

    //endregion

    //region Helpers

    private String getDistanceString(int distanceStep) {
        String distanceString;
        // Distances are in meters. Below 1000 they stay in meters, so 500 gives the meters format
        // with 500; whole kilometers such as 3000 give the kilometers format with 3.
        if (distanceStep < 1000) {
            distanceString = getString(R.string.mission_filter_distance_meters_format, distanceStep);
        } else {
            int meters = distanceStep % 1000;
            if (meters == 0) {
                distanceString = getString(R.string.mission_filter_distance_kilometers_format, distanceStep / 1000);
            } else if (distanceStep >= 10000) {
                distanceString = getString(R.string.mission_filter_distance_kilometers_format, distanceStep / 1000);
            } else {
                // Only values from 1001 to 9999 with leftover meters reach here; for example, 2500
                // gives 2 kilometers and 500 meters.
                distanceString = getString(R.string.mission_filter_distance_kilometers_with_meters_format,
                        distanceStep / 1000,
                        distanceStep % 1000);
            }
        }
        return distanceString;
    }

    /**
     * Reads the widget state once and uses it for both the cache write and the listener call. For
     * example, if progress is 3 and price[3] is 300, the cache stores 3 and the listener receives
     * 300.
     */
    private void loadMissionsWithFilters() {
        final boolean cheapFirst = radioCheapFirst.isChecked();
        final int paymentQuantity = price[seekBarPayment.getProgress()];
        final int maxDistance = distance[seekBarDistance.getProgress()];
        final boolean nearestToMe = checkBoxNearestMe.isChecked();

        dataManager.getFiltersCache().setAvailableMissionsCheapFirst(cheapFirst);
        dataManager.getFiltersCache().setAvailableMissionsMinPrice(seekBarPayment.getProgress());
        dataManager.getFiltersCache().setAvailableMissionsMaxDistance(seekBarDistance.getProgress());
        dataManager.getFiltersCache().setAvailableMissionsNearestToMeSortingEnabled(nearestToMe);

        // This is reached only when listener is non-null, as checked in the save click handler.
        listener.onMissionFiltersChanged(cheapFirst, paymentQuantity, maxDistance, nearestToMe);
    }

    //endregion

}
