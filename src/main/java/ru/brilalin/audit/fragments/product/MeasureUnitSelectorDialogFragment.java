/*
 * Dialog that lets the user choose one measure unit from a list passed in its arguments.
 * newInstance stores the parcelable unit list and the preselected position, and onCreateDialog
 * maps the units to their names for a single-choice list. A tap reads the unit at the tapped index
 * from the arguments, reports it to the parent fragment if that fragment implements
 * MeasureUnitSelectorDialogFragmentListener, and dismisses; Cancel only dismisses. Because its
 * state lives in the arguments, the dialog can be rebuilt after recreation.
 */
package ru.brilalin.audit.fragments.product;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.product.BaseProduct;

public class MeasureUnitSelectorDialogFragment extends DialogFragment {
    public static final String KEY_SELECTED_MEASURE_UNIT = "KEY_SELECTED_MEASURE_UNIT";
    public static final String KEY_MEASURE_UNITS = "KEY_MEASURE_UNITS";

    public interface MeasureUnitSelectorDialogFragmentListener {
        void onMeasureUnitSelected(BaseProduct.MeasureUnit measureUnit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The position is an index into measureUnits; for example 0 preselects the first unit.
     */
    public static MeasureUnitSelectorDialogFragment newInstance(@NonNull ArrayList<BaseProduct.MeasureUnit> measureUnits, int selectedMeasureUnitPosition) {
        MeasureUnitSelectorDialogFragment fragment = new MeasureUnitSelectorDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_MEASURE_UNITS, measureUnits);
        args.putInt(KEY_SELECTED_MEASURE_UNIT, selectedMeasureUnitPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        ArrayList<BaseProduct.MeasureUnit> measureUnits = args.getParcelableArrayList(KEY_MEASURE_UNITS);
        // Defaults to the first item if the position is absent.
        int selectedMeasureUnitPosition = args.getInt(KEY_SELECTED_MEASURE_UNIT, 0);

        //преобразование списка единиц измерения в массив из их названий
        Collection<String> measureUnitNames;
        // The collected names keep the list order, so index i in the names array is unit i, which
        // the click handler relies on when it maps the tapped index back with units.get(which).
        measureUnitNames = CollectionUtils.collect(measureUnits, new Transformer<BaseProduct.MeasureUnit, String>() {
            @Override
            public String transform(BaseProduct.MeasureUnit input) {
                return input.getName();
            }
        });
        String[] measureUnitsArr = measureUnitNames.toArray(new String[measureUnitNames.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fragment_order_product_select_measure_unit)
                .setSingleChoiceItems(measureUnitsArr, selectedMeasureUnitPosition, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //возврат выбранной единицы измерения
                        ArrayList<BaseProduct.MeasureUnit> units = getArguments().getParcelableArrayList(KEY_MEASURE_UNITS);
                        BaseProduct.MeasureUnit selectedUnit = units.get(which);
                        Fragment parentFragment = getParentFragment();
                        // Only the parent fragment is notified; when the dialog has no parent
                        // fragment, or the parent does not implement the listener, a tap just
                        // closes the dialog.
                        if (parentFragment != null && parentFragment instanceof MeasureUnitSelectorDialogFragmentListener) {
                            ((MeasureUnitSelectorDialogFragmentListener) parentFragment).onMeasureUnitSelected(selectedUnit);
                        }
                        // Dismissed right after the choice, so the single-choice list acts as a
                        // one-tap picker with no confirm button.
                        MeasureUnitSelectorDialogFragment.this.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MeasureUnitSelectorDialogFragment.this.dismiss();
                    }
                });
        return builder.create();
    }
}
