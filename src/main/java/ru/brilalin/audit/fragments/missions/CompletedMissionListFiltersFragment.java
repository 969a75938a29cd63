/*
 * Dialog that edits the completed-missions filter: nine status checkboxes and an optional from/to
 * date range. On first creation it fills its controls from the shared filters cache. Dates are
 * picked through a child DatePickerDialogFragment whose result comes back through onDateSet.
 * Because one picker serves both fields, the typeDate field records which field opened it, and it
 * is saved with the dates across recreation. Saving writes the chosen statuses and millisecond
 * bounds back to the cache and then reports them to the host activity, which onAttach requires to
 * implement the nested listener interface; reset clears only the dialog, not the cache.
 */
package ru.brilalin.audit.fragments.missions;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.fragments.BaseDialogFragment;
import ru.brilalin.audit.fragments.DatePickerDialogFragment;
import ru.brilalin.audit.models.mission.Mission;
import ru.gk.commoncomponents.helpers.DateHelper;

public class CompletedMissionListFiltersFragment extends BaseDialogFragment
        implements DatePickerDialogFragment.DatePickerFragmentListener {

    /**
     * Bundle keys for the saved date bounds, stored as epoch milliseconds, and for the name of the
     * pending typeDate.
     */
    private static final String KEY_DATE_FROM = "KEY_DATE_FROM";
    private static final String KEY_DATE_TO = "KEY_DATE_TO";
    private static final String KEY_TYPE_DATE = "KEY_TYPE_DATE";
    /**
     * Day, month and two-digit year separated by dots; both date fields use this pattern.
     */
    private static final String DATE_FORMAT = "dd.MM.yy";

    /**
     * Set from the host activity in onAttach and cleared in onDetach; while it is null, Save skips
     * both the cache update and the callback.
     */
    private CompletedMissionListFiltersFragmentListener listener;

    private CheckBox checkBoxResponded;
    private CheckBox checkBoxInReview;
    private CheckBox checkBoxPartiallyRejected;
    private CheckBox checkBoxFinallyRejected;
    private CheckBox checkBoxConfirmed;
    private CheckBox checkBoxChecked;
    private CheckBox checkBoxVerified;
    private CheckBox checkBoxPaid;
    private CheckBox checkBoxRejectedByAgent;

    private EditText editTextDateFrom;
    private EditText editTextDateTo;

    private View btnReset;
    private View btnSave;

    /**
     * Null means that side of the range is unbounded; a non-null value is sent on as epoch
     * milliseconds.
     */
    private Date dateFrom = null;
    private Date dateTo = null;

    /**
     * Records which date field the currently open picker belongs to. onDateSet routes the result
     * by this value alone, so any value other than enDateFrom, including null, writes the end
     * date.
     */
    private TypeDate typeDate;
    private enum TypeDate {
        enDateFrom,
        enDateTo
    }

    /**
     * Both date fields share this listener, and any view other than the from-field is treated as
     * the to-field.
     */
    private View.OnClickListener dateEditTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == editTextDateFrom) {
                typeDate = TypeDate.enDateFrom;
            } else {
                typeDate = TypeDate.enDateTo;
            }

            showDatePicker();
        }
    };

    /**
     * Routes the same way as the click listener, but only on gaining focus; losing focus does
     * nothing.
     */
    private View.OnFocusChangeListener dateEditTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v == editTextDateFrom) {
                    typeDate = TypeDate.enDateFrom;
                } else {
                    typeDate = TypeDate.enDateTo;
                }

                showDatePicker();
            }
        }
    };

    /**
     * The dialog is dismissed even when no listener is attached, and in that case the chosen
     * filters are discarded without touching the cache.
     */
    private View.OnClickListener saveFiltersButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();

            if (listener != null) {
                loadMissionsWithFilters();
            }

            dismiss();
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored dates take priority: onActivityCreated fills from the cache only on first
        // creation.
        if (savedInstanceState != null) {
            // Dates are saved only when set, so restore only those present
            if (savedInstanceState.containsKey(KEY_DATE_FROM)) {
                // The default of 0 is never used, because the key's presence was checked first.
                dateFrom = new Date(savedInstanceState.getLong(KEY_DATE_FROM, 0));
            }
            if (savedInstanceState.containsKey(KEY_DATE_TO)) {
                dateTo = new Date(savedInstanceState.getLong(KEY_DATE_TO, 0));
            }
            if (savedInstanceState.containsKey(KEY_TYPE_DATE)) {
                // valueOf relies on the stored string being a name written by onSaveInstanceState,
                // which matches a TypeDate constant.
                typeDate = TypeDate.valueOf(savedInstanceState.getString(KEY_TYPE_DATE));
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filters_complete_task, container, false);

        this.checkBoxResponded = (CheckBox) view.findViewById(R.id.filters_report_responded);
        this.checkBoxInReview = (CheckBox) view.findViewById(R.id.filters_report_in_review);
        this.checkBoxPartiallyRejected = (CheckBox) view.findViewById(R.id.filters_report_partially_rejected);
        this.checkBoxFinallyRejected = (CheckBox) view.findViewById(R.id.filters_report_finally_rejected);
        this.checkBoxConfirmed = (CheckBox) view.findViewById(R.id.filters_report_confirmed);
        this.checkBoxChecked = (CheckBox) view.findViewById(R.id.filters_report_checked);
        this.checkBoxVerified = (CheckBox) view.findViewById(R.id.filters_report_verified);
        this.checkBoxPaid = (CheckBox) view.findViewById(R.id.filters_report_paid);
        this.checkBoxRejectedByAgent = (CheckBox) view.findViewById(R.id.filters_report_rejected_by_agent);

        editTextDateFrom = (EditText) view.findViewById(R.id.edit_text_date_from);
        editTextDateFrom.setOnClickListener(dateEditTextClickListener);
        editTextDateFrom.setOnFocusChangeListener(dateEditTextFocusChangeListener);
        // The date fields are not focusable, so tapping one opens the picker instead of the soft
        // keyboard, and their text is set only by code.
        editTextDateFrom.setFocusable(false);
        editTextDateFrom.setClickable(true);

        editTextDateTo = (EditText) view.findViewById(R.id.edit_text_date_to);
        editTextDateTo.setOnClickListener(dateEditTextClickListener);
        editTextDateTo.setOnFocusChangeListener(dateEditTextFocusChangeListener);
        editTextDateTo.setFocusable(false);
        editTextDateTo.setClickable(true);

        btnReset = view.findViewById(R.id.filters_comptask_btn_reset);
        // Reset clears the checkboxes, the stored dates and the visible date text. It leaves
        // typeDate and the filters cache as they are, so the cache changes only when Save is
        // pressed.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxResponded.setChecked(false);
                checkBoxInReview.setChecked(false);
                checkBoxPartiallyRejected.setChecked(false);
                checkBoxFinallyRejected.setChecked(false);
                checkBoxConfirmed.setChecked(false);
                checkBoxChecked.setChecked(false);
                checkBoxVerified.setChecked(false);
                checkBoxPaid.setChecked(false);
                checkBoxRejectedByAgent.setChecked(false);

                dateFrom = null;
                dateTo = null;

                editTextDateFrom.setText(null);
                editTextDateTo.setText(null);
            }
        });

        btnSave = view.findViewById(R.id.filters_comptask_btn_save);
        btnSave.setOnClickListener(saveFiltersButtonClickedListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only on first creation and only for a bound not already set. The cache holds epoch
        // milliseconds, which are wrapped in a Date and shown in DATE_FORMAT.
        if (savedInstanceState == null && dateFrom == null && dataManager.getFiltersCache().getCompletedMissionStartDateFilter() != null) {
            dateFrom = new Date(dataManager.getFiltersCache().getCompletedMissionStartDateFilter());
            editTextDateFrom.setText(formatDateString(dateFrom, DATE_FORMAT));
        }

        if (savedInstanceState == null && dateTo == null && dataManager.getFiltersCache().getCompletedMissionEndDateFilter() != null) {
            dateTo = new Date(dataManager.getFiltersCache().getCompletedMissionEndDateFilter());
            editTextDateTo.setText(formatDateString(dateTo, DATE_FORMAT));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Statuses come from the cache only when there is no saved state, so they do not override
        // checkbox states restored from saved state. Boxes are only ticked here, never cleared,
        // and a status value that matches no case is ignored.
        if (savedInstanceState == null && dataManager.getFiltersCache().getCompletedMissionStatusesFilter() != null) {
            for (Integer status : dataManager.getFiltersCache().getCompletedMissionStatusesFilter()) {

                switch (status.intValue()) {
                    case (Mission.STATUS_RESPONDED):
                        checkBoxResponded.setChecked(true);
                        break;
                    case (Mission.STATUS_IN_REVIEW):
                        checkBoxInReview.setChecked(true);
                        break;
                    case (Mission.STATUS_PARTIALLY_REJECTED):
                        checkBoxPartiallyRejected.setChecked(true);
                        break;
                    case (Mission.STATUS_FINALLY_REJECTED):
                        checkBoxFinallyRejected.setChecked(true);
                        break;
                    case (Mission.STATUS_CONFIRMED):
                        checkBoxConfirmed.setChecked(true);
                        break;
                    // The box named checkBoxChecked stands for STATUS_PARTIALLY_CHECKED, the same
                    // pairing loadMissionsWithFilters uses when reading it back.
                    case (Mission.STATUS_PARTIALLY_CHECKED):
                        checkBoxChecked.setChecked(true);
                        break;
                    case (Mission.STATUS_VERIFIED):
                        checkBoxVerified.setChecked(true);
                        break;
                    case (Mission.STATUS_PAID):
                        checkBoxPaid.setChecked(true);
                        break;
                    case (Mission.STATUS_REJECTED_BY_AGENT):
                        checkBoxRejectedByAgent.setChecked(true);
                        break;

                    default:
                        break;
                }

            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that lacks the listener fails at once, rather than later when
        // Save is pressed.
        try {
            listener = (CompletedMissionListFiltersFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + CompletedMissionListFiltersFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the reference dropped, a Save after detachment skips the cache write and the
        // callback instead of calling the detached activity.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (dateFrom != null) {
            outState.putLong(KEY_DATE_FROM, dateFrom.getTime());
        }

        if (dateTo != null) {
            outState.putLong(KEY_DATE_TO, dateTo.getTime());
        }

        // Saving typeDate lets a picker that is open during recreation still deliver its date to
        // the right field.
        if (typeDate != null) {
            outState.putString(KEY_TYPE_DATE, typeDate.name());
        }
    }

    //============== DatePickerFragmentListener ===============
    @Override
    public void onDateSet(Date date, String tag) {
        // The tag argument is not consulted; the target field is chosen by typeDate, which was set
        // just before the picker was shown.
        if (typeDate == TypeDate.enDateFrom) {
            dateFrom = date;
            editTextDateFrom.setText( formatDateString(dateFrom, DATE_FORMAT) );
        } else {
            dateTo = date;
            editTextDateTo.setText( formatDateString(dateTo, DATE_FORMAT) );
        }
    }

    private void showDatePicker() {

        hideSoftKeyboard();

        // The picker gets its starting value under the key timestamp: the field's current date if
        // one is set, otherwise the current time.
        Bundle bundle = new Bundle();

        if (typeDate == TypeDate.enDateFrom) {
            if (dateFrom != null) {
                bundle.putLong("timestamp", dateFrom.getTime());
            } else {
                bundle.putLong("timestamp", new Date().getTime());
            }
        } else {
            if (dateTo != null) {
                bundle.putLong("timestamp", dateTo.getTime());
            } else {
                bundle.putLong("timestamp", new Date().getTime());
            }
        }

        DatePickerDialogFragment datePickerFragment = new DatePickerDialogFragment();
        datePickerFragment.setArguments(bundle);
        // Shown through the child fragment manager, so the picker is nested in this dialog rather
        // than in the host activity.
        datePickerFragment.show(getChildFragmentManager(), null);
    }

    /**
     * Both date fields format through DateHelper with the same pattern via this wrapper.
     */
    private String formatDateString(Date date, String formatString) {
        return DateHelper.formatDateWithPattern(date, formatString);
    }

    private void loadMissionsWithFilters() {

        // Statuses are collected in checkbox order, and with nothing ticked the list is empty
        // rather than null.
        List<Integer> statuses = new ArrayList<>();

        if (checkBoxResponded.isChecked()) {
            statuses.add(Mission.STATUS_RESPONDED);
        }

        if (checkBoxInReview.isChecked()) {
            statuses.add(Mission.STATUS_IN_REVIEW);
        }

        if (checkBoxPartiallyRejected.isChecked()) {
            statuses.add(Mission.STATUS_PARTIALLY_REJECTED);
        }

        if (checkBoxFinallyRejected.isChecked()) {
            statuses.add(Mission.STATUS_FINALLY_REJECTED);
        }

        if (checkBoxConfirmed.isChecked()) {
            statuses.add(Mission.STATUS_CONFIRMED);
        }

        if (checkBoxChecked.isChecked()) {
            statuses.add(Mission.STATUS_PARTIALLY_CHECKED);
        }

        if (checkBoxVerified.isChecked()) {
            statuses.add(Mission.STATUS_VERIFIED);
        }

        if (checkBoxPaid.isChecked()) {
            statuses.add(Mission.STATUS_PAID);
        }

        if (checkBoxRejectedByAgent.isChecked()) {
            statuses.add(Mission.STATUS_REJECTED_BY_AGENT);
        }

        // An unset bound becomes null, so the cache and the listener get no bound on that side.
        // For example, setting only a from-date gives a start in milliseconds and a null end.
        Long startDate = (dateFrom == null) ? null : dateFrom.getTime();
        Long endDate = (dateTo == null) ? null : dateTo.getTime();

        // The cache is written before the listener is called, so the list screen, which reads its
        // filters from this cache on each load, sees the same values.
        dataManager.getFiltersCache().setCompletedMissionStatusesFilter(statuses);
        dataManager.getFiltersCache().setCompletedMissionStartDateFilter(startDate);
        dataManager.getFiltersCache().setCompletedMissionEndDateFilter(endDate);

        // The Save handler calls this method only after checking that listener is non-null.
        listener.onCompletedMissionsFiltersChanged(statuses, startDate, endDate);
    }


    /**
     * The host activity implements this interface. The statuses use the Mission status constants,
     * and the dates are epoch milliseconds or null.
     */
    public interface CompletedMissionListFiltersFragmentListener {
        void onCompletedMissionsFiltersChanged(List<Integer> statuses, Long missionDateFrom, Long missionDateTo);
    }
}
