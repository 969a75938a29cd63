/*
 * Binds mission questions to RecyclerView rows. Each row gets an answer widget chosen by the
 * question type, shows any saved answer and writes user changes back. onBindViewHolder passes each
 * question to the static fillViewHolder, which reads the editing, completion and accepted-status
 * flags from the RecyclerViewQuestionAdapterListener and sets up the photo and audio attachment
 * areas through the base adapter. It also wires the shared listener fields held by the adapter.
 * Those listeners find their question through view tags set while binding, so a null tag makes
 * them do nothing. Answer handlers store the value on the Question, persist it through
 * DataManager, refresh the status icon and then call onQuestionUpdated.
 */
package ru.brilalin.audit.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZVideoPlayer;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.brilalin.audit.R;
import ru.brilalin.audit.adapters.viewholders.question.QuestionViewHolder;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.fragments.PhotoViewFragment;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.other.HintSpinnerAdapter;
import ru.gk.commoncomponents.helpers.DateHelper;

/**
 * Adapter for question rows whose photo and audio attachment UI comes from
 * RVBaseMissionFileAttachmentEntityAdapter. The adapter does not change the list itself; it only
 * reads it by position.
 */
public class RecyclerViewQuestionAdapter extends RVBaseMissionFileAttachmentEntityAdapter<Question,
        QuestionViewHolder> {

    /**
     * Backing list read by onBindViewHolder and getItemCount; the constructor and setItems replace
     * it, and a null list is shown as zero rows.
     */
    private List<Question> questions = new ArrayList<>();
    /**
     * Receives every user action from the rows and answers the per-question flags that decide
     * whether a row is editable, shows its answer and shows its accepted status.
     */
    private RecyclerViewQuestionAdapterListener listener;

    /**
     * Keeps the given list reference as is, so later changes to that list show up on the next
     * rebind.
     */
    public RecyclerViewQuestionAdapter(List<Question> questions, @NonNull RecyclerViewQuestionAdapterListener listener) {
        this.questions = questions;
        this.listener = listener;
    }

    /*
    filling
     */
    static void fillViewHolder(Question fillQuestion, RecyclerViewQuestionAdapter adapter,
                               QuestionViewHolder holder, int position) {
        Question question = fillQuestion;
        // Auto-calculated questions are always read-only, even when the listener would allow
        // editing.
        final boolean isEditingEnabled = adapter.listener.isEditingEnabled(fillQuestion) &&
                !fillQuestion.getAutoCalculation();

        // Hidden first because onAnswerChanged, called further down once a saved answer is found,
        // is what makes the comment area visible again for this question.
        holder.getCommentContainer().setVisibility(View.GONE);
        holder.resetInputLayout();

        holder.getRequiredInputIndicator().setVisibility(fillQuestion.isAnswerRequired() ? View.VISIBLE : View.GONE);

        if (fillQuestion.isPhotoAttachmentAvailable()) {
            // The attachment area is a ViewStub that is inflated once per holder; later binds of
            // the same recycled holder reuse the inflated layout and only change its visibility
            // and content.
            if (holder.getPhotoAttachmentContainer().getAttachmentLayout() == null) {
                adapter.initializeAttachmentContainer(holder.getRootView(), holder.getPhotoAttachmentContainer(),
                        R.id.photos_container_stub, R.id.photos_container, R.drawable.ic_photo_camera_black_24dp);
            }

            holder.getPhotoAttachmentContainer().getAttachmentLayout().setVisibility(View.VISIBLE);
            adapter.configureAttachmentContainer(holder.getPhotoAttachmentContainer(), isEditingEnabled,
                    fillQuestion.isPhotoAttachmentRequired(), fillQuestion, adapter.btnTakePhotoClickListener);

            // The photo list is rebuilt for this question on every bind, so a recycled holder does
            // not keep the previous question's thumbnails.
            adapter.updatePhotoAttachmentEntityPhotosUI(fillQuestion, fillQuestion.getIdentifier(),
                    PhotoViewFragment.Companion.getTYPE_PHOTO_QUESTION_PHOTO(), isEditingEnabled,
                    holder.getPhotoAttachmentContainer().getAttachmentsContainer());

            // An existing photo response counts as an answer, so the comment area is set up just
            // as it is for a typed answer.
            if (!fillQuestion.getImageResponseFiles().isEmpty()) {
                onAnswerChanged(fillQuestion, adapter.listener, holder);
            }
        } else if (holder.getPhotoAttachmentContainer().getAttachmentLayout() != null) {
            holder.getPhotoAttachmentContainer().getAttachmentLayout().setVisibility(View.GONE);
            holder.getPhotoAttachmentContainer().getAttachmentsContainer().removeAllViews();
        }

        // Same lazy setup as the photo area, using the audio stub, the microphone icon and the
        // audio click listener.
        if (fillQuestion.isAudioAttachmentAvailable()) {
            if (holder.getAudioAttachmentContainer().getAttachmentLayout() == null) {
                adapter.initializeAttachmentContainer(holder.getRootView(), holder.getAudioAttachmentContainer(),
                        R.id.audio_container_stub, R.id.audio_container, R.drawable.ic_mic_black_24dp);
            }

            holder.getAudioAttachmentContainer().getAttachmentLayout().setVisibility(View.VISIBLE);
            adapter.configureAttachmentContainer(holder.getAudioAttachmentContainer(), isEditingEnabled,
                    fillQuestion.isAudioAttachmentRequired(), fillQuestion, adapter.btnTakeAudioClickListener);

            adapter.updateAudioAttachmentEntityAudiosUI(fillQuestion, isEditingEnabled,
                    holder.getAudioAttachmentContainer().getAttachmentsContainer());

            // Saved audio responses also count as an answer for the comment logic.
            if (!fillQuestion.getAudioResponseFiles().isEmpty()) {
                onAnswerChanged(fillQuestion, adapter.listener, holder);
            }
        } else if (holder.getAudioAttachmentContainer().getAttachmentLayout() != null) {
            holder.getAudioAttachmentContainer().getAttachmentLayout().setVisibility(View.GONE);
            holder.getAudioAttachmentContainer().getAttachmentsContainer().removeAllViews();
        }

        // Auto-calculated questions always show their value, whatever the listener returns.
        boolean isCompletionDisplayed = adapter.listener.isCompletionDisplayed(fillQuestion);
        if (fillQuestion.getAutoCalculation()) {
            isCompletionDisplayed = true;
        }

        String title = fillQuestion.getQuestion();
        // A non-zero runtime index marks a repeated copy of a question. For example, index 2 turns
        // the title "Question" into "Question (2)". Only such copies can be swiped to reveal the
        // delete button, and only while editing is enabled.
        if (fillQuestion.getRuntimeIndex() != 0) {
            title = title.concat(String.format(" (%d)", fillQuestion.getRuntimeIndex()));
            if (isEditingEnabled && fillQuestion.getRuntimeIndex() != 0) {
                holder.getSwipeLayout().setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.getSwipeLayout().setSwipeEnabled(true);
                View deleteBtn = holder.getSwipeLayout().findViewById(R.id.btn_delete);
                // The delete button takes its question from this tag when clicked.
                deleteBtn.setTag(fillQuestion);
                deleteBtn.setOnClickListener(adapter.btnDeleteQuestionClickListener);
            } else {
                holder.getSwipeLayout().setSwipeEnabled(false);
            }
        } else {
            // Swipe is turned off explicitly because a recycled holder may have had it on for an
            // earlier copy.
            holder.getSwipeLayout().setSwipeEnabled(false);
        }

        if (fillQuestion.getAutoCalculation()) {
            // Auto-calculated questions get a second title line built from the formula-counter
            // string resource.
            title = title.concat("\n").concat(holder.getTitleTextView().getResources().getString(R.string.question_auto_calculated_formula_counter_format, fillQuestion.getFormulaCounter()));
        }

        holder.getTitleTextView().setText(title);
        // Turns any URLs, e-mail addresses or phone numbers in the title into tappable links.
        Linkify.addLinks(holder.getTitleTextView(), Linkify.ALL);
        holder.getTypeImageView().setImageResource(R.drawable.ic_task_question);

        if (isEditingEnabled) {
            // The duplicate button appears on the last child of a repeated question and targets
            // the parent. A top-level multi-answer question that has no children yet gets the
            // button on itself. In both cases the click asks the listener to create a new child of
            // the tagged question.
            if (fillQuestion.isLastChild()) {
                configureDuplicateButton(holder, fillQuestion.getParentQuestion(), adapter.btnDuplicateQuestionClickListener);
            } else if (fillQuestion.getParentQuestion() == null && fillQuestion.isMultiAnswer() && fillQuestion.getChildQuestions().size() == 0) {
                configureDuplicateButton(holder, fillQuestion, adapter.btnDuplicateQuestionClickListener);
            }
        }

        // Every answer widget is hidden first, and the switch below shows only the one that fits
        // the type. The default branch hides the whole input area for types it does not handle.
        holder.getRadioGroup().setVisibility(View.GONE);
        holder.getAnswerInputEditText().setVisibility(View.GONE);
        holder.getAnswerSpinner().setVisibility(View.GONE);
        holder.getRadioContainer().setVisibility(View.GONE);
        holder.getCheckboxContainer().setVisibility(View.GONE);
        holder.getActionCompletedCheckbox().setVisibility(View.GONE);
        holder.getVideoPlayerStandard().setVisibility(View.GONE);
        holder.getInputLayoutView().setVisibility(View.VISIBLE);

        // The thumbnail URL is stored on the image view before loading starts, so the load
        // callback can tell whether the holder still shows the same question.
        holder.getVideoPlayerStandard().thumbImageView.setTag(fillQuestion.getThumbnail());
        if (!TextUtils.isEmpty(fillQuestion.getThumbnail())) {
            holder.getVideoPlayerStandard().setUp(fillQuestion.getVideo(), JZVideoPlayer.SCREEN_WINDOW_NORMAL);
            holder.getVideoPlayerStandard().setVisibility(View.VISIBLE);

            ImageLoader.getInstance().loadImage(fillQuestion.getThumbnail(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    android.widget.ImageView imageView = holder.getVideoPlayerStandard().thumbImageView;
                    // When the holder was rebound to another question before loading finished, the
                    // tag no longer matches and the late bitmap is ignored.
                    if (imageUri == null || !imageUri.equals(imageView.getTag())) {
                        return;
                    }
                    imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(loadedImage);
                }
            });
        }

        switch (fillQuestion.getType()) {
            case Question.TYPE_YES_NO:
                holder.getRadioGroup().setVisibility(View.VISIBLE);
                // The listener is removed before the saved answer is restored, so setChecked does
                // not fire a change that would write the same answer back. It is attached again
                // further down.
                holder.getRadioGroup().setOnCheckedChangeListener(null);
                if (isCompletionDisplayed && fillQuestion.getBooleanAnswer() != null) {
                    if (fillQuestion.getBooleanAnswer()) {
                        holder.getYesRadioButton().setChecked(true);
                    } else {
                        holder.getNoRadioButton().setChecked(true);
                    }
                    onAnswerChanged(fillQuestion, adapter.listener, holder);
                }
                holder.getRadioGroup().setTag(fillQuestion);
                // The status icon travels with the group in a second tag, so the change handler
                // can update it without a reference to the holder.
                holder.getRadioGroup().setTag(R.id.tag_view, holder.getStatusImageView());
                holder.fillQuestionRadioGroupCheckedChangeListener(fillQuestion, adapter.listener);
                break;
            case Question.TYPE_NUMBER:
                holder.getAnswerInputEditText().setVisibility(View.VISIBLE);
                holder.getAnswerInputEditText().setHint(R.string.question_enter_number);
                holder.getAnswerInputEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                if (isCompletionDisplayed) {
                    holder.setAnswerText(fillQuestion.getTextAnswer());
                }
                // The hint ends with the optional bounds. For example, min 1 and max 10 give the
                // base hint followed by the range_min and range_max strings formatted with 1 and
                // 10. A null bound adds nothing.
                Integer min = fillQuestion.getNumberMin();
                Integer max = fillQuestion.getNumberMax();
                String hint = holder.getAnswerInputEditText().getContext().getString(R.string.question_enter_number);
                if (min != null) {
                    hint = hint + holder.getAcceptedStatusImageView().getContext().getString(R.string.range_min, min);
                }
                if (max != null) {
                    hint = hint + holder.getAcceptedStatusImageView().getContext().getString(R.string.range_max, max);
                }

                holder.getAnswerInputEditText().setHint(hint);
                holder.fillQuestionText(fillQuestion, adapter.listener);
                break;
            case Question.TYPE_DATE:
                holder.getAnswerInputEditText().setVisibility(View.VISIBLE);
                holder.getAnswerInputEditText().setHint(R.string.question_enter_date);
                holder.getAnswerInputEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                if (isCompletionDisplayed && fillQuestion.getDateAnswerTimestamp() != null) {
                    // When accepted status is shown, the timestamp is rendered in UTC; otherwise
                    // the device's default time zone is used.
                    String timeZone = adapter.listener.isAcceptedStatusDisplayed(question) ? "UTC" : TimeZone.getDefault().getID();
                    holder.setAnswerText(DateHelper.humanReadableDate(new Date(fillQuestion.getDateAnswerTimestamp()), timeZone));
                    onAnswerChanged(fillQuestion, adapter.listener, holder);
                }
                // The date and time pickers read the question from this tag. The same applies to
                // the time case below.
                holder.getAnswerInputEditText().setTag(fillQuestion);
                holder.getAnswerInputEditText().setOnClickListener(adapter.questionDateInputClickListener);
                holder.getAnswerInputEditText().setOnFocusChangeListener(adapter.dateEditTextFocusChangeListener);
                // Not focusable but clickable, so a tap opens the picker through the click
                // listener instead of bringing up the keyboard. The focus listener also opens the
                // picker if the field gets focus some other way.
                holder.getAnswerInputEditText().setFocusable(false);
                holder.getAnswerInputEditText().setClickable(true);
                holder.fillQuestionText(fillQuestion, adapter.listener);
                break;
            case Question.TYPE_TIME:
                holder.getAnswerInputEditText().setVisibility(View.VISIBLE);
                holder.getAnswerInputEditText().setHint(R.string.question_enter_time);
                holder.getAnswerInputEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                if (isCompletionDisplayed && fillQuestion.getDateAnswerTimestamp() != null) {
                    // Same UTC-or-device time-zone choice as for dates, but formatted as a time
                    // only.
                    String timeZoneId = adapter.listener.isAcceptedStatusDisplayed(question) ? "UTC" : TimeZone.getDefault().getID();
                    holder.setAnswerText(DateHelper.humanReadableTime(new Date(fillQuestion.getDateAnswerTimestamp()), timeZoneId));
                    onAnswerChanged(fillQuestion, adapter.listener, holder);
                }
                holder.getAnswerInputEditText().setTag(fillQuestion);
                holder.getAnswerInputEditText().setOnClickListener(adapter.questionTimeInputClickListener);
                holder.getAnswerInputEditText().setOnFocusChangeListener(adapter.timeEditTextFocusChangeListener);
                holder.getAnswerInputEditText().setFocusable(false);
                holder.getAnswerInputEditText().setClickable(true);
                holder.fillQuestionText(fillQuestion, adapter.listener);
                break;
            case Question.TYPE_TEXT:
                holder.getAnswerInputEditText().setVisibility(View.VISIBLE);
                holder.getAnswerInputEditText().setHint(R.string.question_enter_text);
                // No enter action, together with the multi-line flags, lets Enter insert a line
                // break instead of acting on the field.
                holder.getAnswerInputEditText().setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                holder.getAnswerInputEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                if (isCompletionDisplayed) {
                    holder.setAnswerText(fillQuestion.getTextAnswer());
                    onAnswerChanged(fillQuestion, adapter.listener, holder);
                }
                holder.fillQuestionText(fillQuestion, adapter.listener);
                break;
            case Question.TYPE_ACTION:
                holder.getTypeImageView().setImageResource(R.drawable.ic_task_action);
                // Replaces the composed title with the bare question text, so action rows show
                // neither the runtime index nor the formula line.
                holder.getTitleTextView().setText(fillQuestion.getQuestion());
                holder.getActionCompletedCheckbox().setVisibility(View.VISIBLE);
                // Removed before the saved state is restored, for the same reason as the radio
                // group above, and attached again afterwards.
                holder.getActionCompletedCheckbox().setOnCheckedChangeListener(null);
                if (isCompletionDisplayed && fillQuestion.getBooleanAnswer() != null) {
                    holder.getActionCompletedCheckbox().setChecked(fillQuestion.getBooleanAnswer());
                    onAnswerChanged(fillQuestion, adapter.listener, holder);
                }
                holder.fillActionTaskCheckboxCheckedChangeListener(fillQuestion, adapter.listener);
                break;
            case Question.TYPE_CHECKBOX:
                holder.getCheckboxContainer().setVisibility(View.VISIBLE);
                // One checkbox is inflated per non-empty variant; empty variants get no view.
                String[] variants = fillQuestion.getVariants();
                if (variants != null) {
                    for (String variant : variants) {
                        if (!TextUtils.isEmpty(variant)) {
                            Context context = holder.getCheckboxContainer().getContext();
                            LayoutInflater inflater = LayoutInflater.from(context);
                            CheckBox checkbox = (CheckBox) inflater.inflate(R.layout.view_checkbox, holder.getCheckboxContainer(), false);
                            // This enabled state is temporary: the loop at the end of the method
                            // sets every checkbox to the editing flag.
                            checkbox.setEnabled(isCompletionDisplayed);
                            checkbox.setText(variant);
                            holder.getCheckboxContainer().addView(checkbox);

                            // A variant is checked when the saved list of answers contains it, and
                            // the comment area is then set up.
                            if (!TextUtils.isEmpty(fillQuestion.getTextAnswer()) && fillQuestion.getTextAnswers().contains(variant)) {
                                checkbox.setChecked(true);
                                onAnswerChanged(fillQuestion, adapter.listener, holder);
                            }

                            // The handler is attached after the saved state is applied, so
                            // restoring checks does not trigger a write.
                            checkbox.setOnCheckedChangeListener((v, isChecked) -> {
                                adapter.onCheckboxCheckedChangeListener.onCheckedChanged(v, isChecked);
                                onAnswerChanged(fillQuestion, adapter.listener, holder);
                            });

                            // Without displayed completion the tags are cleared, so the shared
                            // checkbox handler finds no question and ignores changes.
                            if (isCompletionDisplayed) {
                                checkbox.setTag(fillQuestion);
                                checkbox.setTag(R.id.tag_view, holder.getStatusImageView());
                            } else {
                                checkbox.setTag(null);
                                checkbox.setTag(R.id.tag_view, null);
                            }
                        }
                    }
                }
                break;
            case Question.TYPE_DROPDOWN:
                holder.getAnswerSpinner().setVisibility(View.VISIBLE);
                variants = fillQuestion.getVariants();
                // For example, variants A and B become A, B and the hint, three items with the
                // hint at index 2.
                if (isCompletionDisplayed && variants != null) {
                    // the last item is the hint shown while nothing is selected
                    String[] variantsWithHint = Arrays.copyOf(variants, variants.length + 1);
                    variantsWithHint[variantsWithHint.length - 1] = holder.getAnswerSpinner().getContext().getString(R.string.question_spinner_hint);
                    HintSpinnerAdapter arrayAdapter = new HintSpinnerAdapter(
                            holder.getAnswerSpinner().getContext(), R.layout.list_item_task_question_dropdown,
                            ru.brilalin.R.id.textView, variantsWithHint);
                    arrayAdapter.setDropDownViewResource(R.layout.list_item_task_question_dropdown);
                    holder.getAnswerSpinner().setAdapter(arrayAdapter);

                    // A saved index is used only while it points to a real variant. With two
                    // variants, index 1 selects B, while a null index or an index of 2 or more
                    // selects the hint at index 2.
                    if (fillQuestion.getTextAnswerIndex() != null && fillQuestion.getTextAnswerIndex() < variants.length) {
                        holder.getAnswerSpinner().setSelection(fillQuestion.getTextAnswerIndex());
                        onAnswerChanged(fillQuestion, adapter.listener, holder);
                    } else {
                        holder.getAnswerSpinner().setSelection(variantsWithHint.length - 1);
                    }

                    holder.getAnswerSpinner().setTag(fillQuestion);
                    holder.getAnswerSpinner().setTag(R.id.tag_view, holder.getStatusImageView());
                    holder.getAnswerSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Selecting the hint item stores nothing, because the shared handler
                            // only writes positions below the variant count. The status icon and
                            // the listener are still updated.
                            adapter.questionDropdownItemSelectedListener.onItemSelected(parent, view, position, id);

                            onAnswerChanged(fillQuestion, adapter.listener, holder);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            adapter.questionDropdownItemSelectedListener.onNothingSelected(parent);

                            onAnswerChanged(fillQuestion, adapter.listener, holder);
                        }
                    });
                } else {
                    // No adapter and no tags, so this spinner stays empty and the shared handler
                    // ignores it.
                    holder.getAnswerSpinner().setTag(null);
                    holder.getAnswerSpinner().setTag(R.id.tag_view, null);
                    holder.getAnswerSpinner().setAdapter(null);

                    // This is the only path that can attach the special-questionnaire touch hint
                    // to an empty spinner.
                    adapter.checkAndSetupSpecialQuestionnaireQuestionSpinnerTouchListener(
                            holder.getAnswerSpinner(), fillQuestion);
                }
                break;
            case Question.TYPE_RADIO:
                holder.getRadioContainer().setVisibility(View.VISIBLE);
                // Cleared before the buttons are checked so the restore does not write the answer
                // back. The handler is set again further down only when completion is displayed.
                holder.getRadioContainer().setOnCheckedChangeListener(null);
                variants = fillQuestion.getVariants();
                if (variants != null) {
                    for (String variant : variants) {
                        if (!TextUtils.isEmpty(variant)) {
                            Context context = holder.getRadioContainer().getContext();
                            LayoutInflater inflater = LayoutInflater.from(context);
                            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.view_radiobutton,
                                    holder.getRadioContainer(), false);
                            radioButton.setEnabled(isCompletionDisplayed);
                            radioButton.setText(variant);
                            holder.getRadioContainer().addView(radioButton);
                        }
                    }

                    // childIndex counts only non-empty variants, because empty ones got no button.
                    // For example, with variants A, empty and B and the saved answer B, the loop
                    // reaches i equal to 2 while childIndex is 1, the position of B's button.
                    int childIndex = 0;
                    for (int i = 0; i < variants.length; i++) {
                        String variant = variants[i];
                        if (TextUtils.isEmpty(variant)) {
                            continue;
                        }
                        if (!TextUtils.isEmpty(fillQuestion.getTextAnswer()) && fillQuestion.getTextAnswer().equals(variant)) {
                            RadioButton radioButton = (RadioButton) holder.getRadioContainer().getChildAt(childIndex);
                            radioButton.setChecked(true);
                            onAnswerChanged(fillQuestion, adapter.listener, holder);
                        }
                        childIndex++;
                    }

                    if (isCompletionDisplayed) {
                        holder.getRadioContainer().setTag(fillQuestion);
                        holder.getRadioContainer().setTag(R.id.tag_view, holder.getStatusImageView());
                        holder.getRadioContainer().setOnCheckedChangeListener((group, checkedId) -> {
                            // The RadioGroup hands over a view id, but the shared handler expects
                            // a variant index, so the id is turned into an index by finding the
                            // checked button's text in the variants array.
                            adapter.onRadioButtonCheckedChangeListener.onCheckedChanged(group,
                                    Arrays.asList(fillQuestion.getVariants()).indexOf(((RadioButton) group.findViewById(checkedId)).getText()));

                            onAnswerChanged(fillQuestion, adapter.listener, holder);
                        });
                    } else {
                        holder.getRadioContainer().setTag(null);
                        holder.getRadioContainer().setTag(R.id.tag_view, null);
                    }
                }
                break;
            default:
                holder.getInputLayoutView().setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(fillQuestion.getComment())) {
            holder.setComment(fillQuestion.getComment());
        }

        // The accepted icon is changed only when the listener asks for accepted status; otherwise
        // the holder keeps whatever image it already has.
        if (adapter.listener.isAcceptedStatusDisplayed(question)) {
            holder.getAcceptedStatusImageView().setImageResource(fillQuestion.isAccepted() ? R.drawable.ic_status_indicator :
                    R.drawable.ic_report_indicator_rejected);
        }

        // INVISIBLE keeps the icon's space in the layout for an unanswered question, while GONE
        // removes it when completion is not shown at all.
        if (isCompletionDisplayed) {
            holder.getStatusImageView().setVisibility(fillQuestion.isAnswered() ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.getStatusImageView().setVisibility(View.GONE);
        }

        holder.getAccessoryImageView().setImageResource(R.drawable.ic_info_outline_black_24dp);

        if (fillQuestion.getFullDescription() != null || fillQuestion.getShortDescription() != null) {
            holder.getAccessoryImageView().setVisibility(View.VISIBLE);
            // The full description wins over the short one. Number questions also get the range
            // heading, then the min and max parts for each bound that is set.
            String description = fillQuestion.getFullDescription() != null ? fillQuestion.getFullDescription() :
                    fillQuestion.getShortDescription();
            if (fillQuestion.getType() == Question.TYPE_NUMBER) {
                Integer min = fillQuestion.getNumberMin();
                Integer max = fillQuestion.getNumberMax();

                if (min != null || max != null) {
                    description = description + holder.getAcceptedStatusImageView().getContext().getString(R.string.range);
                }

                if (min != null) {
                    description = description + holder.getAcceptedStatusImageView().getContext().getString(R.string.range_min, min);
                }

                if (max != null) {
                    description = description + holder.getAcceptedStatusImageView().getContext().getString(R.string.range_max, max);
                }
            }
            // The info click listener reads the text from this tag and the photo list from the
            // tag_photos tag, so both must be set or cleared together on every bind.
            holder.getAccessoryImageView().setTag(description);
            if (fillQuestion.getTaskPhotos() != null) {
                holder.getAccessoryImageView().setTag(R.id.tag_photos, new ArrayList<>(Arrays.asList(fillQuestion.getTaskPhotos())));
            } else {
                holder.getAccessoryImageView().setTag(R.id.tag_photos, null);
            }
            holder.getAccessoryImageView().setOnClickListener(adapter.infoButtonClickedListener);
        } else {
            holder.getAccessoryImageView().setVisibility(View.GONE);
            holder.getAccessoryImageView().setTag(null);
            holder.getAccessoryImageView().setOnClickListener(null);
        }

        // Row-level click state is cleared so a recycled holder carries no earlier click handler.
        holder.itemView.setTag(null);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);

        // Enabled states are applied last and override earlier ones. The variant buttons inflated
        // above, enabled according to isCompletionDisplayed, end up following isEditingEnabled.
        holder.getAnswerInputEditText().setEnabled(isEditingEnabled);
        holder.getComment().setEnabled(isEditingEnabled);
        holder.getYesRadioButton().setEnabled(isEditingEnabled);
        holder.getNoRadioButton().setEnabled(isEditingEnabled);
        holder.getAnswerSpinner().setEnabled(isEditingEnabled);
        holder.getActionCompletedCheckbox().setEnabled(isEditingEnabled);
        holder.getRadioContainer().setEnabled(isEditingEnabled);
        holder.getCheckboxContainer().setEnabled(isEditingEnabled);
        for (int i = 0; i < holder.getRadioContainer().getChildCount(); i++) {
            holder.getRadioContainer().getChildAt(i).setEnabled(isEditingEnabled);
        }
        for (int i = 0; i < holder.getCheckboxContainer().getChildCount(); i++) {
            holder.getCheckboxContainer().getChildAt(i).setEnabled(isEditingEnabled);
        }
    }

    /**
     * Shows or hides the comment area after an answer is restored or changed. A null
     * isCommentRequired hides the area and clears the comment text. Otherwise the area is shown
     * and filled, and the required marker appears only when a comment is required and the
     * question's block is primary.
     */
    private static void onAnswerChanged(Question fillQuestion, RecyclerViewQuestionAdapterListener listener, QuestionViewHolder holder) {
        Boolean commentRequired = fillQuestion.isCommentRequired();
        if (commentRequired != null) {
            holder.getCommentContainer().setVisibility(View.VISIBLE);
            holder.fillCommentText(fillQuestion, listener);
            if (commentRequired && fillQuestion.isBlockPrimary()) {
                holder.getCommentRequired().setVisibility(View.VISIBLE);
            } else {
                holder.getCommentRequired().setVisibility(View.GONE);
            }
        } else {
            holder.setComment("");
            holder.getCommentContainer().setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the duplicate-button stub the first time it is needed and keeps the container and
     * button on the holder, so later binds only update the tag and listener. The button's text is
     * replaced and its compound drawables are removed each time.
     */
    private static void configureDuplicateButton(QuestionViewHolder holder, Question question, View.OnClickListener listener) {
        if (holder.getBtnDuplicateContainer() == null) {
            ((ViewStub) holder.getRootView().findViewById(R.id.list_item_question_duplicate_button_stub)).inflate();
            holder.setBtnDuplicateContainer(holder.getRootView().findViewById(R.id.list_item_question_duplicate_button_container));
            holder.setBtnDuplicate(holder.getBtnDuplicateContainer().findViewById(R.id.btn_green_action));
        }

        holder.getBtnDuplicateContainer().setVisibility(View.VISIBLE);

        TextView btn = holder.getBtnDuplicate().findViewById(R.id.btn_green_action_text);
        btn.setText(R.string.question_duplicate_question);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        holder.getBtnDuplicate().setTag(question);
        holder.getBtnDuplicate().setOnClickListener(listener);
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; question types differ only in which parts fillViewHolder
        // shows.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_task, parent, false);
        return new QuestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
        fillViewHolder(RecyclerViewQuestionAdapter.this.questions.get(position), RecyclerViewQuestionAdapter.this, holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(QuestionViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops every video player, not only this row's, whenever any row leaves the window.
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return this.questions == null ? 0 : this.questions.size();
    }

    /**
     * Opens the date picker for the question tagged on the field. An untagged view does nothing.
     */
    private View.OnClickListener questionDateInputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Question question = (Question) v.getTag();

            if (question != null) {
                listener.showDatePicker(question);
            }
        }
    };

    /**
     * Fires on focus gained and on focus lost alike, because hasFocus is not checked; both open
     * the date picker.
     */
    private View.OnFocusChangeListener dateEditTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Question question = (Question) v.getTag();

            if (question != null) {
                listener.showDatePicker(question);
            }
        }
    };

    /**
     * Time counterpart of the date click listener.
     */
    private View.OnClickListener questionTimeInputClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Question question = (Question) v.getTag();

            if (question != null) {
                listener.showTimePicker(question);
            }
        }
    };

    /**
     * Like the date focus listener, this opens the time picker on any focus change of a tagged
     * field.
     */
    private View.OnFocusChangeListener timeEditTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Question question = (Question) v.getTag();

            if (question != null) {
                listener.showTimePicker(question);
            }
        }
    };

    /**
     * Receives a variant index, not a view id, from the lambda set in fillViewHolder. It stores
     * the variant text, its id when ids exist and the index, then persists the question. Both tags
     * must be present, so a row without displayed completion never writes.
     */
    private RadioGroup.OnCheckedChangeListener onRadioButtonCheckedChangeListener = (group, checkedIndex) -> {
        Question question = (Question) group.getTag();
        View statusView = (View) group.getTag(R.id.tag_view);

        if (question != null && statusView != null) {
            question.setTextAnswer(question.getVariants()[checkedIndex]);
            if (question.getVariantsIds() != null) {
                question.setTextAnswerId(question.getVariantsIds()[checkedIndex]);
            }
            question.setTextAnswerIndex(checkedIndex);
            DataManager.INSTANCE.updateQuestion(question);

            statusView.setVisibility(question.isAnswered() ? View.VISIBLE : View.INVISIBLE);
            listener.onQuestionUpdated(question);
        }
    };

    /**
     * Adds or removes the toggled variant in the question's answer list and saves the whole list
     * as JSON text. For example, answers A plus a check on B give a list of A and B, stored as a
     * JSON array. The answer id is set to the id of the toggled variant only.
     */
    private CompoundButton.OnCheckedChangeListener onCheckboxCheckedChangeListener =
            (buttonView, isChecked) -> {
                Question question = (Question) buttonView.getTag();
                View statusView = (View) buttonView.getTag(R.id.tag_view);

                if (question != null && statusView != null) {
                    String variant = buttonView.getText().toString();
                    int index = Arrays.asList(question.getVariants()).indexOf(variant);
                    List<String> currentAnswers = question.getTextAnswers();

                    if (isChecked) {
                        currentAnswers.add(variant);
                    } else {
                        currentAnswers.remove(variant);
                    }

                    question.setTextAnswer(new Gson().toJson(currentAnswers));
                    if (question.getVariantsIds() != null) {
                        question.setTextAnswerId(question.getVariantsIds()[index]);
                    }
                    DataManager.INSTANCE.updateQuestion(question);

                    statusView.setVisibility(question.isAnswered() ? View.VISIBLE : View.INVISIBLE);
                    listener.onQuestionUpdated(question);
                }
            };

    /**
     * Writes a selection only when the position is below the variant count, which leaves the
     * trailing hint item out of the answer. The status icon and listener update in any case.
     */
    private AdapterView.OnItemSelectedListener questionDropdownItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Question question = (Question) parent.getTag();
            View statusView = (View) parent.getTag(R.id.tag_view);

            if (question != null && statusView != null) {
                if (question.getVariants().length > position) {
                    question.setTextAnswer(question.getVariants()[position]);
                    if (question.getVariantsIds() != null) {
                        question.setTextAnswerId(question.getVariantsIds()[position]);
                    }
                    question.setTextAnswerIndex(position);
                    DataManager.INSTANCE.updateQuestion(question);
                }

                statusView.setVisibility(question.isAnswered() ? View.VISIBLE : View.INVISIBLE);
                listener.onQuestionUpdated(question);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Question question = (Question) parent.getTag();
            View statusView = (View) parent.getTag(R.id.tag_view);

            if (question != null && statusView != null) {
                question.setTextAnswer(null);
                question.setTextAnswerIndex(null);
                DataManager.INSTANCE.updateQuestion(question);

                statusView.setVisibility(question.isAnswered() ? View.VISIBLE : View.INVISIBLE);
                listener.onQuestionUpdated(question);
            }
        }
    };

    /**
     * For a last child the tag holds the parent, so the new child is always created under the
     * top-level question.
     */
    private View.OnClickListener btnDuplicateQuestionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Question question = (Question) v.getTag();
            if (question != null) {
                listener.onCreateChildQuestionButtonClicked(question);
            }
        }
    };

    /**
     * Only questions with a parent are passed on for deletion; the delete button is enabled only
     * for rows with a non-zero runtime index.
     */
    private View.OnClickListener btnDeleteQuestionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Question questionToDelete = (Question) v.getTag();
            if (questionToDelete.getParentQuestion() != null) {
                listener.onDeleteChildQuestionButtonClicked(questionToDelete.getParentQuestion(), questionToDelete);
            }
        }
    };


    /**
     * Sends the description and photo list tagged on the info icon to the listener. It does
     * nothing when no description was tagged.
     */
    private View.OnClickListener infoButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = (String) v.getTag();
            @SuppressWarnings("unchecked") ArrayList<String> photos = (ArrayList<String>) v.getTag(R.id.tag_photos);

            if (message != null) {
                listener.onQuestionInfoClicked(message, photos);
            }
        }
    };

    /**
     * Forwards photo capture for the question tagged on the button by the base adapter's container
     * setup.
     */
    private View.OnClickListener btnTakePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Question question = (Question) v.getTag();

            if (question != null) {
                listener.onQuestionTakePhotoButtonClicked(question);
            }
        }
    };

    /**
     * Audio counterpart of the photo button listener.
     */
    private View.OnClickListener btnTakeAudioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Question question = (Question) v.getTag();

            if (question != null) {
                listener.onQuestionTakeAudioButtonClicked(question);
            }
        }
    };

    /**
     * Shows a short toast when a press starts. It returns false so the touch is not consumed and
     * the spinner still handles it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener spinnerOnTouchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Toast.makeText(AuditApplication.Companion.getInstance(), R.string.special_question_no_sales_representative_link, Toast.LENGTH_SHORT).show();
        }
        return false;
    };

    /**
     * The task is refreshed from persistent storage before its type is read. The hint applies only
     * to special-questionnaire tasks and to questions whose attribute is 0 or 3. Within those, it
     * is attached when the user is not authorized with a referent code and the question has no
     * variants, and removed otherwise.
     */
    private void checkAndSetupSpecialQuestionnaireQuestionSpinnerTouchListener(Spinner spinner, Question question) {
        Task task = question.getTask();
        if (task != null) {
            DataManager.INSTANCE.getPersistentStorage().refreshTask(task);
        }

        // only special questionnaire tasks (type 6), questions with attribute 0 or 3
        if (task != null && task.getType() == Task.TYPE_SPECIAL_QUESTIONNAIRE) {
            int attribute = question.getAttribute();
            if (attribute == 0 || attribute == 3) {
                if (!DataManager.INSTANCE.getMyUserSynchronous().isAuthorizedWithReferentCode() &&
                        (question.getVariants() == null || question.getVariants().length == 0)) {
                    spinner.setOnTouchListener(spinnerOnTouchListener);
                } else {
                    spinner.setOnTouchListener(null);
                }
            }
        }
    }

    @Override
    protected boolean isDisplayingReport() {
        return listener.isAcceptedStatusDisplayed(null);
    }

    @Override
    protected boolean isEditingEnabled() {
        return listener.isEditingEnabled(null);
    }

    /*
    data reset
     */
    public void setItems(List<Question> questions) {
        // Only swaps the list reference and sends no change notification, so rows show the new
        // list once the RecyclerView rebinds.
        this.questions = questions;
    }

    /**
     * Callbacks the rows use. The three boolean methods are asked during binding, and the others
     * are called on user actions or after an answer has been stored.
     */
    public interface RecyclerViewQuestionAdapterListener {
        /**
         * Asked per question during binding and with null from the base-adapter hook;
         * auto-calculated questions stay read-only whatever it returns.
         */
        boolean isEditingEnabled(Question question);

        boolean isCompletionDisplayed(Question question);

        /**
         * Also picks UTC over the device time zone for date and time answers.
         */
        boolean isAcceptedStatusDisplayed(Question question);

        void showDatePicker(Question question);

        void showTimePicker(Question question);

        void onQuestionInfoClicked(String message, ArrayList<String> photos);

        /**
         * Called after the question has been persisted and its status icon updated.
         */
        void onQuestionUpdated(Question question);

        void onQuestionTakePhotoButtonClicked(@NonNull Question question);

        void onQuestionTakeAudioButtonClicked(@NonNull Question question);

        void onCreateChildQuestionButtonClicked(Question question);

        /**
         * Receives the parent together with the child that was swiped for deletion.
         */
        void onDeleteChildQuestionButtonClicked(@NonNull Question parent, @NonNull Question question);

        void onVideoClicked(String url, String thumb);
    }

}
