/*
 * Shows the goods answers of one task. It fetches the task and its goods list as two requests
 * keyed by the same task identifier, flattens each item of each Goods into one list of numeric
 * input rows, and offers the task description through a menu item. The task result drives only the
 * info menu item, through setTask. The goods result rebuilds the rows through setGoods and
 * updateUI. Each row's GoodsTextWatcher is bound to its Goods and to the item's position within
 * that Goods, and calls onGoodsTextAnswerChanged to rerun the mission completion check.
 */
package ru.brilalin.audit.fragments.mission;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.mission.Goods;
import ru.brilalin.audit.models.mission.GoodsGroupGood;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.other.GoodsTextWatcher;

public class TaskGoodsFragment extends MissionStatusCheckerFragment implements GoodsTextWatcher.GoodsTextWatcherListener {

    private static final String KEY_TASK_IDENTIFIER = "KEY_TASK_IDENTIFIER";

    private String taskIdentifier;

    private View contentFrame;
    private TextView completedTaskCounterTextView;
    private ScrollView scrollView;
    private ViewGroup scrollViewContent;

    /**
     * Used only for the info menu item and its popup. While it is null, the item is hidden.
     */
    private Task task;
    /**
     * Outer list of Goods, each with its own item list. It is null until the goods callback
     * delivers a result, and no completion check runs while it is null.
     */
    private List<Goods> goodsList;

    //
    // Lifecycle
    //

    public static TaskGoodsFragment newInstance(@NonNull String missionIdentifier, String taskIdentifier, int flags) {
        TaskGoodsFragment fragment = new TaskGoodsFragment();
        fragment.setMissionIdentifier(missionIdentifier);
        fragment.setTaskIdentifier(taskIdentifier);
        fragment.setDisplayFlags(missionIdentifier, flags);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // The task and goods are not saved, so after recreation only the identifier returns
            // here and onActivityCreated fetches both again.
            setTaskIdentifier(savedInstanceState.getString(KEY_TASK_IDENTIFIER));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mission_block, container, false);

