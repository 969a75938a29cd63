/*
 * Shows one goods group as a caption plus one numeric input row per item, and feeds answer edits
 * back into the mission completion check. onActivityCreated styles the caption and starts a fetch
 * only when no group is held yet. The request callback hides the progress state and passes the
 * result to setGoodsGroup, which stores it and rebuilds every row through updateUI. Each row's
 * text watcher calls onGoodsGroupGoodTextAnswerChanged, which reruns the completion check.
 */
package ru.brilalin.audit.fragments.mission;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.mission.GoodsGroup;
import ru.brilalin.audit.models.mission.GoodsGroupGood;
import ru.brilalin.audit.other.GoodsGroupGoodTextWatcher;

/**
 * Implements the watcher listener so that the GoodsGroupGoodTextWatcher attached to each row can
 * call back into this fragment after an answer edit.
 */
public class PromoGoodsGroupFragment extends MissionStatusCheckerFragment implements GoodsGroupGoodTextWatcher.GoodsGroupGoodTextWatcherListener {
    /**
     * The key string names a task, but under it the saved state holds the goods group identifier.
     */
    private static final String KEY_TASK_IDENTIFIER = "KEY_TASK_IDENTIFIER";
    private static final String KEY_GOODS_TYPE = "KEY_GOODS_TYPE";

    private String goodsGroupIdentifier;
    private int goodsType;

    /**
     * Wrapper around the row list. showProgressBar sets it to INVISIBLE and hideProgressBar sets
     * it back to VISIBLE.
     */
    private View contentFrame;
    private TextView tvGoodsGroupCaption;
    private ScrollView scrollView;
    private ViewGroup scrollViewContent;

    /**
     * Null until the fetch callback delivers a result. While it is null, updateUI only clears the
     * rows and checkMissionCompletion returns early.
     */
    private GoodsGroup goodsGroup;

    /**
     * goodsType picks the input hint for every row. The group identifier and goodsType are written
     * to the saved state, in onSaveInstanceState.
     */
    public static PromoGoodsGroupFragment newInstance(String missionIdentifier,
                                                      String goodsGroupIdentifier,
                                                      int goodsType,
                                                      int flags) {
        PromoGoodsGroupFragment fragment = new PromoGoodsGroupFragment();
        fragment.setMissionIdentifier(missionIdentifier);
        fragment.setGoodsGroupIdentifier(goodsGroupIdentifier);
        fragment.goodsType = goodsType;
        fragment.setDisplayFlags(missionIdentifier, flags);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment take part in the host's options menu, which onActivityCreated asks the
        // host to rebuild.
        setHasOptionsMenu(true);

        // The loaded group is not saved, so after recreation only the identifier and goods type
        // come back here and onActivityCreated fetches the group again.
        if (savedInstanceState != null) {
            setGoodsGroupIdentifier(savedInstanceState.getString(KEY_TASK_IDENTIFIER));
            // Keeps the value set by newInstance if the key is missing from the bundle.
            goodsType = savedInstanceState.getInt(KEY_GOODS_TYPE, goodsType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mission_block, container, false);

        contentFrame = rootView.findViewById(ru.brilalin.R.id.content_frame);
        tvGoodsGroupCaption = rootView.findViewById(R.id.completed_task_counter_text);
        scrollView = rootView.findViewById(R.id.scroll_view);
        scrollViewContent = rootView.findViewById(R.id.scroll_view_content);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The caption is restyled each time the view is created, because onCreateView inflates a
        // fresh TextView whose attributes start from the layout.
        tvGoodsGroupCaption.setBackgroundColor(getResources().getColor(R.color.green_text_color));
        tvGoodsGroupCaption.setTextColor(Color.WHITE);
        tvGoodsGroupCaption.setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.content_horizontal_padding);
        tvGoodsGroupCaption.setPadding(padding, 0, padding, 0);

        // ScrollView then takes focus only when no child wants it, so the row EditTexts can
        // receive focus.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // The fetch starts only when no group is held. If the view is recreated while this
        // instance lives on, the existing group is kept and the rows are simply rebuilt in
        // onViewStateRestored.
        if (goodsGroup == null && goodsGroupIdentifier != null) {
            fetchGoodsGroup();
        }

        // Asks the attached host activity to rebuild its options menu for this screen.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onActivityCreated, so rows are rebuilt from any group already held. While the
        // group is still loading, this only clears the container.
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard so it does not stay open after the user leaves with a row
        // focused.
        hideSoftKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TASK_IDENTIFIER, goodsGroupIdentifier);
        outState.putInt(KEY_GOODS_TYPE, goodsType);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();

