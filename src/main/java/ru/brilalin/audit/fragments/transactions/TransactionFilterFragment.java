/*
 * Shows a dialog for choosing transaction filters: six status checkboxes plus optional from and to
 * dates. On first creation, the initial values come from the data manager's filters cache. After
 * recreation, the dates and the picker target come from the saved-instance bundle. Tapping a date
 * field records which date is being edited in typeDate and opens a DatePickerDialogFragment, and
 * onDateSet writes the picked date into that field. Apply stores the statuses and timestamps in
 * the cache, notifies the host activity and closes the dialog; reset only clears the controls.
 */
package ru.brilalin.audit.fragments.transactions;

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
import ru.brilalin.audit.models.Transaction;
import ru.gk.commoncomponents.helpers.DateHelper;

public class TransactionFilterFragment extends BaseDialogFragment
                                       implements DatePickerDialogFragment.DatePickerFragmentListener {

  private static final String KEY_DATE_FROM = "KEY_DATE_FROM";
  private static final String KEY_DATE_TO = "KEY_DATE_TO";
  private static final String KEY_TYPE_DATE = "KEY_TYPE_DATE";

  /**
   * Dates are shown as two-digit day, two-digit month and two-digit year separated by dots.
   */
  private static final String DATE_FORMAT = "dd.MM.yy";

  /**
   * Names the date field the picker will fill; onDateSet chooses the field from this value and
   * ignores its tag argument.
   */
  private enum TypeDate{
    enDateFrom,
    enDateTo
  }

  private CheckBox checkBoxNew;
  private CheckBox checkBoxSuccess;
  private CheckBox checkBoxInProgress;
  private CheckBox checkBoxAccrued;
  private CheckBox checkBoxError;
  private CheckBox checkBoxRejected;

  private EditText editTextDateFrom;
  private EditText editTextDateTo;

  private Date dateFrom = null;
  private Date dateTo = null;

  /**
   * Set before the picker opens and saved with the instance state, so a picker result that arrives
   * after recreation still reaches the right field.
   */
  private TypeDate typeDate;

  public interface TransactionFilterFragmentListener {
    /**
     * Dates arrive as epoch milliseconds, or null when not set; the status list may be empty when
     * no box is checked.
     */
    void onTransactionFiltersChanged(List<Integer> selectedStatuses, Long dateFrom, Long dateTo);
  }

  private TransactionFilterFragmentListener listener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if(savedInstanceState!=null){
      // dates are saved only when they were set
      if (savedInstanceState.containsKey(KEY_DATE_FROM))
        dateFrom = new Date(savedInstanceState.getLong(KEY_DATE_FROM,0));
      if (savedInstanceState.containsKey(KEY_DATE_TO))
        dateTo = new Date(savedInstanceState.getLong(KEY_DATE_TO,0));
      if (savedInstanceState.containsKey(KEY_TYPE_DATE))
        typeDate = TypeDate.valueOf(savedInstanceState.getString(KEY_TYPE_DATE));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_transaction_filter, container, false);

    checkBoxNew = (CheckBox) v.findViewById(R.id.transaction_filter_checkbox_new);
    checkBoxSuccess = (CheckBox) v.findViewById(R.id.transaction_filter_checkbox_success);
    checkBoxInProgress = (CheckBox) v.findViewById(R.id.transaction_filter_checkbox_in_progress);
    checkBoxAccrued = (CheckBox) v.findViewById(R.id.transaction_filter_checkbox_accrued);
    checkBoxError = (CheckBox) v.findViewById(R.id.transaction_filter_checkbox_error);
    checkBoxRejected = (CheckBox) v.findViewById(R.id.transaction_filter_checkbox_rejected);

    editTextDateFrom = (EditText) v.findViewById(R.id.edit_text_date_from);
    editTextDateFrom.setOnClickListener(dateEditTextClickListener);
    editTextDateFrom.setOnFocusChangeListener(dateEditTextFocusChangeListener);
    // The date fields cannot take focus, so no keyboard opens and a click opens the picker
    // instead.
    editTextDateFrom.setFocusable(false);
    editTextDateFrom.setClickable(true);

    editTextDateTo = (EditText) v.findViewById(R.id.edit_text_date_to);
    editTextDateTo.setOnClickListener(dateEditTextClickListener);
    editTextDateTo.setOnFocusChangeListener(dateEditTextFocusChangeListener);
    editTextDateTo.setFocusable(false);
    editTextDateTo.setClickable(true);

    View btnCancel = v.findViewById(R.id.filters_comptask_btn_reset);
    // Reset clears the controls and dates but leaves the cache untouched; the cache changes only
    // when Apply is pressed.
    btnCancel.setOnClickListener(v1 -> {
        checkBoxNew.setChecked(false);
        checkBoxSuccess.setChecked(false);
        checkBoxInProgress.setChecked(false);
        checkBoxAccrued.setChecked(false);
        checkBoxError.setChecked(false);
        checkBoxRejected.setChecked(false);
        dateFrom = null;
        dateTo = null;
        editTextDateFrom.setText(null);
        editTextDateTo.setText(null);
    });
    View btnApply = v.findViewById(R.id.filters_comptask_btn_save);
    btnApply.setOnClickListener(saveFiltersButtonClickedListener);

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The cache fills the dates only on first creation; after recreation they come from saved state.
    if(savedInstanceState == null && dateFrom == null && dataManager.getFiltersCache().getTransactionsStartDateFilter() != null) {
      // The cache stores epoch milliseconds, which are turned into a Date and shown in
      // DATE_FORMAT.
      dateFrom = new Date(dataManager.getFiltersCache().getTransactionsStartDateFilter());
      editTextDateFrom.setText(formatDateString(dateFrom, DATE_FORMAT));

    }
    if(savedInstanceState == null && dateTo == null && dataManager.getFiltersCache().getTransactionsEndDateFilter() != null) {
      dateTo = new Date(dataManager.getFiltersCache().getTransactionsEndDateFilter());
      editTextDateTo.setText(formatDateString(dateTo, DATE_FORMAT));
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Statuses come from the cache only on first creation; after recreation the checkboxes keep
    // the state restored by super.onViewStateRestored.
    if (savedInstanceState == null && dataManager.getFiltersCache().getTransactionsStatusesFilter()!=null) {
      for (Integer statusCode : dataManager.getFiltersCache().getTransactionsStatusesFilter()) {
        // A code that matches none of the six cases is ignored.
        switch (statusCode) {
          case Transaction.STATUS_SUCCESS:
            checkBoxSuccess.setChecked(true);
            break;
          case Transaction.STATUS_IN_PROGRESS:
            checkBoxInProgress.setChecked(true);
            break;
          case Transaction.STATUS_ERROR:
            checkBoxError.setChecked(true);
            break;
          case Transaction.STATUS_ACCRUED:
            checkBoxAccrued.setChecked(true);
            break;
          case Transaction.STATUS_NEW:
            checkBoxNew.setChecked(true);
            break;
          case Transaction.STATUS_REJECTED:
            checkBoxRejected.setChecked(true);
            break;
        }
      }
    }

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement the listener; otherwise attaching fails with a
      // ClassCastException that names the activity.
      listener = (TransactionFilterFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement " + TransactionFilterFragmentListener.class.getName());
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so that Apply after detaching skips the cache and the notification.
    listener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only values that are set are written, which lets onCreate tell "not set" from a missing key.
    if (dateFrom != null) outState.putLong(KEY_DATE_FROM, dateFrom.getTime());
    if (dateTo != null) outState.putLong(KEY_DATE_TO, dateTo.getTime());
    if (typeDate != null) outState.putString(KEY_TYPE_DATE, typeDate.name());
  }

  @Override
  public void onDateSet(Date date, String tag) {
    // Any typeDate other than enDateFrom, including null, fills the to date.
    if(typeDate == TypeDate.enDateFrom) {
      dateFrom = date;
      editTextDateFrom.setText(formatDateString(dateFrom, DATE_FORMAT));
    } else {
      dateTo = date;
      editTextDateTo.setText(formatDateString(dateTo, DATE_FORMAT));
    }
  }

  private View.OnClickListener dateEditTextClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {

      // Any view other than the from field counts as the to field.
      if(view == editTextDateFrom) typeDate = TypeDate.enDateFrom;
      else typeDate = TypeDate.enDateTo;

      showDatePicker();

    }
  };

  private View.OnFocusChangeListener dateEditTextFocusChangeListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
      // Acts only when focus is gained, and since both fields are made non-focusable the click
      // listener is the usual path.
      if(hasFocus) {
        if (view == editTextDateFrom) typeDate = TypeDate.enDateFrom;
        else typeDate = TypeDate.enDateTo;

        showDatePicker();
      }
    }
  };

  private View.OnClickListener saveFiltersButtonClickedListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      hideSoftKeyboard();
      // Without a listener the filters are neither cached nor sent, but the dialog still closes.
      if (listener != null) {
        loadTransactionsWithFilters();
      }
      dismiss();
    }
  };

  private void showDatePicker(){
    hideSoftKeyboard();

    Bundle args = new Bundle();
    // The picker opens at the chosen date, or at the current time when none is set, passed as
    // epoch milliseconds under "timestamp".
    if(typeDate == TypeDate.enDateFrom) {
      if (dateFrom!=null)
        args.putLong("timestamp",dateFrom.getTime());
      else
        args.putLong("timestamp",new Date().getTime());
    }
    else {
      if (dateTo!=null)
        args.putLong("timestamp",dateTo.getTime());
      else
        args.putLong("timestamp",new Date().getTime());
    }

    DatePickerDialogFragment dpdFragment = new DatePickerDialogFragment();
    dpdFragment.setArguments(args);
    dpdFragment.show(getChildFragmentManager(), null);
  }

  private String formatDateString(Date date, final String dataFormat) {
    return DateHelper.formatDateWithPattern(date, dataFormat);
  }

  private void loadTransactionsWithFilters() {
    // Codes are added in checkbox order: New, Success, In progress, Accrued, Error, Rejected.
    // Checking Error and New gives the list [STATUS_NEW, STATUS_ERROR].
    List<Integer> selectedStatusCodes = new ArrayList<>();
    if (checkBoxNew.isChecked()) {
      selectedStatusCodes.add(Transaction.STATUS_NEW);
    }
    if (checkBoxSuccess.isChecked()) {
      selectedStatusCodes.add(Transaction.STATUS_SUCCESS);
    }
    if (checkBoxInProgress.isChecked()) {
      selectedStatusCodes.add(Transaction.STATUS_IN_PROGRESS);
    }
    if (checkBoxAccrued.isChecked()) {
      selectedStatusCodes.add(Transaction.STATUS_ACCRUED);
    }
    if (checkBoxError.isChecked()) {
      selectedStatusCodes.add(Transaction.STATUS_ERROR);
    }
    if (checkBoxRejected.isChecked()) {
      selectedStatusCodes.add(Transaction.STATUS_REJECTED);
    }
    Long dateFromTimestamp = dateFrom == null ? null : dateFrom.getTime();
    Long dateToTimestamp = dateTo == null ? null : dateTo.getTime();

    // The cache is written before the listener is called, so reopening the dialog shows these
    // values.
    dataManager.getFiltersCache().setTransactionsStatusesFilter(selectedStatusCodes);
    dataManager.getFiltersCache().setTransactionsStartDateFilter(dateFromTimestamp);
    dataManager.getFiltersCache().setTransactionsEndDateFilter(dateToTimestamp);

    listener.onTransactionFiltersChanged(selectedStatusCodes, dateFromTimestamp, dateToTimestamp);
  }

}
