/*
 * Two buttons forward the user's choice to the parent fragment through
 * LocationSelectorDialogFragmentListener, then close the dialog. The buttons are found in
 * onCreateView and get their listeners in onActivityCreated. A parent that is missing or does not
 * implement the interface only produces a printed stack trace, and the dialog closes either way.
 */
package ru.brilalin.audit.fragments.missions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.brilalin.audit.R;
import ru.brilalin.audit.fragments.BaseDialogFragment;

/**
 * Класс, реализующий всплывающий диалог для выбора метода
 * получения текущего местоположения.
 */
public class LocationSelectorDialogFragment extends BaseDialogFragment {

    private View btnGpsLocation;
    private View btnCustomLocation;

    private View.OnClickListener btnGpsLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A ClassCastException from a parent that does not implement the interface, or a
            // NullPointerException when there is no parent fragment, is caught here. In both cases
            // the click only dismisses the dialog.
            try {
                ((LocationSelectorDialogFragmentListener) getParentFragment()).onGpsLocationButtonClicked();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismiss();
        }
    };

    private View.OnClickListener btnCustomLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ((LocationSelectorDialogFragmentListener) getParentFragment()).onCustomLocationButtonClicked();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_selector_dialog, container, false);

        this.btnGpsLocation = view.findViewById(R.id.btn_gps_location);
        this.btnCustomLocation = view.findViewById(R.id.btn_custom_location);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        btnGpsLocation.setOnClickListener(btnGpsLocationClickListener);
        btnCustomLocation.setOnClickListener(btnCustomLocationClickListener);
    }


    /**
     * The parent fragment that shows this dialog implements this interface, not the activity.
     */
    public interface LocationSelectorDialogFragmentListener {
        void onGpsLocationButtonClicked();
        void onCustomLocationButtonClicked();
    }

}
