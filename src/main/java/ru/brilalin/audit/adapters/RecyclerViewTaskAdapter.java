/*
 * Binds a mixed list of Question and Task objects into QuestionViewHolder rows. Questions go to
 * RecyclerViewQuestionAdapter.fillViewHolder. Tasks get a type icon and title, accepted and
 * completion status icons, an info button and row clicks, and these depend on the task type and on
 * answers from the listener. For report rows of questionnaire-like types, an AsyncTask reads the
 * completion status and saves the task off the main thread. It then updates the status icon only
 * if the view is still tagged with that task.
 */
package ru.brilalin.audit.adapters;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.viewholders.question.QuestionViewHolder;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;

public class RecyclerViewTaskAdapter extends RVBaseMissionFileAttachmentEntityAdapter<Question, QuestionViewHolder> {

    /**
     * Every element must be a Question or a Task; anything else fails the cast in
     * onBindViewHolder.
     */
    private List<Object> items = new ArrayList<>();

    private RecyclerViewTaskAdapterListener listener;

    private RecyclerViewQuestionAdapter recyclerViewQuestionAdapter;

    public RecyclerViewTaskAdapter(List<Object> data,
                                   RecyclerViewTaskAdapterListener listener,
                                   RecyclerViewQuestionAdapter.RecyclerViewQuestionAdapterListener questionAdapterListener) {
        this.items = data;
        this.listener = listener;
        // Created without items and passed to fillViewHolder when a question row is bound.
        this.recyclerViewQuestionAdapter = new RecyclerViewQuestionAdapter(null, questionAdapterListener);
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_task, parent, false);
        return new QuestionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        final Object object = items.get(position);
        // Clearing the tag first means an AsyncTask still running for this recycled view finds a
        // different tag and skips its update.
        holder.getStatusImageView().setTag(null);
        if (object instanceof Question) {
            RecyclerViewQuestionAdapter.fillViewHolder((Question) object, recyclerViewQuestionAdapter, holder, position);
        } else {
            final Task task = (Task) object;
            holder.resetInputLayout();
            holder.getRequiredInputIndicator().setVisibility(task.isAnswerRequired() ? View.VISIBLE : View.GONE);

            // Report mode is decided per task by the listener.
            final boolean isDisplayingReport = listener.isCompletionDisplayed(task);
            int taskType = task.getType();
            switch (taskType) {
                // Title is always the task name. Questionnaire-like types share the questionary
                // icon, except POS, which has its own. Unlisted types get the plain question icon.
                case Task.TYPE_QUESTIONNAIRE:
                case Task.TYPE_GOODS_QUESTIONNAIRE:
                    holder.getTypeImageView().setImageResource(R.drawable.ic_task_questionary);
                    holder.getTitleTextView().setText(task.getName());
                    break;
                case Task.TYPE_POS_QUESTIONNAIRE:
                    holder.getTypeImageView().setImageResource(R.drawable.ic_task_pos_questionary);
                    holder.getTitleTextView().setText(task.getName());
                    break;
                case Task.TYPE_PROMO:
                case Task.TYPE_SPECIAL_QUESTIONNAIRE:
                case Task.TYPE_INCREMENTAL_PROMO_ACTION:
                    holder.getTypeImageView().setImageResource(R.drawable.ic_task_questionary);
                    holder.getTitleTextView().setText(task.getName());
                    break;
                default:
                    holder.getTypeImageView().setImageResource(R.drawable.ic_task_question);
                    holder.getTitleTextView().setText(task.getName());
                    break;
            }

            if (listener.isAcceptedStatusDisplayed(task)) {
                //если задача принята - подтянуть иконку статуса. иначе - подтягиваем иконку отклонения
                holder.getAcceptedStatusImageView().setImageResource(
                        task.isAccepted() ? R.drawable.ic_status_indicator : R.drawable.ic_report_indicator_rejected);
            }

            // For the six questionnaire-like types, the cached calculated status is shown at once,
            // and setCompletionStatus replaces the INVISIBLE state with VISIBLE or GONE. The view
            // is then tagged with the task and the fresh status is fetched in the background.
            // Other types show the icon only when completed.
            if (isDisplayingReport) {
                if (taskType == Task.TYPE_QUESTIONNAIRE ||
                        taskType == Task.TYPE_POS_QUESTIONNAIRE ||
                        taskType == Task.TYPE_PROMO ||
                        taskType == Task.TYPE_SPECIAL_QUESTIONNAIRE ||
                        taskType == Task.TYPE_INCREMENTAL_PROMO_ACTION ||
                        taskType == Task.TYPE_GOODS_QUESTIONNAIRE) {

                    holder.getStatusImageView().setVisibility(View.INVISIBLE);
                    setCompletionStatus(holder.getStatusImageView(), task.getCalculatedCompletionStatus());
                    holder.getStatusImageView().setTag(task);
                    new SetTaskCompletionStatusAsyncTask(holder.getStatusImageView()).execute(task);
                } else {
                    holder.getStatusImageView().setVisibility(task.isCompleted() ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                holder.getStatusImageView().setVisibility(View.GONE);
            }

            // Disclosure arrow for questionnaire, POS, special and goods tasks. Promo and
            // incremental promo tasks and all other types get the info icon.
            holder.getAccessoryImageView().setImageResource((taskType == Task.TYPE_QUESTIONNAIRE ||
                    taskType == Task.TYPE_POS_QUESTIONNAIRE ||
                    taskType == Task.TYPE_SPECIAL_QUESTIONNAIRE ||
                    taskType == Task.TYPE_GOODS_QUESTIONNAIRE) ?
                    R.drawable.ic_task_questionary_disclosure :
                    R.drawable.ic_additional_info);

            // These three types have an inert accessory. The other types open info only when they
            // have a description, and the full description wins over the short one. For example,
            // with full null and short "x", the tag is "x".
            if (taskType == Task.TYPE_QUESTIONNAIRE ||
                    taskType == Task.TYPE_SPECIAL_QUESTIONNAIRE ||
                    taskType == Task.TYPE_GOODS_QUESTIONNAIRE) {
                holder.getAccessoryImageView().setTag(null);
                holder.getAccessoryImageView().setOnClickListener(null);
            } else if (task.getFullDescription() != null || task.getShortDescription() != null) {
                String value = task.getFullDescription() != null ?
                        task.getFullDescription() :
                        task.getShortDescription();

                holder.getAccessoryImageView().setTag(value);
                if (task.getTaskInfoPhotos() != null) {
                    // The photo array is copied into an ArrayList so the info listener can cast
                    // the tag to ArrayList<String>.
                    holder.getAccessoryImageView().setTag(R.id.tag_photos, new ArrayList<>(Arrays.asList(task.getTaskInfoPhotos())));
                } else {
                    holder.getAccessoryImageView().setTag(R.id.tag_photos, null);
                }
                holder.getAccessoryImageView().setOnClickListener(infoButtonClickedListener);
            } else {
                holder.getAccessoryImageView().setTag(null);
                holder.getAccessoryImageView().setOnClickListener(null);
            }

            // The same six types as the report check open on tap. Other rows have their listener
            // removed and are also set not clickable, since setOnClickListener had already made
            // the view clickable and removing the listener does not undo that.
            if (taskType == Task.TYPE_QUESTIONNAIRE ||
                    taskType == Task.TYPE_POS_QUESTIONNAIRE ||
                    taskType == Task.TYPE_PROMO ||
                    taskType == Task.TYPE_SPECIAL_QUESTIONNAIRE ||
                    taskType == Task.TYPE_INCREMENTAL_PROMO_ACTION ||
                    taskType == Task.TYPE_GOODS_QUESTIONNAIRE) {
                holder.itemView.setTag(task);
                holder.itemView.setOnClickListener(taskItemClickListener);
            } else {
                holder.itemView.setTag(null);
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
            }

            // The one editing flag is applied to every answer widget in the row.
            final boolean isEditingEnabled = listener.isEditingEnabled(task);
            holder.getAnswerInputEditText().setEnabled(isEditingEnabled);
            holder.getYesRadioButton().setEnabled(isEditingEnabled);
            holder.getNoRadioButton().setEnabled(isEditingEnabled);
            holder.getAnswerSpinner().setEnabled(isEditingEnabled);
            holder.getActionCompletedCheckbox().setEnabled(isEditingEnabled);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    protected boolean isDisplayingReport() {
        // Asked with a null task, so the base class's attachment code gets the listener's answer
        // that is not tied to any task.
        return listener.isCompletionDisplayed(null);
    }

    @Override
    protected boolean isEditingEnabled() {
        return listener.isEditingEnabled(null);
    }

    /**
     * Sets VISIBLE first so a GONE left by an earlier bind is undone. Partial gives the unfinished
     * icon, complete gives the full icon, and any other value hides the view.
     */
    private static void setCompletionStatus(ImageView imageView, int completionStatus) {
        imageView.setVisibility(View.VISIBLE);
        switch (completionStatus) {
            case Task.COMPLETION_STATUS_PARTIALLY_COMPLETE:
                imageView.setImageResource(R.drawable.ic_status_indicator_not_finished);
                break;
            case Task.COMPLETION_STATUS_COMPLETE:
                imageView.setImageResource(R.drawable.ic_status_indicator);
                break;
            default:
                imageView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Static, so it holds no reference to the adapter, only to the status view and the task it
     * loaded.
     */
    private static class SetTaskCompletionStatusAsyncTask extends AsyncTask<Task, Void, Integer> {

        private ImageView statusImageView;

        private Task task;

        SetTaskCompletionStatusAsyncTask(ImageView statusImageView) {
            super();
            this.statusImageView = statusImageView;
        }

        @Override
        protected Integer doInBackground(Task... params) {
            // Only the first parameter is used. It is kept in a field so onPostExecute can compare
            // it with the view's current tag.
            Task task = params[0];
            this.task = task;
            Integer completionStatus = task.getCompletionStatus();
            // The task is saved through persistent storage on the background thread after its
            // status is read.
            DataManager.INSTANCE.getPersistentStorage().updateTask(task);
            return completionStatus;
        }

        @Override
        protected void onPostExecute(Integer completionStatus) {
            super.onPostExecute(completionStatus);

            // Compares by identity with the tag set during bind. If the row was rebound to task B
            // while task A was loading, the tag is B and A's result is dropped.
            if (statusImageView == null || statusImageView.getTag() != task) return;

            // Any exception from updating the icon is printed and not rethrown.
            try {
                setCompletionStatus(statusImageView, completionStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The three boolean queries are called with a task for each row, and with null from
     * isDisplayingReport and isEditingEnabled.
     */
    public interface RecyclerViewTaskAdapterListener {
        void onTaskClicked(@NonNull Task task);
        void onTaskInfoClicked(String description, ArrayList<String> photos);
        boolean isCompletionDisplayed(Task task);
        boolean isAcceptedStatusDisplayed(Task task);
        boolean isEditingEnabled(Task task);
    }

    private View.OnClickListener infoButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The description comes from the plain tag and the photos from tag_photos, which may
            // be null. The callback runs only when a description is present.
            String text = (String) v.getTag();
            ArrayList<String> photos = (ArrayList<String>) v.getTag(R.id.tag_photos);
            if (text != null) {
                listener.onTaskInfoClicked(text, photos);
            }
        }
    };

    private View.OnClickListener taskItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only rows bound as one of the six clickable types carry a Task tag and this
            // listener.
            Task task = (Task) v.getTag();
            if (task != null) {
                listener.onTaskClicked(task);
            }
        }
    };

    /**
     * Replaces the list reference only, without notifying the RecyclerView.
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }
}
