/*
 * Shows an audit task's questions in a list. From that list the user answers date and time
 * questions through picker dialogs, adds or deletes child questions, attaches photos and audio,
 * and opens info popups for the task or a question. The task and its questions load asynchronously
 * through the data manager, and each callback hides the progress bar before handing its result to
 * setTask or setQuestions. setQuestions stores the top-level list and calls updateUI, which
 * flattens parents and children into allQuestions, gives that to the adapter and re-checks mission
 * completion. Answer edits are written back through the data manager and redrawn with updateUI,
 * while adding or deleting a child question re-fetches the whole list.
 */
package ru.brilalin.audit.fragments.mission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.viewholders.question.QuestionViewHolder;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;
import ru.brilalin.audit.extensions.SnackbarUtils;
import ru.brilalin.audit.fragments.DatePickerDialogFragment;
import ru.brilalin.audit.fragments.TimePickerDialogFragment;
import ru.brilalin.audit.models.helpers.FileAttachmentHelper;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.presentation.video.VideoPlayerDialogFragment;

/**
 * UI Fragment to fill in Audit Mission's Task Questionnaire
 */
@RuntimePermissions
public class TaskQuestionnaireFragment
        extends MissionFileAttachmentEntityFragment<Question>
        implements DatePickerDialogFragment.DatePickerFragmentListener,
        FileAttachmentHelper.FileAttachmentHelperCallbacks<Question>,
        TimePickerDialogFragment.TimePickerDialogFragmentListener,
        ru.brilalin.audit.adapters.RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener {

    /**
     * Bundle key under which taskIdentifier survives recreation; onCreate reads it back.
     */
    private static final String KEY_TASK_IDENTIFIER = "KEY_TASK_IDENTIFIER";
    /**
     * Null until GetTaskCallback delivers the task; while null, the info menu item stays hidden
     * and the info action does nothing.
     */
    private Task task;
    private TextView completedTaskCounterTextView;
    /**
     * View, содержащее контент данных
     */
    private View contentFrame;
    /**
     * Set by newInstance before attachment and restored in onCreate; both fetchTask and
     * fetchQuestions request data by this identifier.
     */
    private String taskIdentifier;
    /**
     * Top-level questions from the last successful GetQuestionsCallback; null means not loaded
     * yet, which shouldLoadQuestions and checkMissionCompletion test.
     */
    protected List<Question> questions;
    /**
     * Список вопросов
     */
    private RecyclerView recyclerView;
    /**
     * Адаптер для списка вопросов
     */
    private RecyclerViewQuestionAdapter recyclerViewQuestionAdapter;

    /**
     * Вопросы вместе с дочерними
     */
    private List<Question> allQuestions;

    /**
     * Construct a fragment displaying Tasks questionnaire for {@code mission}
     *
     * @param missionIdentifier identifier for the {@link Mission} containing this fragment
     * @param taskIdentifier    identifier for the {@link Task} of the {@link Mission}
     * @return created fragment instance
     */
    public static TaskQuestionnaireFragment newInstance(@NonNull String missionIdentifier, String taskIdentifier, int flags) {
        // The identifiers go into plain fields rather than an arguments bundle, so only
        // taskIdentifier is carried over recreation, through onSaveInstanceState.
        TaskQuestionnaireFragment fragment = new TaskQuestionnaireFragment();

        fragment.setMissionIdentifier(missionIdentifier);
        fragment.setTaskIdentifier(taskIdentifier);
        fragment.setDisplayFlags(missionIdentifier, flags);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu never run and the info item
        // cannot appear.
        setHasOptionsMenu(true);

        // On recreation the fields set by newInstance start out empty again, so the task
        // identifier is read back from the saved state.
        if (savedInstanceState != null) {
            taskIdentifier = savedInstanceState.getString(KEY_TASK_IDENTIFIER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task_questionnaire, container, false);

        contentFrame = view.findViewById(ru.brilalin.R.id.content_frame);
        completedTaskCounterTextView = view.findViewById(R.id.completed_task_counter_text);
        recyclerView = view.findViewById(ru.brilalin.R.id.recycler_view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The counter is hidden at start and nothing in this class shows it again.
        completedTaskCounterTextView.setVisibility(View.GONE);
        // The task is fetched only while none is held and an identifier is known; questions are
        // fetched separately in onResume.
        if (task == null && taskIdentifier != null) {
            fetchTask();
        }

        getActivity().supportInvalidateOptionsMenu();

        // The adapter starts with allQuestions, which is null until the first updateUI passes a
        // list through setItems.
        final LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerViewQuestionAdapter = new RecyclerViewQuestionAdapter(this, getMissionStatus());
        recyclerView.setAdapter(recyclerViewQuestionAdapter);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onActivityCreated, so the adapter exists; questions already held are redrawn
        // without waiting for the refetch in onResume.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Questions are reloaded on every resume, so changes made on other screens show up; the
        // progress bar hides the content meanwhile.
        fetchQuestions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the progress bar makes the content frame visible again even if a request is still
        // pending.
        hideSoftKeyboard();
        hideProgressBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the identifier is saved; the task and questions are fetched again after recreation.
        outState.putString(KEY_TASK_IDENTIFIER, taskIdentifier);
        if (contentFrame != null) {
            outState.putInt("key_content_visibility", contentFrame.getVisibility());
        }
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        if (contentFrame != null) {
            // INVISIBLE rather than GONE keeps the frame's layout space while loading.
            contentFrame.setVisibility(android.view.View.INVISIBLE);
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
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_fill_questionnaire);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_mission_block, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_mission_block_info);
        if (item != null) {
            // Shown only when the task is loaded and has at least one description; setTask
            // invalidates the menu so this re-runs once the task arrives.
            item.setVisible(task != null && (task.getFullDescription() != null || task.getShortDescription() != null));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_mission_block_info:
                if (task != null) {
                    // The photo array is wrapped in a new list, or stays null when the task has
                    // none; the full description is preferred over the short one.
                    ArrayList photos = task.getTaskInfoPhotos() != null ? new ArrayList<>(Arrays.asList(task.getTaskInfoPhotos())) : null;
                    showInfoPopup(
                            task.getFullDescription() != null ? task.getFullDescription() : task.getShortDescription(),
                            photos);
                }
                // The click is consumed even when the task is null, so it never reaches the
                // superclass.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Nullable
    @Override
    public Question getFileAttachmentEntity(@NonNull String entityIdentifier, Bundle extras) {
        // Synchronous lookup by identifier in the data manager; the result may be null.
        return getDataManager().getQuestion(entityIdentifier);
    }

    @Override
    public void onEntityPhotosChanged(@NonNull String entityIdentifier, Bundle extras) {
        // The whole list is refetched so the changed photos appear.
        fetchQuestions();
    }

    @Override
    public void onFileAttachmentEntityUpdated(@NonNull Question fileAttachmentEntity, Bundle extras) {
        getDataManager().getPersistentStorage().refreshQuestion(fileAttachmentEntity);
    }

    @Override
    public void onTakePictureProcessFinished() {
        updateUI();
    }

    protected void setTaskIdentifier(String taskIdentifier) {
        this.taskIdentifier = taskIdentifier;
    }

    /**
     * Questions are fetched here only if none are held yet; otherwise onResume's fetch already
     * supplied them. The activity check covers a callback arriving after detach.
     */
    private void setTask(Task task) {
        this.task = task;
        if (shouldLoadQuestions()) {
            fetchQuestions();
        }
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void setQuestions(List<Question> questions) {
        this.questions = questions;
        updateUI();
    }

    // RecyclerViewQuestionAdapterListener

    @Override
    public boolean isCompletionDisplayed(Question question) {
        // These three return fragment-wide flags, the same for every question; the question
        // argument is not consulted.
        return isShowCompletionStatus;
    }

    @Override
    public boolean isAcceptedStatusDisplayed(Question question) {
        return isShowAcceptedStatus;
    }

    @Override
    public boolean isEditingEnabled(Question question) {
        return isEditingEnabled;
    }

    @Override
    public void showTimePicker(@NotNull Question question) {
        hideSoftKeyboard();
        Bundle bundle = new Bundle();
        bundle.putString("ENTITY_IDENTIFIER_KEY", question.getIdentifier());
        // An existing answer's hour and minute are read in the device's default time zone; with no
        // answer, no hour or minute is passed and the picker decides its default.
        if (question.getDateAnswerTimestamp() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(question.getDateAnswerTimestamp());
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            bundle.putInt("Hour", hour);
            bundle.putInt("Minute", minute);
        }
        TimePickerDialogFragment timeDialog = new TimePickerDialogFragment();
        timeDialog.setArguments(bundle);
        timeDialog.show(getChildFragmentManager(), null);
    }

    @Override
    public void showDatePicker(@NotNull Question question) {
        hideSoftKeyboard();
        Bundle bundle = new Bundle();
        bundle.putString("ENTITY_IDENTIFIER_KEY", question.getIdentifier());
        // The date picker always gets a timestamp: the saved answer, or the current time when
        // there is none.
        if (question.getDateAnswerTimestamp() != null) {
            bundle.putLong("timestamp", question.getDateAnswerTimestamp());
        } else {
            Time time = new Time();
            time.setToNow();
            long milliseconds = time.toMillis(false);
            bundle.putLong("timestamp", milliseconds);
        }
        DatePickerDialogFragment datePickerFragment = new DatePickerDialogFragment();
        datePickerFragment.setArguments(bundle);
        datePickerFragment.show(getChildFragmentManager(), null);
    }

    @Override
    public void onCreateChildQuestionButtonClicked(Question question) {
        // The parent creates the child in persistent storage; the refetch then rebuilds
        // allQuestions with new runtime indexes.
        question.addChildQuestion(getDataManager().getPersistentStorage());
        fetchQuestions();
    }

    @Override
    public void onDeleteChildQuestionButtonClicked(@NonNull Question question, @NonNull Question childQuestion) {
        question.deleteChildQuestion(childQuestion, getDataManager().getPersistentStorage());
        fetchQuestions();
    }

    @Override
    public void onQuestionInfoClicked(String description, ArrayList<String> photos) {
        showInfoPopup(description, photos);
    }

    @Override
    public void onVideoClicked(String videoUrl, String description) {
        VideoPlayerDialogFragment.Companion.newInsntance(videoUrl, description).show(getFragmentManager(), "VideoPlayerDialogFragment");
    }

    @Override
    public void onQuestionTakePhotoButtonClicked(@NonNull Question question) {
        // Routed through the dispatcher so permissions are requested first; the question
        // identifier travels with the pending request until they are granted.
        TaskQuestionnaireFragmentPermissionsDispatcher.dispatchTakePictureIntentWithPermissionCheck(this, question.getIdentifier());
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void dispatchTakePictureIntent(String identifier) {
        // Both permissions are checked again here before the camera is launched; if either is
        // missing, nothing happens.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            fileAttachmentHelper.dispatchTakePictureIntent(identifier, null);
        }
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showDeniedForLocation() {
        SnackbarUtils.INSTANCE.showSnackbar(getActivity(),
                getString(R.string.permission_never_ask_again_for_camera_and_storage));
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showNeverAskForLocation() {
        // The snackbar's action opens the app's details settings; the lambda returns null because
        // the callback type expects a return value.
        SnackbarUtils.INSTANCE.showSnackbar(getActivity(),
                getString(R.string.permission_never_ask_again_for_camera_and_storage),
                getString(R.string.settings),
                () -> {
                    AndroidDeviceUtils.INSTANCE.startApplicationDetailsSettingsActivity(getActivity());
                    return null;
                });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This forwarding lets the dispatcher finish a pending photo request or show the denial
        // message once the user answers the permission dialog.
        TaskQuestionnaireFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onQuestionTakeAudioButtonClicked(@NonNull Question question) {
        // Audio recording is started directly, with no permission check in this class.
        fileAttachmentHelper.dispatchAudioRecordingIntent(FileAttachmentHelper.ENTITY_TYPE_QUESTION, question.getIdentifier(), null);
    }

    @Override
    public void onQuestionUpdated(Question question) {
    }

    @Override
    public void onDateSet(Date date, String identifier) {
        if (identifier != null) {
            Question question = null;
            // The listed questions are searched, children included. An identifier not found there
            // leaves every answer unchanged.
            if (allQuestions != null) {
                for (Question findingQuestion : allQuestions) {
                    // The flattened list is searched so child questions can be answered too; an
                    // identifier not present leaves every answer unchanged.
                    if (findingQuestion.getIdentifier().equals(identifier)) {
                        question = findingQuestion;
                        break;
                    }
                }
            }
            if (question != null) {
                question.setDateAnswerTimestamp(date.getTime());
                getDataManager().updateQuestion(question);
                // Redraws from the same question objects, now carrying the new timestamp.
                updateUI();
                checkMissionCompletion();
            }
        }
    }

    @Override
    public void onTimeSet(int hour, int minute, String identifier) {
        if (identifier != null) {
            Question question = null;
            if (allQuestions != null) {
                for (Question findingQuestion : allQuestions) {
                    if (findingQuestion.getIdentifier().equals(identifier)) {
                        question = findingQuestion;
                        break;
                    }
                }
            }
            if (question != null) {
                TimeZone timeZone = Calendar.getInstance().getTimeZone();
                // Milliseconds since midnight, e.g. 14:30 gives 14*3600000 + 30*60000 = 52200000.
                long time = hour * 3600000L + minute * 60000L;
                // Subtracting the zone offset turns that local time into a UTC instant on the
                // epoch date; with a +3h offset (10800000), 52200000 becomes 41400000. Any date
                // part of a previous answer is replaced.
                question.setDateAnswerTimestamp(time - timeZone.getOffset(time));
                getDataManager().updateQuestion(question);
                updateUI();
                checkMissionCompletion();
            }
        }
    }

    /**
     * Showing description if user click to details button
     * Показываем описание, в случае если пользователь тыкнул на копку деталей
     *
     * @param description описание
     * @param photos      фотографии
     */
    public void showInfoPopup(String description, ArrayList<String> photos) {
        // Both menu info and per-question info end here, showing the same dialog with a
        // description and optional photo list.
        TaskDescriptionDialogFragment.Companion.showTaskDescriptionDialog(getFragmentManager(), description, photos);
    }

    /**
     * Прогоняем по списку вопросов, и добавляем дочерние в общий список questions
     *
     * @param questions список вопросов верхнего уровня
     * @return список вопросов, где за каждым родителем следуют его дочерние вопросы
     */
    public List<Question> populateChildQuestionsInQuestionList(List<Question> questions) {
        // Example: parents A (children a1, a2) and B (none) give A, a1, a2, B, with a1 at runtime
        // index 2, a2 at 3, and a2 marked as last child.
        final List<Question> newQuestionList = new ArrayList<>();
        if (questions != null) {
            for (Question question : questions) {
                //идем по списку вопросов
                newQuestionList.add(question);

                List<Question> childQuestions = question.getChildQuestions();
                // getChildQuestions must not return null, since size is called on it directly.
                if (childQuestions.size() > 0) {
                    //если есть дочерние вопросы, помещаем их в список следом за родителем
                    int childIndex = 2; // 1 is parent question's index
                    for (Question childQuestion : childQuestions) {
                        childQuestion.setRuntimeIndex(childIndex++);
                        newQuestionList.add(childQuestion);
                    }

                    //помечаем последний дочерний вопрос
                    Question lastChildQuestion = newQuestionList.get(newQuestionList.size() - 1);
                    lastChildQuestion.setLastChild(true);
                }
            }
        }
        return newQuestionList;
    }

    @Override
    protected void updateUI() {
        // Async callbacks can reach this after the fragment is detached; the adapter would then be
        // of no use.
        if (getActivity() == null) {
            return;
        }
        if (questions != null) {
            // allQuestions is rebuilt on every call, so the picker callbacks always search the
            // current flattened list.
            allQuestions = populateChildQuestionsInQuestionList(questions);
            recyclerViewQuestionAdapter.setItems(allQuestions);
            recyclerViewQuestionAdapter.notifyDataSetChanged();
        }

        checkMissionCompletion();
    }

    private void checkMissionCompletion() {
        if (getActivity() == null) {
            return;
        }
        // Completion cannot be judged until questions are loaded.
        if (questions == null) {
            return;
        }

        checkMissionStatusAndShowPopupButtonIfNeeded();
    }

    private void fetchTask() {
        showProgressBar();
        final GetTaskCallback requestCallback = new GetTaskCallback(this);
        getDataManager().getTask(taskIdentifier, requestCallback);
    }

    protected boolean shouldLoadQuestions() {
        // True only when no questions are held and there is an identifier to load them by.
        return questions == null && taskIdentifier != null;
    }

    protected void fetchQuestions() {
        // Each call starts a new request; overlapping calls each end by setting the list.
        showProgressBar();
        final GetQuestionsCallback requestCallback = new GetQuestionsCallback(this);
        getDataManager().getQuestions(taskIdentifier, requestCallback);
    }

    protected static class GetQuestionsCallback extends FragmentRequestCallback<List<Question>, TaskQuestionnaireFragment> {

        public GetQuestionsCallback(TaskQuestionnaireFragment requestReferent) {
            super(requestReferent);
        }

        @Override
        public void done(List<Question> result, Exception e) {
            // The progress bar is hidden for both outcomes; on error the held questions stay as
            // they were and the message is shown.
            getReferent().hideProgressBar();
            if (e == null) {
                getReferent().setQuestions(result);
            } else {
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }

    private static class GetTaskCallback extends FragmentRequestCallback<Task, TaskQuestionnaireFragment> {

        public GetTaskCallback(TaskQuestionnaireFragment requestReferent) {
            super(requestReferent);
        }

        @Override
        public void done(Task result, Exception e) {
            // On success setTask stores the task, may load questions and refreshes the menu; on
            // error the task stays null.
            getReferent().hideProgressBar();
            if (e == null) {
                getReferent().setTask(result);
            } else {
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }

    private class RecyclerViewQuestionAdapter extends ru.brilalin.audit.adapters.RecyclerViewQuestionAdapter {

        /**
         * Captured once when the adapter is built in onActivityCreated; later status changes are
         * not seen here.
         */
        private int missionStatus;

        RecyclerViewQuestionAdapter(@NonNull RecyclerViewQuestionAdapterListener listener, int missionStatus) {
            // Constructed with allQuestions as it is at that moment, which is null before the
            // first updateUI.
            super(allQuestions, listener);
            this.missionStatus = missionStatus;
        }

        @Override
        public void onBindViewHolder(QuestionViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            if (holder.getStatusImageView() != null) {
                // Hide status icons for missions with status 0
                if (missionStatus == Mission.STATUS_NEW) {
                    holder.getStatusImageView().setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
