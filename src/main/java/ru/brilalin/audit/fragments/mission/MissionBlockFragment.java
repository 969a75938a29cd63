/*
 * Shows the tasks of one mission block as a list and lets the user answer the questions in it. The
 * block and its tasks come from the data manager through static callback classes that call back
 * into the fragment. The tasks are flattened into one list of tasks and questions for
 * RecyclerViewTaskAdapter, and a completed-of-total counter is computed off the main thread. The
 * fragment also handles the adapters' events: date and time pickers, child questions, photos,
 * audio, video and the detail screens for each task type. The block identifier, display flags and
 * selected task identifier survive recreation through the saved-state bundle.
 */
package ru.brilalin.audit.fragments.mission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Time;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.RecyclerViewQuestionAdapter;
import ru.brilalin.audit.adapters.RecyclerViewTaskAdapter;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;
import ru.brilalin.audit.extensions.SnackbarUtils;
import ru.brilalin.audit.fragments.DatePickerDialogFragment;
import ru.brilalin.audit.fragments.TimePickerDialogFragment;
import ru.brilalin.audit.models.helpers.FileAttachmentHelper;
import ru.brilalin.audit.models.mission.Goods;
import ru.brilalin.audit.models.mission.GoodsGroup;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.mission.MissionBlock;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.other.FormulaCalculatedQuestionHelper;
import ru.brilalin.audit.other.PrefetchMissionPhotosTask;
import ru.brilalin.audit.presentation.video.VideoPlayerDialogFragment;
import ru.gk.commoncomponents.helpers.StringHelper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@RuntimePermissions
public class MissionBlockFragment extends MissionFileAttachmentEntityFragment<Question>
        implements DatePickerDialogFragment.DatePickerFragmentListener,
                   FileAttachmentHelper.FileAttachmentHelperCallbacks<Question>,
                   TimePickerDialogFragment.TimePickerDialogFragmentListener, RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener, RecyclerViewTaskAdapter.RecyclerViewTaskAdapterListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so both methods must
     * use the same constant for each value.
     */
    private static final String KEY_BLOCK_IDENTIFIER = "KEY_BLOCK_IDENTIFIER";
    private static final String KEY_SELECTED_TASK_IDENTIFIER = "KEY_SELECTED_TASK_IDENTIFIER";
    private static final String KEY_EDITING_ENABLED = "KEY_EDITING_ENABLED";
    private static final String KEY_SHOW_COMPLETED_TASKS = "KEY_SHOW_COMPLETED_TASKS";
    private static final String KEY_SHOW_ACCEPTED_STATUS = "KEY_SHOW_ACCEPTED_STATUS";

    public static final String KEY_INTENT_EXTRA_ENTITY_IDENTIFIER = "KEY_INTENT_EXTRA_ENTITY_IDENTIFIER";
    public static final int ENTITY_TYPE_QUESTION = 2;
    private static final String KEY_ENTITY_TYPE = "KEY_ENTITY_TYPE";
    /**
     * Stays null unless a value was restored from saved state; it is written back to the bundle
     * only when non-null.
     */
    private String selectedTaskIdentifier = null;
    //views
    private TextView completedTaskCounterTextView;
    private View contentFrame;

    /**
     * Set by newInstance and restored from saved state; fetchMissionBlock, fetchTasks and
     * refreshCompletionStatusUI all query by it.
     */
    private String blockIdentifier;
    /**
     * 3,600,000 and 60,000; onTimeSet uses them to turn the picked hour and minute into
     * milliseconds.
     */
    private static final long MILLISECONDS_PER_HOUR = 60 * 60 * 1000;
    private static final long MILLISECONDS_PER_MINUTE = 60 * 1000;

    private RecyclerViewTaskAdapter recyclerViewTaskAdapter;

    private RecyclerView recyclerView;

    // data
    private MissionBlock missionBlock;
    private List<Task> tasks;
    /**
     * Flat list given to the adapter; each question task is replaced by its question followed by
     * that question's child questions.
     */
    private List<Object> tasksAndQuestions;
    private static final int ENTITY_TYPE_TASK = 1;

    /**
     * The identifiers are kept in fields rather than fragment arguments, so the block identifier
     * relies on onSaveInstanceState to survive recreation.
     */
    public static MissionBlockFragment newInstance(@NonNull String missionIdentifier, @NonNull String blockIdentifier, int displayFlags)
    {
        MissionBlockFragment fragment = new MissionBlockFragment();

        fragment.setMissionIdentifier(missionIdentifier);
        fragment.setBlockIdentifier(blockIdentifier);
        fragment.setDisplayFlags(missionIdentifier, displayFlags);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // With no saved state, the identifier and flag fields keep the values they were given
        // before onCreate ran.
        if (savedInstanceState != null)
        {
            blockIdentifier = savedInstanceState.getString(KEY_BLOCK_IDENTIFIER);

            if (savedInstanceState.containsKey(KEY_SELECTED_TASK_IDENTIFIER))
            {
                this.selectedTaskIdentifier = savedInstanceState.getString(KEY_SELECTED_TASK_IDENTIFIER);
            }

            // Defaults used when a key is absent: editing off, completion shown, accepted status
            // hidden.
            isEditingEnabled = savedInstanceState.getBoolean(KEY_EDITING_ENABLED, false);
            isShowCompletionStatus = savedInstanceState.getBoolean(KEY_SHOW_COMPLETED_TASKS, true);
            isShowAcceptedStatus = savedInstanceState.getBoolean(KEY_SHOW_ACCEPTED_STATUS, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.rv_fragment_mission_block, container, false);

        contentFrame = view.findViewById(ru.brilalin.R.id.content_frame);
        completedTaskCounterTextView = (TextView)view.findViewById(R.id.completed_task_counter_text);
        recyclerView = (RecyclerView)view.findViewById(ru.brilalin.R.id.recycler_view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Loads the block only once; after a recreation missionBlock is null again and is fetched
        // anew from the restored identifier.
        if (missionBlock == null && blockIdentifier != null)
        {
            fetchMissionBlock();
        }

        // update options menu
        getActivity().supportInvalidateOptionsMenu();

        // The adapter must exist before the first tasks arrive, because updateUI calls setItems on
        // it; tasks are requested only from onResume, which runs after this.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // tasksAndQuestions may still be null here; updateUI replaces the items once tasks are
        // loaded.
        recyclerViewTaskAdapter = new RecyclerViewTaskAdapter(tasksAndQuestions, this, this);
        recyclerView.setAdapter(recyclerViewTaskAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Tasks are reloaded on every resume, so answers changed on a detail screen show up when
        // the user returns.
        if (blockIdentifier != null)
        {
            fetchTasks();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes the keyboard so it does not stay open over the next screen.
        hideSoftKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(KEY_BLOCK_IDENTIFIER, blockIdentifier);
        savedInstanceState.putBoolean(KEY_EDITING_ENABLED, isEditingEnabled);
        savedInstanceState.putBoolean(KEY_SHOW_COMPLETED_TASKS, isShowCompletionStatus);
        savedInstanceState.putBoolean(KEY_SHOW_ACCEPTED_STATUS, isShowAcceptedStatus);

        // Only written when set, which is why onCreate checks containsKey before reading it.
        if (this.selectedTaskIdentifier != null)
        {
            savedInstanceState.putString(KEY_SELECTED_TASK_IDENTIFIER, this.selectedTaskIdentifier);
        }
    }

    @Override
    public void showProgressBar()
    {
        super.showProgressBar();

        // The view may not exist yet or may already be destroyed; INVISIBLE hides the list while
        // keeping its space in the layout.
        if (contentFrame != null)
        {
            contentFrame.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideProgressBar()
    {
        super.hideProgressBar();

        if (contentFrame != null)
        {
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String fragmentTitle()
    {
        // Reads the string through the application instance, so it does not depend on the fragment
        // being attached.
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_mission_execution);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_mission_block, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem infoMenuItem = menu.findItem(R.id.action_mission_block_info);

        if (infoMenuItem != null)
        {
            // The info item appears only once the block has loaded and its full description has a
            // non-blank character; setMissionBlock invalidates the menu so this runs again after
            // loading.
            infoMenuItem.setVisible(this.missionBlock != null && !StringHelper.isEmptyOrWhitespaced(this.missionBlock.getFullDescription()));
        }
    }

    // OPTION ITEMS
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_mission_block_info:
            {
                // Repeats the checks from onPrepareOptionsMenu, since the block may change between
                // showing the menu and the tap; the item is consumed either way.
                if (missionBlock != null)
                {
                    String fullDescription = missionBlock.getFullDescription();
                    if (fullDescription != null && !StringHelper.isEmptyOrWhitespaced(fullDescription))
                    {
                        showInfoPopup(fullDescription, null);
                    }
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Question getFileAttachmentEntity(@NonNull String entityIdentifier, @Nullable Bundle userData)
    {
        // Resolves the question by identifier from the data manager; userData is not used.
        return getDataManager().getQuestion(entityIdentifier);
    }

    @Override
    public void onEntityPhotosChanged(@NonNull String entityIdentifier, @Nullable Bundle userData)
    {
        // refresh model and UI

        if (blockIdentifier != null)
        {
            // Reloads the whole task list with the progress bar so new or removed photos show on
            // their rows.
            fetchTasks();
        }
    }

    @Override
    public void onFileAttachmentEntityUpdated(@NonNull Question fileAttachmentEntity, @Nullable Bundle callbackData)
    {
        // Writes the changed question back through persistent storage.
        getDataManager().getPersistentStorage().refreshQuestion(fileAttachmentEntity);
    }

    @Override
    public void onTakePictureProcessFinished()
    {
        // Rebuilds the list from the tasks already held, without asking the data manager again.
        updateUI();
    }

    private void setBlockIdentifier(String blockIdentifier)
    {
        this.blockIdentifier = blockIdentifier;
    }

    // DATA
    private void setMissionBlock(MissionBlock missionBlock)
    {
        this.missionBlock = missionBlock;

        // The activity is null when the callback arrives after detaching; otherwise the menu is
        // rebuilt so the info item's visibility is checked again.
        if (getActivity() != null)
        {
            // update options menu
            getActivity().supportInvalidateOptionsMenu();
        }

        if (missionBlock != null)
        {
            Mission mission = missionBlock.getMission();

            if (mission != null)
            {
                // After a one-second delay on RxJava's default timer scheduler, the block's
                // mission is refreshed from storage and its photos are prefetched; errors are only
                // printed.
                Observable.timer(1, TimeUnit.SECONDS)
                        .subscribe((Long theLong) ->
                                   {
                                       getDataManager().getPersistentStorage().refreshMission(mission);
                                       new PrefetchMissionPhotosTask().execute(new Mission[] { mission });
                                   }, ThrowableExtension::printStackTrace);
            }
        }
    }

    private void setTasks(List<Task> tasks)
    {
        this.tasks = tasks;

        // Formula questions are recalculated only while the mission status is below
        // STATUS_RESPONDED; when calculation completes, formulaCalculationCompletedCallback
        // rebuilds the list.
        if (getMissionStatus() < Mission.STATUS_RESPONDED)
        {
            // recalculate formula-questions
            calculateFormulaQuestionsIfNeeded(tasks);
        }
        // Runs right away with the current values; a later formula result triggers a second
        // rebuild.
        updateUI();
    }

    private void onTaskRefreshed(List<Task> tasks)
    {
        updateCompletedTaskCounterUI(tasks);
    }

    protected void updateUI()
    {
        // Guards against callbacks arriving after the fragment has detached.
        if (this.getActivity() == null)
        {
            return;
        }

        if (this.tasks != null)
        {
            try
            {

                // Builds a fresh list, swaps it into the adapter and redraws all rows, then
                // updates the counter from the same tasks.
                tasksAndQuestions = populateQuestionsInTaskList(tasks);
                recyclerViewTaskAdapter.setItems(tasksAndQuestions);
                recyclerViewTaskAdapter.notifyDataSetChanged();

                updateCompletedTaskCounterUI(tasks);
            }
            catch (Throwable throwable)
            {
            }
        }
    }

    /**
     * Shows the counter only when editing is enabled and hides it otherwise; in both cases it ends
     * with the mission status check.
     */
    private void updateCompletedTaskCounterUI(List<Task> tasks)
    {
        if (this.getActivity() == null || tasks == null)
        {
            return;
        }

        // update completion status
        if (isEditingEnabled)
        {
            completedTaskCounterTextView.setVisibility(View.VISIBLE);

            // Sums the counters on the io scheduler and delivers the pair on the main thread; for
            // tasks with 3 of 5 and 2 of 4 entities answered, the text receives 5 and 9.
            Observable.just(tasks)
                    .flatMap((List<Task> tasks1) ->
                             {
                                 int completedTasksCounter = 0;
                                 int totalTasksCounter = 0;
                                 for (Task task : tasks)
                                 {
                                     completedTasksCounter += task.getAnsweredTaskEntitiesCounter();
                                     totalTasksCounter += task.getTaskEntitiesCounter();
                                 }
                                 return Observable.just(new Pair(completedTasksCounter, totalTasksCounter));
                             })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Pair pair) ->
                               {
                                   // The result arrives asynchronously, so the text is set only if
                                   // the fragment is still attached and resumed.
                                   if (getActivity() != null && isResumed())
                                   {
                                       completedTaskCounterTextView.setText(getString(R.string.mission_block_completed_tasks_format, pair.first, pair.second));
                                   }
                               }, ThrowableExtension::printStackTrace);

        }
        else
        {
            completedTaskCounterTextView.setVisibility(View.GONE);
        }

        // check mission status and show popup
        checkMissionStatusAndShowPopupButtonIfNeeded();
    }

    /**
     * Returns an empty list for null input; a question task with no question adds nothing, and any
     * other task type is added as is.
     */
    public List<Object> populateQuestionsInTaskList(List<Task> tasks)
    {
        List<Object> tasksAndQuestions = new ArrayList<>();

        if (tasks != null)
        {
            for (Task task : tasks)
            {
                if (task.getType() == Task.TYPE_QUESTION)
                {
                    Question question = task.getQuestion();
                    if (question != null)
                    {
                        tasksAndQuestions.add(question);
                        List<Question> childQuestions = question.getChildQuestions();
                        if (childQuestions.size() > 0)
                        {
                            // Child runtime indexes start at 2, so a parent with three children
                            // gives them 2, 3 and 4; getChildQuestions must return a non-null list
                            // because its size is read directly.
                            int childRuntimeIndex = 2;
                            for (Question childQuestion : childQuestions)
                            {
                                childQuestion.setRuntimeIndex(childRuntimeIndex++);
                                tasksAndQuestions.add(childQuestion);
                            }
                            // The last element added is the last child just appended, so that
                            // child is the one flagged.
                            Question lastChildQuestion = ((Question)tasksAndQuestions.get(tasksAndQuestions.size() - 1));
                            lastChildQuestion.setLastChild(true);
                        }
                    }
                }
                else
                {
                    tasksAndQuestions.add(task);
                }

            }
        }
        return tasksAndQuestions;
    }

    /**
     * Shared by the block info item and the task and question info buttons; files is null for the
     * block description.
     */
    public void showInfoPopup(String description, ArrayList<String> files)
    {
        TaskDescriptionDialogFragment.Companion.showTaskDescriptionDialog(getFragmentManager(), description, files);
    }

    private void setQuestionDateAnswer(@Nullable String entityIdentifier, Date date)
    {
        // A picker callback with no entity identifier is ignored.
        if (entityIdentifier == null)
        {
            return;
        }

        Question question = getDataManager().getQuestion(entityIdentifier);

        if (question != null)
        {
            question.setDateAnswerTimestamp(date.getTime());
            getDataManager().updateQuestion(question);
            // Reloads without the progress bar so the list does not blank out after picking a date
            // or time.
            fetchTasks(false);
        }
    }

    // WEB SERVICE CALLS
    private void fetchMissionBlock()
    {
        // The callback holds this fragment as its referent and calls setMissionBlock or
        // showInfoMessage when done.
        GetMissionBlockCallback callback = new GetMissionBlockCallback(this);
        getDataManager().getMissionBlock(blockIdentifier, callback);
    }

    private void fetchTasks()
    {
        fetchTasks(true);
    }
    /**
     * The no-progress variant is used after local edits; lifecycle and photo reloads show the
     * progress bar.
     */
    private void fetchTasks(boolean showProgress)
    {
        if (showProgress)
        {
            showProgressBar();
        }
        GetTasksCallback callback = new GetTasksCallback(this);
        getDataManager().getTasks(blockIdentifier, callback);
    }

    private void refreshCompletionStatusUI()
    {
        // Queries the same tasks as fetchTasks but only refreshes the counter, leaving the
        // adapter's items and rows as they are.
        RefreshTasksCallback callback = new RefreshTasksCallback(this);
        getDataManager().getTasks(blockIdentifier, callback);
    }

    // CALLBACKS
    private static class GetMissionBlockCallback extends FragmentRequestCallback<MissionBlock, MissionBlockFragment>
    {
        /**
         * Each callback class is static and reaches the fragment only through the referent handed
         * to FragmentRequestCallback.
         */
        public GetMissionBlockCallback(MissionBlockFragment referent)
        {
            super(referent);
        }

        @Override
        public void done(MissionBlock missionBlock, Exception exception)
        {
            // On success the block is stored even if null; on failure its localized message is
            // shown.
            if (exception == null)
            {
                getReferent().setMissionBlock(missionBlock);
            }
            else
            {
                getReferent().showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }

    private static class GetTasksCallback extends FragmentRequestCallback<List<Task>, MissionBlockFragment>
    {
        public GetTasksCallback(MissionBlockFragment referent)
        {
            super(referent);
        }

        @Override
        public void done(List<Task> tasks, Exception exception)
        {
            // Hides the progress bar first, so it goes away on success and on failure.
            getReferent().hideProgressBar();

            if (exception == null)
            {
                getReferent().setTasks(tasks);
            }
            else
            {
                getReferent().showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }

    private static class RefreshTasksCallback extends FragmentRequestCallback<List<Task>, MissionBlockFragment>
    {
        public RefreshTasksCallback(MissionBlockFragment referent)
        {
            super(referent);
        }

        @Override
        public void done(List<Task> tasks, Exception exception)
        {
            // Also hides the progress bar, though refreshCompletionStatusUI never shows it.
            getReferent().hideProgressBar();

            if (exception == null)
            {
                // Updates only the counter and mission status check, not the list.
                getReferent().onTaskRefreshed(tasks);
            }
            else
            {
                getReferent().showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }

    @Override
    public boolean isCompletionDisplayed(Task task)
    {
        // The same flag applies to every task; the task argument is not consulted.
        return isShowCompletionStatus;
    }

    @Override
    public boolean isAcceptedStatusDisplayed(Task task)
    {
        return isShowAcceptedStatus;
    }

    @Override
    public boolean isEditingEnabled(Task task)
    {
        return isEditingEnabled;
    }

    @Override
    public void onTaskInfoClicked(String description, ArrayList<String> files)
    {
        showInfoPopup(description, files);
    }

    @Override
    public void onTaskClicked(@NonNull Task task)
    {
        // Each questionnaire type opens its own detail fragment with the mission id, task
        // identifier and mission status; any other type does nothing.
        switch (task.getType())
        {
            case Task.TYPE_QUESTIONNAIRE:
            case Task.TYPE_SPECIAL_QUESTIONNAIRE:
            {
                TaskQuestionnaireFragment fragment = TaskQuestionnaireFragment.newInstance(getCurrentMissionId(), task.getIdentifier(), getMissionStatus());
                getActivityDelegate().displayContentFragment(fragment);
            } break;
            case Task.TYPE_PROMO:
            case Task.TYPE_INCREMENTAL_PROMO_ACTION:
            {
                Goods goods = task.getGoods();
                if (goods != null)
                {
                    List<GoodsGroup> goodsGroups = goods.getGoodsGroups();
                    // A single goods group opens that group directly; several groups, or none,
                    // fall through to the plain goods list when it is not empty.
                    if (goodsGroups != null && goodsGroups.size() == 1)
                    {

                        if (goodsGroups.size() == 1)
                        {
                            PromoGoodsGroupFragment fragment = PromoGoodsGroupFragment.newInstance(getCurrentMissionId(), goodsGroups.get(0).getIdentifier(), goods.getType(), getMissionStatus());
                            getActivityDelegate().displayContentFragment(fragment);
                        }
                    }
                    else if (goods.getGoodsList() != null && goods.getGoodsList().size() > 0)
                    {
                        // If the goods list is empty or missing, the click does nothing.
                        TaskGoodsFragment fragment = TaskGoodsFragment.newInstance(getCurrentMissionId(), task.getIdentifier(), getMissionStatus());
                        getActivityDelegate().displayContentFragment(fragment);
                    }

                }
            } break;
            case Task.TYPE_POS_QUESTIONNAIRE:
            {
                TaskPOSQuestionnaireFragment fragment = TaskPOSQuestionnaireFragment.newInstance(getCurrentMissionId(), task.getIdentifier(), getMissionStatus());
                getActivityDelegate().displayContentFragment(fragment);
            } break;

            // The last case, so no break is needed.
            case Task.TYPE_GOODS_QUESTIONNAIRE:
            {
                ProductsQuestionnaireFragment fragment = ProductsQuestionnaireFragment.newInstance(getCurrentMissionId(), task.getIdentifier(), getMissionStatus());
                getActivityDelegate().displayContentFragment(fragment);
            }
        }
    }

    //Questions interface

    @Override
    public boolean isCompletionDisplayed(Question question)
    {
        // As for tasks, the question argument is ignored and the fragment-wide flags decide.
        return isShowCompletionStatus;
    }

    @Override
    public boolean isAcceptedStatusDisplayed(Question question)
    {
        return isShowAcceptedStatus;
    }

    @Override
    public boolean isEditingEnabled(Question question)
    {
        return isEditingEnabled;
    }

    @Override
    public void onQuestionUpdated(Question questionModel)
    {
        // Answer edits refresh only the counter, so the row being edited is not rebound.
        refreshCompletionStatusUI();
    }

    @Override
    public void showTimePicker(@NotNull  Question question)
    {
        hideSoftKeyboard();

        Bundle args = new Bundle();

        args.putString("ENTITY_IDENTIFIER_KEY", question.getIdentifier());
        // The stored timestamp is read in the local zone, matching how onTimeSet builds it, so the
        // picker starts at the saved hour and minute; without an answer no hour or minute is
        // passed.
        if(question.getDateAnswerTimestamp() != null)
        {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(question.getDateAnswerTimestamp());
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            args.putInt("Hour", hour);
            args.putInt("Minute", minute);
        }

        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.setArguments(args);
        fragment.show(getChildFragmentManager(), null);
    }

    @Override
    public void showDatePicker(@NotNull Question question)
    {
        hideSoftKeyboard();

        Bundle args = new Bundle();
        args.putString("ENTITY_IDENTIFIER_KEY", question.getIdentifier());

        // The picker starts at the saved answer or, without one, at the current time.
        if(question.getDateAnswerTimestamp() != null)
        {
            args.putLong("timestamp", question.getDateAnswerTimestamp());
        }
        else
        {
            Time now = new Time();
            now.setToNow();
            args.putLong("timestamp", now.toMillis(false));
        }

        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(args);
        fragment.show(getChildFragmentManager(), null);
    }

    @Override
    public void onCreateChildQuestionButtonClicked(Question questionModel)
    {
        // The new child is created through persistent storage, then the reload gives it its
        // runtime index and last-child flag.
        questionModel.addChildQuestion(getDataManager().getPersistentStorage());
        fetchTasks(false);
    }

    @Override
    public void onDeleteChildQuestionButtonClicked(@NonNull Question questionModel, @NonNull Question questionModelToBeDeleted)
    {
        questionModel.deleteChildQuestion(questionModelToBeDeleted, getDataManager().getPersistentStorage());
        fetchTasks(false);
    }

    @Override
    public void onQuestionInfoClicked(String description, ArrayList<String> files)
    {
        showInfoPopup(description, files);
    }

    @Override
    public void onVideoClicked(String link, String accountId)
    {
        // The tag is used when adding the dialog to the fragment manager.
        VideoPlayerDialogFragment newFragment = VideoPlayerDialogFragment.Companion.newInsntance(link, accountId);
        newFragment.show(getFragmentManager(),"VideoPlayerDialogFragment");
    }

    @Override
    public void onQuestionTakePhotoButtonClicked(@NonNull Question question)
    {
        // The permissions library's dispatcher checks camera and storage permission and either
        // calls dispatchTakePictureIntent, requests the permissions, or routes to the denied or
        // never-ask handlers.
        MissionBlockFragmentPermissionsDispatcher.dispatchTakePictureIntentWithPermissionCheck(MissionBlockFragment.this, question);
    }


    @NeedsPermission({
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    })
    void dispatchTakePictureIntent(@NonNull Question question)
    {
        // Checks both permissions again before starting the camera flow for the question.
        if((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED))
        {
            fileAttachmentHelper.dispatchTakePictureIntent(question.getIdentifier(), null);
        }
    }

    @OnPermissionDenied({
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    })
    void showDeniedForLocation()
    {
        // Called after the user denies camera or storage access in the permission request.
        SnackbarUtils.INSTANCE.showSnackbar(getActivity(), getString(R.string.permission_never_ask_again_for_camera_and_storage));
    }

    @OnNeverAskAgain({
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    })
    void showNeverAskForLocation()
    {
        // Offers a settings action that opens this app's details page, where the permissions can
        // be granted by hand.
        SnackbarUtils.INSTANCE.showSnackbar(getActivity(), getString(R.string.permission_never_ask_again_for_camera_and_storage), getString(R.string.settings), () ->
        {
            Context context = getActivity();
            AndroidDeviceUtils.INSTANCE.startApplicationDetailsSettingsActivity(context);
            return null;
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the request code and grant results so the dispatcher can call the matching
        // annotated method.
        MissionBlockFragmentPermissionsDispatcher.onRequestPermissionsResult(MissionBlockFragment.this, requestCode, grantResults);
    }

    @Override
    public void onQuestionTakeAudioButtonClicked(@NonNull Question question)
    {
        // Starts audio recording for the question through the shared file attachment helper.
        this.fileAttachmentHelper.dispatchAudioRecordingIntent(FileAttachmentHelper.ENTITY_TYPE_QUESTION, question.getIdentifier(), null);
    }

    @Override
    public void onTimeSet(int hours, int minutes, String entityIdentifier)
    {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        // The picked time becomes milliseconds after the epoch; 14:30 gives 50,400,000 + 1,800,000
        // = 52,200,000.
        long offset = (hours * MILLISECONDS_PER_HOUR + minutes * MILLISECONDS_PER_MINUTE);
        // getOffset returns the zone's full offset from UTC at that instant, including any
        // daylight saving in force then.
        int dstOffset = timeZone.getOffset(offset);
        // Subtracting the offset gives the UTC instant that reads as the picked time in the local
        // zone: at UTC+3, 52,200,000 minus 10,800,000 is 41,400,000, which is 11:30 UTC and 14:30
        // local on the epoch date.
        Date date = new Date(offset - dstOffset);

        setQuestionDateAnswer(entityIdentifier, date);
    }

    @Override
    public void onDateSet(Date date, String entityIdentifier)
    {
        // The date from the picker is stored as is.
        setQuestionDateAnswer(entityIdentifier, date);
    }

    ///formula questions
    private FormulaCalculatedQuestionHelper.FormulaCalculationCompletedCallback formulaCalculationCompletedCallback = new FormulaCalculatedQuestionHelper.FormulaCalculationCompletedCallback()
    {
        @Override
        public void onFormulaCalculated()
        {
            // Results that arrive while the fragment is not resumed are dropped; the next onResume
            // reloads the tasks anyway.
            if (isResumed())
            {
                updateUI();
            }
        }
    };

    private void calculateFormulaQuestionsIfNeeded(List<Task> tasks)
    {
        // The helper receives the whole task list and reports back through the shared callback
        // field.
        FormulaCalculatedQuestionHelper.calculateFormulaQuestionsIfNeeded(tasks, formulaCalculationCompletedCallback);
    }
}
