/*
 * Shows a list of incremental promo progress records loaded once through the data manager.
 * onActivityCreated starts the load when no list is held yet, then binds a PromoProgressAdapter to
 * the list view. GetIncrementalPromoProgressCallback hides the progress bar and hands the result
 * to setPromoProgressList, which pushes it into the adapter when one exists. Rows for promos of
 * logical type 1 make their counter titles and values clickable. Every info click goes through
 * btnInfoClickListener, which shows the text stored in the clicked view's tag, and the list,
 * adapter and views are fields shared by the lifecycle methods and the callback.
 */
package ru.brilalin.audit.fragments.missions.incremental;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.models.IncrementalPromoProgress;
import ru.gk.commoncomponents.adapter.ListAdapter;

public class IncrementalPromoProgressFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The three views are looked up here so that the lifecycle methods and the progress-bar
        // overrides can reach them later.
        View content = inflater.inflate(R.layout.fragment_list_view, container, false);

        contentFrame = content.findViewById(ru.brilalin.R.id.content_frame);
        listView = (ListView) content.findViewById(android.R.id.list);
        listEmptyView = (TextView) content.findViewById(android.R.id.empty);

        return content;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is kept as a field, so a loaded list is reused and only a missing one triggers
        // a request. The load starts before the adapter exists, which setPromoProgressList allows
        // for by checking the adapter for null.
        if (promoProgressList == null) {
            loadPromoProgress();
        }

        listEmptyView.setText(R.string.fragment_incremental_promo_progress_empty_text);
        listView.setEmptyView(listEmptyView);

        // The adapter may start with a null list while the request is pending; until items arrive
        // the list shows the empty view set above.
        adapter = new PromoProgressAdapter(getActivity(), promoProgressList);
        listView.setAdapter(adapter);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // This guards against calls made before a view is inflated, while contentFrame is still
        // null. The content stays hidden during loading and is shown again in hideProgressBar.
        if (contentFrame != null) {
            contentFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        if (contentFrame != null) {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getString(R.string.side_menu_item_incremental_promo_progress);
    }

    /**
     * Every info button shares this listener, and so do the counter views of type 1 rows. The text
     * to show travels in the view's tag, and a null tag makes the click do nothing.
     */
    private View.OnClickListener btnInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String detailText = (String) view.getTag();
            if (detailText != null) {
                showInfoPopupDialog(detailText);
            }
        }
    };

    /**
     * Keeps a row's child views on the row itself through setTag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class ViewHolder {
        private TextView tvCustomerPointName;
        private TextView tvExecutionTimeInterval;
        private TextView tvMissionTitle;
        private View     btnInfo;

        private TextView tvPurchasedTitle;
        private TextView tvPurchased;

        private TextView tvExpectedTitle;
        private TextView tvExpected;

        private TextView tvNeededTitle;
        private TextView tvNeeded;

        private TextView tvReceivedReward;
    }

    private class PromoProgressAdapter extends ListAdapter<IncrementalPromoProgress> {

        /**
         * Prints at most two fraction digits and drops trailing zeros; for example 12.5 prints as
         * 12.5, 3.456 as 3.46 and 7.0 as 7.
         */
        private DecimalFormat decimalFormat = new DecimalFormat("#.##");

        public PromoProgressAdapter(Context context, List<IncrementalPromoProgress> items) {
            super(context, items);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;

            // A null convertView means a new row must be inflated and its holder built; otherwise
            // the recycled row already carries its holder in its tag.
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.list_item_incremental_promo_progress, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.tvCustomerPointName = (TextView) view.findViewById(R.id.text_view_customer_point_name);

                viewHolder.tvExecutionTimeInterval = (TextView) view.findViewById(ru.brilalin.R.id.execution_time_interval_text);
                viewHolder.tvMissionTitle = (TextView) view.findViewById(ru.brilalin.R.id.title_text);
                viewHolder.btnInfo = view.findViewById(ru.brilalin.R.id.btn_info);

                viewHolder.tvPurchasedTitle = (TextView) view.findViewById(R.id.text_view_purchased_title);
                viewHolder.tvPurchased = (TextView) view.findViewById(R.id.text_view_purchased);

                viewHolder.tvExpectedTitle = (TextView) view.findViewById(R.id.text_view_expected_title);
                viewHolder.tvExpected = (TextView) view.findViewById(R.id.text_view_expected);

                viewHolder.tvNeededTitle = (TextView) view.findViewById(R.id.text_view_needed_title);
                viewHolder.tvNeeded = (TextView) view.findViewById(R.id.text_view_needed);

                viewHolder.tvReceivedReward = (TextView) view.findViewById(R.id.text_view_received_reward);

                view.setTag(viewHolder);
            }
            else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            IncrementalPromoProgress promoProgress = items.get(position);

            viewHolder.tvCustomerPointName.setText(promoProgress.getCustomerPointName());

            // This stays empty unless the promo is of logical type 1, so the three title formats
            // get the extra total text only for that type.
            String totalText = "";

            viewHolder.tvExecutionTimeInterval.setText(promoProgress.getExecutionTimeIntervalString(R.color.list_item_mission_address_gray_color));
            viewHolder.tvMissionTitle.setText(promoProgress.getMissionName());

            // logical type 1: totals promo
            if (promoProgress.getPromoLogicalType() == 1) {
                totalText = getString(R.string.fragment_incremental_promo_progress_total);
            }

            viewHolder.tvPurchasedTitle.setText(getString(R.string.fragment_incremental_promo_progress_purchased, totalText));
            viewHolder.tvExpectedTitle.setText(getString(R.string.fragment_incremental_promo_progress_expected, totalText));
            viewHolder.tvNeededTitle.setText(getString(R.string.fragment_incremental_promo_progress_needed, totalText));

            viewHolder.tvPurchased.setText(decimalFormat.format(promoProgress.getPurchased()));
            viewHolder.tvExpected.setText(decimalFormat.format(promoProgress.getExpected()));
            viewHolder.tvNeeded.setText(decimalFormat.format(promoProgress.getNeeded()));

            viewHolder.tvReceivedReward.setText(decimalFormat.format(promoProgress.getReceivedReward()));

            // The goods description rides in the button's tag for btnInfoClickListener. The
            // listener is set on every bind because rows are recycled.
            viewHolder.btnInfo.setTag(promoProgress.getGoodsDescription());
            viewHolder.btnInfo.setOnClickListener(btnInfoClickListener);

            // Each counter's detail text goes into the tags of both its title and its value view,
            // so tapping either one opens the same popup. Index 0 is purchased, 1 is expected and
            // 2 is needed.
            if (promoProgress.getPromoLogicalType() == 1) {
                String purchasedText = promoProgress.getCounterDetailText(0);
                viewHolder.tvPurchasedTitle.setTag(purchasedText);
                viewHolder.tvPurchasedTitle.setOnClickListener(btnInfoClickListener);

                viewHolder.tvPurchased.setTag(purchasedText);
                viewHolder.tvPurchased.setOnClickListener(btnInfoClickListener);

                String expectedText = promoProgress.getCounterDetailText(1);
                viewHolder.tvExpectedTitle.setTag(expectedText);
                viewHolder.tvExpectedTitle.setOnClickListener(btnInfoClickListener);

                viewHolder.tvExpected.setTag(expectedText);
                viewHolder.tvExpected.setOnClickListener(btnInfoClickListener);

                String neededText = promoProgress.getCounterDetailText(2);
                viewHolder.tvNeededTitle.setTag(neededText);
                viewHolder.tvNeededTitle.setOnClickListener(btnInfoClickListener);

                viewHolder.tvNeeded.setTag(neededText);
                viewHolder.tvNeeded.setOnClickListener(btnInfoClickListener);
            }
            else {
                // A recycled row may still hold tags and listeners from a type 1 item, so both are
                // cleared to keep these views inert for other types.
                viewHolder.tvPurchasedTitle.setTag(null);
                viewHolder.tvPurchasedTitle.setOnClickListener(null);

                viewHolder.tvPurchased.setTag(null);
                viewHolder.tvPurchased.setOnClickListener(null);

                viewHolder.tvExpectedTitle.setTag(null);
                viewHolder.tvExpectedTitle.setOnClickListener(null);

                viewHolder.tvExpected.setTag(null);
                viewHolder.tvExpected.setOnClickListener(null);

                viewHolder.tvNeededTitle.setTag(null);
                viewHolder.tvNeededTitle.setOnClickListener(null);

                viewHolder.tvNeeded.setTag(null);
                viewHolder.tvNeeded.setOnClickListener(null);
            }

            return view;
        }
    }

    /**
     * Delivers the load result back to the fragment. The progress bar is hidden in either case,
     * then the list is stored on success or the error's localized message is shown.
     */
    private static class GetIncrementalPromoProgressCallback extends FragmentRequestCallback<List<IncrementalPromoProgress>, IncrementalPromoProgressFragment> {

        public GetIncrementalPromoProgressCallback(IncrementalPromoProgressFragment referent) {
            super(referent);
        }

        @Override
        public void done(List<IncrementalPromoProgress> promoProgressList, Exception error) {
            getReferent().hideProgressBar();

            if (error == null) {
                getReferent().setPromoProgressList(promoProgressList);
            }
            else {
                getReferent().showInfoMessage(error.getLocalizedMessage());
            }
        }
    }

    /**
     * The list is stored even when no adapter exists yet, so onActivityCreated can build the
     * adapter from it later.
     */
    private void setPromoProgressList(List<IncrementalPromoProgress> promoProgressList) {
        this.promoProgressList = promoProgressList;

        if (adapter != null) {
            adapter.setItems(promoProgressList);
            adapter.notifyDataSetChanged();
        }

        // Scans for the first item of logical type 1 and stops there. When one is found, the hint
        // about tappable details is shown once per load rather than once per item; a null or empty
        // list shows no hint.
        if (promoProgressList != null) {
            boolean promoTypeTotal = false;
            for (IncrementalPromoProgress promoProgress : promoProgressList) {
                if (promoProgress.getPromoLogicalType() == 1) {
                    promoTypeTotal = true;
                    break;
                }
            }

            if (promoTypeTotal) {
                showInfoMessage(R.string.fragment_incremental_promo_progress_details_hint);
            }
        }
    }

    /**
     * The progress bar is shown before the request so the callback's hideProgressBar pairs with
     * it, and the callback gets this fragment as its referent.
     */
    private void loadPromoProgress() {
        showProgressBar();

        GetIncrementalPromoProgressCallback callback = new GetIncrementalPromoProgressCallback(this);
        getDataManager().getIncrementalPromoProgress(callback);
    }

    /**
     * This stays null until a load succeeds, and its presence is what makes onActivityCreated skip
     * a new request.
     */
    private List<IncrementalPromoProgress> promoProgressList;

    private PromoProgressAdapter adapter;

    private View contentFrame;
    private ListView listView;
    private TextView listEmptyView;
}
