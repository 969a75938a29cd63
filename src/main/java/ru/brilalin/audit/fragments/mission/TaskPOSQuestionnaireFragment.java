/*
 * Shows the point-of-sale questionnaires of one mission task as a list; tapping a row opens that
 * questionnaire's own screen. onActivityCreated starts two separate data-manager requests, one for
 * the task and one for its questionnaires, but only while those fields are still null. Each
 * callback hides the progress bar and stores its result: the task refreshes the options menu's
 * info item, and the questionnaires rebuild the rows and the completed counter. The task
 * identifier and the content-frame visibility are kept in the saved-state bundle, while the loaded
 * task and questionnaires live only in fields.
 */
package ru.brilalin.audit.fragments.mission;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.models.mission.POSQuestionnaire;
import ru.brilalin.audit.models.mission.Task;

/**
 * MissionType: Вопросы ТТ
 * DisplayType: Список
 */
public class TaskPOSQuestionnaireFragment extends MissionStatusCheckerFragment {

  private View contentFrame;
  private TextView completedQuestionnairesCounterTextView;

  private static final String KEY_TASK_IDENTIFIER = "KEY_TASK_IDENTIFIER";

  /**
   * Set through the setter in newInstance rather than an arguments bundle, so onCreate has to
   * restore it from saved state; while it is null, neither fetch is started.
   */
  private String taskIdentifier;

  private ScrollView scrollView;
  private ViewGroup scrollViewContent;

  /**
   * Null means the data is not loaded yet, which is what makes onActivityCreated request it; a
   * failed request leaves it null, so the next onActivityCreated retries.
   */
  private Task task;
  private List<POSQuestionnaire> questionnaires;

  /**
   * Values go in through setters, not Fragment arguments; of these, this class saves and restores
   * only taskIdentifier.
   */
  public static TaskPOSQuestionnaireFragment newInstance(@NonNull String missionIdentifier, @NonNull String taskIdentifier, int missionStatus) {

    TaskPOSQuestionnaireFragment instance = new TaskPOSQuestionnaireFragment();
    instance.setMissionIdentifier(missionIdentifier);
    instance.setTaskIdentifier(taskIdentifier);
    instance.setDisplayFlags(missionIdentifier, missionStatus);

    return instance;
  }

  /*
   *   Fragment Lifecycle
   */

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called, and the info
    // item would never appear.
    setHasOptionsMenu(true);

    if (savedInstanceState != null) {

      taskIdentifier = savedInstanceState.getString(KEY_TASK_IDENTIFIER);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_mission_block, container, false);

    contentFrame = v.findViewById(ru.brilalin.R.id.content_frame);
    completedQuestionnairesCounterTextView = (TextView) v.findViewById(R.id.completed_task_counter_text);
    scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
    scrollViewContent = (ViewGroup) v.findViewById(R.id.scroll_view_content);

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (savedInstanceState != null) {

      // Restores the visibility written in onSaveInstanceState, defaulting to VISIBLE; if state
      // was saved while the progress bar was up, the frame comes back INVISIBLE until a later
      // hideProgressBar.
      int visibility = savedInstanceState.getInt("key_content_visibility", View.VISIBLE);
      contentFrame.setVisibility(visibility);
    }

    // The scroll view takes focus only when none of its row views want it.
    scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

    // Fields survive on the same instance when only the view is recreated, so data already loaded
    // is not requested again.
    if (task == null && taskIdentifier != null) {
      fetchTask();
    }

    if (questionnaires == null && taskIdentifier != null) {
      fetchQuestionnaires();
    }