        // The null check covers calls made before onCreateView has assigned contentFrame.
        if (contentFrame != null) {
            contentFrame.setVisibility(View.INVISIBLE);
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
        // Reads the string through the application instance rather than the fragment's own
        // context, so it works even when the fragment is detached.
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_complete_promo);
    }

    @Override
    public void onGoodsGroupGoodTextAnswerChanged(GoodsGroupGood goods) {
        // The changed item is not used here; the whole mission status is rechecked after every
        // edit.
        checkMissionCompletion();
    }

    //
    // Accessors
    //

    public void setGoodsGroupIdentifier(String goodsGroupIdentifier) {
        this.goodsGroupIdentifier = goodsGroupIdentifier;
    }

    //
    // Private Methods
    //

    private void setGoodsGroup(GoodsGroup goodsList) {
        this.goodsGroup = goodsList;
        // Rebuilds at once. If the fragment is detached, updateUI returns early, so the group is
        // stored but not shown until the next updateUI call.
        updateUI();
    }

    @Override
    protected void updateUI() {
        // Guards against a callback that arrives after the fragment has left its activity.
        if (getActivity() == null) {
            return;
        }

        // Clear view
        scrollViewContent.removeAllViews();

        // All rows were removed just above, so repeated calls never duplicate them. A null group
        // leaves the container empty and keeps the previous caption text.
        if (goodsGroup != null) {
            tvGoodsGroupCaption.setText(goodsGroup.getCaption());

            // Generate list of views and populate scroll view content
            View view = null;
            // A null item list shows only the caption, but the completion check below still runs.
            List<GoodsGroupGood> goodsGroupGoods = goodsGroup.getGoodsGroupGoods();
            if (goodsGroupGoods != null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                Iterator<GoodsGroupGood> iterator = goodsGroupGoods.iterator();
                while (iterator.hasNext()) {
                    GoodsGroupGood goodsGroupGood = iterator.next();
                    view = getView(goodsGroupGood, inflater, scrollViewContent);
                    scrollViewContent.addView(view);
                    // Add divider to the bottom of the view, except the last one
                    if (iterator.hasNext()) {
                        // For n items this adds n rows and n - 1 dividers; three items give row,
                        // divider, row, divider, row.
                        View dividerView = inflater.inflate(R.layout.list_item_divider,
                                scrollViewContent, false);
                        scrollViewContent.addView(dividerView);
                    }
                }
            }

            // Runs after each rebuild so the mission status matches the answers now shown.
            checkMissionCompletion();
        }
    }

    private void checkMissionCompletion() {
        // Both text edits and updateUI reach the parent's status check only through here. It is
        // skipped while detached or before the group has loaded.
        if (getActivity() == null || goodsGroup == null) {
            return;
        }

        checkMissionStatusAndShowPopupButtonIfNeeded();
    }

    /**
     * Inflates a fresh row for one item. The layout also holds radio and spinner inputs, but this
     * screen shows only the numeric text input.
     */
    private View getView(final GoodsGroupGood goodsGroupGood, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_item_task, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.typeImageView = view.findViewById(ru.brilalin.R.id.image_view);
        viewHolder.statusImageView = view.findViewById(R.id.status_image_view);
        viewHolder.acceptedStatusImageView = view.findViewById(R.id.accepted_status_image_view);
        viewHolder.titleTextView = view.findViewById(ru.brilalin.R.id.title_text);
        viewHolder.accessoryImageView = view.findViewById(R.id.accessory_image_view);
        viewHolder.inputLayoutView = view.findViewById(R.id.task_inputs_layout);
        viewHolder.radioGroup = view.findViewById(R.id.radio_group);
        viewHolder.yesRadioButton = view.findViewById(R.id.radio_yes);
        viewHolder.noRadioButton = view.findViewById(R.id.radio_no);
        viewHolder.answerInputEditText = view.findViewById(R.id.edit_text_answer);
        viewHolder.answerSpinner = view.findViewById(R.id.question_spinner);
        viewHolder.requiredInputIndicator = view.findViewById(R.id.required_input_indicator);

        viewHolder.requiredInputIndicator.setVisibility(goodsGroupGood.isAnswerRequired() ? View.VISIBLE : View.GONE);

        viewHolder.typeImageView.setImageResource(R.drawable.ic_task_question);
        if (isShowAcceptedStatus) {
            // The accepted or rejected icon is set only when accepted-status display is on;
            // otherwise the layout's default image stays.
            viewHolder.acceptedStatusImageView.setImageResource(goodsGroupGood.isAccepted() ? R.drawable.ic_status_indicator : R.drawable.ic_report_indicator_rejected);
        }
        // INVISIBLE, rather than GONE, keeps the row layout the same whether or not the answered
        // mark shows.
        viewHolder.statusImageView.setVisibility(isShowCompletionStatus && goodsGroupGood.isAnswered() ? View.VISIBLE : View.INVISIBLE);
        viewHolder.titleTextView.setText(goodsGroupGood.getName());

        viewHolder.inputLayoutView.setVisibility(View.VISIBLE);
        viewHolder.radioGroup.setVisibility(View.GONE);
        viewHolder.answerInputEditText.setVisibility(View.VISIBLE);
        viewHolder.answerSpinner.setVisibility(View.GONE);
        // Hint depends on goods type: 0 - sum, 1 - quantity, 2 - weight
        switch (goodsType){
            case 0:
                viewHolder.answerInputEditText.setHint(R.string.question_enter_sum);
                break;
            case 1:
                viewHolder.answerInputEditText.setHint(R.string.question_enter_quantity);
                break;
            case 2:
                viewHolder.answerInputEditText.setHint(R.string.question_enter_weight);
                break;
            default:
                // Any other goodsType leaves the input without a hint.
                break;
        }
        // Allows digits and one decimal point, so an answer such as 12.5 can be typed.
        viewHolder.answerInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (isShowCompletionStatus && goodsGroupGood.getTextAnswer() != null) {
            // The text is set before the watcher is attached below, so restoring a saved answer
            // does not fire the watcher or a completion check for each row.
            viewHolder.answerInputEditText.setText(goodsGroupGood.getTextAnswer());
        }

        if(viewHolder.answerInputEditText.getTag() != null && viewHolder.answerInputEditText.getTag() instanceof GoodsGroupGoodTextWatcher)
        {
            GoodsGroupGoodTextWatcher textWatcher = (GoodsGroupGoodTextWatcher) viewHolder.answerInputEditText.getTag();
            viewHolder.answerInputEditText.removeTextChangedListener(textWatcher);
        }
        // Each row gets its own watcher, bound to its item and its status icon. Edits are applied
        // to that item and can toggle that row's mark.
        viewHolder.answerInputEditText.addTextChangedListener(new GoodsGroupGoodTextWatcher(goodsGroupGood, viewHolder.statusImageView, this));
        viewHolder.answerInputEditText.setEnabled(isEditingEnabled);

        viewHolder.yesRadioButton.setEnabled(isEditingEnabled);
        viewHolder.noRadioButton.setEnabled(isEditingEnabled);
        // The radio buttons and spinner are hidden, but they still follow the editing flag.
        viewHolder.answerSpinner.setEnabled(isEditingEnabled);

        // Accessory button
        if (goodsGroupGood.getMeasureUnit() != null && goodsGroupGood.getPlannedValue().intValue() > 0) {
            viewHolder.accessoryImageView.setVisibility(View.VISIBLE);
            viewHolder.accessoryImageView.setImageResource(R.drawable.ic_info_outline_black_24dp);
            // The formatted planned-value text goes into the button's tag, where the shared click
            // listener reads it back.
            String tag = getString(R.string.question_promo_goods_group_good_planned_value_format, goodsGroupGood.getPlannedValue(), goodsGroupGood.getMeasureUnit());
            viewHolder.accessoryImageView.setTag(tag);
            viewHolder.accessoryImageView.setOnClickListener(infoButtonClickedListener);
        } else {
            viewHolder.accessoryImageView.setVisibility(View.GONE);
            // Clearing the tag and listener keeps the hidden button from carrying stale text.
            viewHolder.accessoryImageView.setTag(null);
            viewHolder.accessoryImageView.setOnClickListener(null);
        }

        return view;
    }

    /**
     * One listener is shared by all rows. Each row's text comes only from the clicked view's tag,
     * and a null tag shows nothing.
     */
    private View.OnClickListener infoButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            if (tag != null) {
                showInfoPopupDialog(tag);
            }
        }
    };

    //
    // Requests
    //

    private void fetchGoodsGroup() {
        // The content frame stays hidden until the callback calls hideProgressBar.
        showProgressBar();
        GetGoodsGroupCallback callback = new GetGoodsGroupCallback(PromoGoodsGroupFragment.this);
        // The callback, created with this fragment as its referent, is the path by which the
        // result reaches setGoodsGroup.
        getDataManager().getGoodsGroup(goodsGroupIdentifier, callback);
    }

    //
    // View holder
    //

    private static class ViewHolder {
        /**
         * Holds view lookups for one row only. A new holder is made per inflated row and is not
         * stored on the view.
         */
        public ImageView typeImageView;
        public ImageView statusImageView;
        public ImageView acceptedStatusImageView;
        public TextView titleTextView;
        public ImageView accessoryImageView;
        public View inputLayoutView;
        public RadioGroup radioGroup;
        public RadioButton yesRadioButton;
        public RadioButton noRadioButton;
        public EditText answerInputEditText;
        public Spinner answerSpinner;
        public View requiredInputIndicator;
    }

    //
    // Request Callbacks
    //

    private static class GetGoodsGroupCallback extends FragmentRequestCallback<GoodsGroup, PromoGoodsGroupFragment> {
        public GetGoodsGroupCallback(PromoGoodsGroupFragment referent) {
            super(referent);
        }

        @Override
        public void done(GoodsGroup result, Exception exception) {
            // The progress state is hidden on both outcomes. On failure no group is set and the
            // exception's localized message is shown instead.
            getReferent().hideProgressBar();
            if (exception == null) {
                // A null result with no exception clears the group, which leaves the rows empty.
                getReferent().setGoodsGroup(result);
            } else {
                getReferent().showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }
}