        contentFrame = rootView.findViewById(ru.brilalin.R.id.content_frame);
        completedTaskCounterTextView = rootView.findViewById(R.id.completed_task_counter_text);
        scrollView = rootView.findViewById(R.id.scroll_view);
        scrollViewContent = rootView.findViewById(R.id.scroll_view_content);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the visibility saved in onSaveInstanceState, defaulting to VISIBLE. A fetch
            // started below may hide the frame again.
            contentFrame.setVisibility(savedInstanceState.getInt("key_content_visibility", View.VISIBLE));
        }

        // This screen has no caption, so the counter text from the shared layout is removed from
        // the layout.
        completedTaskCounterTextView.setVisibility(View.GONE);

        scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Each fetch is skipped if its data is already held. Each started request hides the
        // content, and each callback shows it again, so the frame becomes visible when whichever
        // result arrives first.
        if (task == null && taskIdentifier != null) {
            fetchTask();
        }

        if (goodsList == null && taskIdentifier != null) {
            fetchGoods();
        }

        // Rebuilds the menu so the info item reflects the current task.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Rebuilds rows from any goods already held. While loading, this only clears the
        // container.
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

        outState.putString(KEY_TASK_IDENTIFIER, taskIdentifier);

        // The visibility is written only once the view exists, and onActivityCreated reads it
        // back.
        if (contentFrame != null) {
            outState.putInt("key_content_visibility", contentFrame.getVisibility());
        }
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
        // Reads the string through the application instance, so it does not need the fragment's
        // own context.
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_complete_promo);
    }

    //
    // Options Menu
    //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the info item. Its visibility is decided in onPrepareOptionsMenu, which runs again
        // after each invalidation.
        inflater.inflate(R.menu.fragment_mission_block, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_mission_block_info);
        if (item != null) {
            // The item shows only once the task has loaded and has at least one description. A
            // null task, or both descriptions null, hides it.
            item.setVisible(task != null && (task.getFullDescription() != null || task.getShortDescription() != null));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_mission_block_info) {
            if (task != null) {
                // Copies the photo array into an ArrayList, or passes null when the task has no
                // photos.
                ArrayList<String> photos = task.getTaskInfoPhotos() != null ? new ArrayList<>(Arrays.asList(task.getTaskInfoPhotos())) : null;
                // The full description is preferred, with the short one as a fallback.
                showInfoPopup(task.getFullDescription() != null ? task.getFullDescription() : task.getShortDescription(), photos);
            }
            // The tap is consumed even when no task has loaded, in which case nothing opens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGoodsTextAnswerChanged(Goods goods) {
        // The changed Goods is not used here; the whole mission status is rechecked after every
        // edit.
        checkMissionCompletion();
    }

    //
    // Accessors
    //

    public void setTaskIdentifier(String taskIdentifier) {
        this.taskIdentifier = taskIdentifier;
    }

    //
    // Private Methods
    //

    private void setTask(Task task) {
        this.task = task;

        // Does not call updateUI, because the rows depend only on goodsList. When attached, it
        // refreshes the menu so the info item can appear.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void setGoods(List<Goods> goodsList) {
        this.goodsList = goodsList;
        // Stores the list and rebuilds all rows. If detached, updateUI returns early and the list
        // waits for the next call.
        updateUI();
    }

    private void showInfoPopup(String description, ArrayList<String> photos) {
        TaskDescriptionDialogFragment.Companion.showTaskDescriptionDialog(getFragmentManager(), description, photos);
    }

    @Override
    protected void updateUI()
    {
        // Guards against a callback that arrives after the fragment has left its activity. Rows
        // are removed first, so repeated calls never duplicate them.
        if (getActivity() == null) {
            return;
        }

        // Clear view
        scrollViewContent.removeAllViews();

        // Generate list of views and populate scroll view content
        if(goodsList!=null)
        {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Rows are flattened: each Goods adds one row per entry in its own list, and i is the
            // entry's index within that Goods, not within the whole screen.
            for(Goods goods: goodsList)
            {
                List<GoodsGroupGood> goodsGroupGoods = goods.getGoodsList();
                // A Goods with a null item list adds no rows.
                if (goodsGroupGoods != null) {
                    View view = null;

                    for (int i = 0; i < goodsGroupGoods.size(); i++)
                    {
                        view = getView(goods, goodsGroupGoods.get(i), i, inflater, scrollViewContent);
                        scrollViewContent.addView(view);
                        // Add divider to the bottom of the view, except the last one
                        if (goodsList.indexOf(goods) != goodsList.size() - 1 || i != goodsGroupGoods.size() - 1) {
                            View dividerView = inflater.inflate(R.layout.list_item_divider,
                                    scrollViewContent, false);
                            scrollViewContent.addView(dividerView);

                        }
                    }
                }
            }
            // Runs after each rebuild, and only once a goods list is held.
            checkMissionCompletion();
        }
    }

    /**
     * The title comes from the item, but the required, accepted, answered and answer state come
     * from the Goods. The last two are looked up by position.
     */
    private View getView(final Goods goods, GoodsGroupGood goodsGroupGood, int position, LayoutInflater inflater, ViewGroup parent) {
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

        // The required marker comes from the Goods, so every item of one Goods shows the same
        // marker.
        viewHolder.requiredInputIndicator.setVisibility(goods.isAnswerRequired() ? View.VISIBLE : View.GONE);

        viewHolder.typeImageView.setImageResource(R.drawable.ic_task_question);
        if (isShowAcceptedStatus) {
            viewHolder.acceptedStatusImageView.setImageResource(goods.isAccepted() ? R.drawable.ic_status_indicator : R.drawable.ic_report_indicator_rejected);
        }
        // The answered mark is checked per position. INVISIBLE keeps the row layout the same
        // whether or not it shows.
        viewHolder.statusImageView.setVisibility(isShowCompletionStatus && goods.isAnswered(position) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.titleTextView.setText(goodsGroupGood.getName());

        viewHolder.inputLayoutView.setVisibility(View.VISIBLE);
        // This screen never shows the info button.
        viewHolder.accessoryImageView.setVisibility(View.GONE);

        viewHolder.radioGroup.setVisibility(View.GONE);
        viewHolder.answerInputEditText.setVisibility(View.VISIBLE);
        viewHolder.answerSpinner.setVisibility(View.GONE);

        // Three separate type checks. A type other than 0, 1 or 2 leaves the input without a hint.
        if(goods.getType() == 0){
            viewHolder.answerInputEditText.setHint(R.string.question_enter_sum);
        }
        if(goods.getType() == 1){
            viewHolder.answerInputEditText.setHint(R.string.question_enter_quantity);
        }
        if(goods.getType() == 2){
            viewHolder.answerInputEditText.setHint(R.string.question_enter_weight);
        }

        // Allows digits and one decimal point, so an answer such as 12.5 can be typed.
        viewHolder.answerInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (isShowCompletionStatus && goods.getAnswer(position) != null) {
            // The text is set before the watcher is added below, so restoring a saved answer does
            // not fire the watcher or a completion check.
            viewHolder.answerInputEditText.setText(goods.getAnswer(position));
        }
        if(viewHolder.answerInputEditText.getTag() != null && viewHolder.answerInputEditText.getTag() instanceof GoodsTextWatcher)
        {
            GoodsTextWatcher textWatcher = (GoodsTextWatcher) viewHolder.answerInputEditText.getTag();
            viewHolder.answerInputEditText.removeTextChangedListener(textWatcher);
        }
        // The watcher receives the Goods and the position, so an edit is applied to that entry of
        // the Goods and toggles this row's status icon.
        viewHolder.answerInputEditText.addTextChangedListener(new GoodsTextWatcher(goods, viewHolder.statusImageView, this, position));
        viewHolder.answerInputEditText.setEnabled(isEditingEnabled);

        viewHolder.yesRadioButton.setEnabled(isEditingEnabled);
        viewHolder.noRadioButton.setEnabled(isEditingEnabled);
        // The radio buttons and spinner are hidden, but they still follow the editing flag.
        viewHolder.answerSpinner.setEnabled(isEditingEnabled);

        return view;
    }

    private void checkMissionCompletion() {
        // Text edits and updateUI reach the parent's status check only through here. It is skipped
        // while detached or before the goods have loaded.
        if (getActivity() == null || goodsList == null) {
            return;
        }

        checkMissionStatusAndShowPopupButtonIfNeeded();
    }

    //
    // Requests
    //

    private void fetchTask() {
        showProgressBar();
        GetTaskCallback callback = new GetTaskCallback(TaskGoodsFragment.this);
        getDataManager().getTask(taskIdentifier, callback);
    }

    private void fetchGoods() {
        showProgressBar();
        GetGoodsCallback callback = new GetGoodsCallback(TaskGoodsFragment.this);
        // Same task identifier as fetchTask, but a separate callback, so the two results can
        // arrive in either order.
        getDataManager().getGoodsList(taskIdentifier, callback);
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

    private static class GetTaskCallback extends FragmentRequestCallback<Task, TaskGoodsFragment> {

        public GetTaskCallback(TaskGoodsFragment referent) {
            super(referent);
        }

        @Override
        public void done(Task result, Exception exception) {
            // The progress state is hidden on both outcomes. On failure the task stays null and
            // the info item stays hidden.
            getReferent().hideProgressBar();

            if (exception == null) {
                // A null result with no exception leaves the task null, which keeps the info item
                // hidden.
                getReferent().setTask(result);
            } else {
                getReferent().showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }

    private static class GetGoodsCallback extends FragmentRequestCallback<List<Goods>, TaskGoodsFragment> {

        public GetGoodsCallback(TaskGoodsFragment referent) {
            super(referent);
        }

        @Override
        public void done(List<Goods> result, Exception exception) {
            // The progress state is hidden on both outcomes. On failure the goods list stays as it
            // was and the exception's localized message is shown.
            getReferent().hideProgressBar();

            if (exception == null) {
                // A null result with no exception clears the rows and disables the completion
                // check.
                getReferent().setGoods(result);
            } else {
                getReferent().showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }

}