    // Brings the info item's visibility in line with whatever task is loaded now.
    getActivity().supportInvalidateOptionsMenu();
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // Rebuilds rows from the fields after view state is restored; with questionnaires still null,
    // it only clears the container.
    updateUI();
  }

  @Override
  public void onPause() {
    super.onPause();

    hideSoftKeyboard();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString(KEY_TASK_IDENTIFIER, taskIdentifier);

    if (contentFrame != null) {
      outState.putInt("key_content_visibility", contentFrame.getVisibility());
    }
  }

  /*
   *   Options Menu for the Activity
   */

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.fragment_mission_block, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem infoItem = menu.findItem(R.id.action_mission_block_info);

    if (infoItem != null) {

      // Example: a loaded task with a null full description keeps the item hidden.
      boolean shouldShow = task != null && task.getFullDescription() != null;
      infoItem.setVisible(shouldShow);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() != R.id.action_mission_block_info) {
      return super.onOptionsItemSelected(item);
    }

    if (task != null) {
      // The photo array is copied into an ArrayList for the dialog, and null is passed when the
      // task has no photos; the click is consumed even when the task is not loaded.
      ArrayList<String> taskInfoPhotos = null;
      if (task.getTaskInfoPhotos() != null) {
        taskInfoPhotos = new ArrayList<>(Arrays.asList(task.getTaskInfoPhotos()));
      }
      showInfoPopup(task.getFullDescription(), taskInfoPhotos);
    }

    return true;
  }

  @Override
  public void showProgressBar() {
    super.showProgressBar();

    // Both fetches call this and each callback calls hideProgressBar, so the first response makes
    // the content visible again even if the other request is still pending.
    if (contentFrame != null) contentFrame.setVisibility(View.INVISIBLE);
  }

  @Override
  public void hideProgressBar() {
    super.hideProgressBar();

    if (contentFrame != null) contentFrame.setVisibility(View.VISIBLE);
  }

  /*
   *   MissionFragment Methods
   */

  @Override
  @NonNull
  public String fragmentTitle() {
    // Reads the string through the application instance, so the title does not depend on the
    // fragment being attached.
    return AuditApplication.Companion.getInstance().getResources().getString(
        R.string.pos_questionnaire_fill_pos_questionnaires);
  }

  /*
   *   TaskPOSQuestionnaireFragment Methods
   */

  public void setTaskIdentifier(String taskIdentifier) {
    this.taskIdentifier = taskIdentifier;
  }

  private void setTask(Task task) {
    this.task = task;

    // A response may arrive while the fragment is detached; the task is still stored, and only the
    // menu refresh is skipped.
    if (getActivity() != null) {
      getActivity().supportInvalidateOptionsMenu();
    }
  }

  private void setQuestionnaires(List<POSQuestionnaire> questionnaires) {
    this.questionnaires = questionnaires;
    updateUI();
  }

  @Override
  protected void updateUI() {

    // The guard also covers callbacks arriving after detach; the list is kept and drawn on the
    // next updateUI.
    if (getActivity() == null) {
      return;
    }

    // Every call rebuilds all rows from scratch, with no recycling, so changes to questionnaire
    // state show up after any refresh.
    scrollViewContent.removeAllViews();

    if (questionnaires != null) {
      LayoutInflater inflater = LayoutInflater.from(getActivity());

      for (POSQuestionnaire questionnaire : questionnaires) {

        View questionnaireItemView = getView(questionnaire, inflater, scrollViewContent);
        scrollViewContent.addView(questionnaireItemView);
      }
    }

    updateCompletedQuestionnairesCounterUI();
  }

  private void updateCompletedQuestionnairesCounterUI() {

    // With no list loaded, the counter keeps its previous visibility and text.
    if (getActivity() == null || questionnaires == null) {
      return;
    }

    if (isEditingEnabled) {

      completedQuestionnairesCounterTextView.setVisibility(View.VISIBLE);

      // Example: 5 questionnaires, 3 of them completed, formats the string with 3 and 5.
      int completedCounter = 0;
      for (POSQuestionnaire questionnaire : questionnaires) {
        if (questionnaire.isCompleted()) completedCounter++;
      }

      String counterText = getString(R.string.mission_block_completed_tasks_format, completedCounter, questionnaires.size());

      completedQuestionnairesCounterTextView.setText(counterText);
    } else {

      completedQuestionnairesCounterTextView.setVisibility(View.GONE);
    }

    // Runs after the counter is updated, and only when a list exists.
    checkMissionStatusAndShowPopupButtonIfNeeded();
  }

  /**
   * Builds one fresh row per questionnaire; the holder is only a local grouping of the views and
   * is not attached to the row.
   */
  private View getView(POSQuestionnaire questionnaire, LayoutInflater inflater, ViewGroup container) {

    ViewHolder viewHolder;

    View v = inflater.inflate(R.layout.list_item_task, container, false);

    viewHolder = new ViewHolder();
    viewHolder.rootView = v.findViewById(R.id.swipe_layout);
    viewHolder.typeImageView = (ImageView) v.findViewById(ru.brilalin.R.id.image_view);
    viewHolder.statusImageView = (ImageView) v.findViewById(R.id.status_image_view);
    viewHolder.acceptedStatusImageView = (ImageView) v.findViewById(R.id.accepted_status_image_view);
    viewHolder.titleTextView = (TextView) v.findViewById(ru.brilalin.R.id.title_text);
    viewHolder.accessoryImageView = (ImageView) v.findViewById(R.id.accessory_image_view);

    viewHolder.typeImageView.setImageResource(R.drawable.ic_task_pos_questionary);

    viewHolder.titleTextView.setText(questionnaire.getName());

    // The accepted mode takes precedence over the completion mode, so a row never shows both
    // indicators.
    if (isShowAcceptedStatus) {

      viewHolder.acceptedStatusImageView.setVisibility(View.VISIBLE);
      viewHolder.statusImageView.setVisibility(View.GONE);

      // Accepted questionnaires get the normal indicator; all others get the rejected one.
      int indicatorResId = questionnaire.isAccepted() ? R.drawable.ic_status_indicator : R.drawable.ic_report_indicator_rejected;
      viewHolder.acceptedStatusImageView.setImageResource(indicatorResId);
    } else {

      viewHolder.acceptedStatusImageView.setVisibility(View.GONE);
      // Both icons are hidden first, so when isShowCompletionStatus is false the row shows no
      // indicator.
      viewHolder.statusImageView.setVisibility(View.GONE);

      if (isShowCompletionStatus) {

        viewHolder.statusImageView.setVisibility(View.VISIBLE);

        int completionStatus = questionnaire.getCompletionStatus();

        // 2 - finished, 1 - not finished
        switch (completionStatus) {
          case 2:
            viewHolder.statusImageView.setImageResource(R.drawable.ic_status_indicator);
            break;
          case 1:
            viewHolder.statusImageView.setImageResource(R.drawable.ic_status_indicator_not_finished);
            break;
          // Any status other than 1 or 2 hides the icon again.
          default:
            viewHolder.statusImageView.setVisibility(View.GONE);
            break;
        }
      }
    }

    viewHolder.accessoryImageView.setImageResource(R.drawable.ic_task_questionary_disclosure);

    // Tapping either the row or its swipe layout reaches the same listener, which reads the
    // questionnaire from the clicked view's tag, so both views must carry it.
    v.setTag(questionnaire);
    if (viewHolder.rootView != null) {
      viewHolder.rootView.setTag(questionnaire);
      viewHolder.rootView.setOnClickListener(taskItemClickListener);
    }
    v.setOnClickListener(taskItemClickListener);

    return v;
  }

  /*
   * View.OnClickListener
   */

  private View.OnClickListener taskItemClickListener = v -> {

    // A view without a tag yields null and the click is ignored.
    POSQuestionnaire questionnaire = (POSQuestionnaire) v.getTag();

    if (questionnaire != null) {

      // Opens the questionnaire with this screen's mission id and mission status, so its display
      // flags can be set up the same way.
      POSQuestionnaireFragment fragment = POSQuestionnaireFragment.newInstance(
          getCurrentMissionId(), questionnaire.getIdentifier(), getMissionStatus());

      getActivityDelegate().displayContentFragment(fragment);
    }
  };

  /*
   * Info popup
   */

  public void showInfoPopup(String info, ArrayList<String> photos) {
    TaskDescriptionDialogFragment.Companion
        .showTaskDescriptionDialog(getFragmentManager(), info, photos);
  }

  /*
   * Callbacks
   */

  private void fetchTask() {
    showProgressBar();

    // Static nested callbacks receive the fragment as an explicit referent rather than capturing
    // it through an inner class.
    FragmentRequestCallback<Task, TaskPOSQuestionnaireFragment> callback = new GetTaskCallback(this);
    getDataManager().getTask(taskIdentifier, callback);
  }

  private void fetchQuestionnaires() {
    showProgressBar();

    FragmentRequestCallback<List<POSQuestionnaire>, TaskPOSQuestionnaireFragment> callback
        = new GetPOSQuestionnairesCallback(this);

    getDataManager().getPOSQuestionnaires(taskIdentifier, callback);
  }

  private static class ViewHolder {

    View rootView;
    ImageView typeImageView;
    ImageView statusImageView;
    ImageView acceptedStatusImageView;
    TextView titleTextView;
    ImageView accessoryImageView;
  }

  private static class GetTaskCallback extends FragmentRequestCallback<Task, TaskPOSQuestionnaireFragment> {

    GetTaskCallback(TaskPOSQuestionnaireFragment referent) {
      super(referent);
    }

    @Override
    public void done(Task task, Exception e) {
      // The progress bar is hidden on both outcomes; on error, the task stays null and the info
      // item stays hidden.
      getReferent().hideProgressBar();

      if (e == null) {
        getReferent().setTask(task);
      } else {
        getReferent().showInfoMessage(e.getLocalizedMessage());
      }
    }
  }

  private static class GetPOSQuestionnairesCallback extends FragmentRequestCallback<List<POSQuestionnaire>, TaskPOSQuestionnaireFragment> {

    GetPOSQuestionnairesCallback(TaskPOSQuestionnaireFragment referent) {
      super(referent);
    }

    @Override
    public void done(List<POSQuestionnaire> posQuestionnaires, Exception e) {
      getReferent().hideProgressBar();

      if (e == null) {
        // A null list here makes updateUI just clear the rows and skip the counter.
        getReferent().setQuestionnaires(posQuestionnaires);
      } else {
        getReferent().showInfoMessage(e.getLocalizedMessage());
      }
    }
  }
}
