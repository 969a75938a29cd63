/*
 * Shows one point-of-sale questionnaire: a title, a description, header photos and one editable
 * row per question, where the input depends on the question's type code. Answers and attached
 * photos are written back through the data manager. onResume calls fetchQuestionnaire. The
 * callback's done hands the result to setPosQuestionnaire, which copies the question collection
 * into the questions list and calls updateUI to rebuild every view. Row listeners get their
 * question from view tags and write to those same objects, so the answered counter reads the edits
 * straight from the questions list. Taking a photo goes through the runtime-permission dispatcher
 * before the attachment helper runs.
 */
package ru.brilalin.audit.fragments.mission;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.PhotoViewActivity;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;
import ru.brilalin.audit.extensions.SnackbarUtils;
import ru.brilalin.audit.fragments.DatePickerDialogFragment;
import ru.brilalin.audit.fragments.PhotoViewFragment;
import ru.brilalin.audit.helpers.URLHelper;
import ru.brilalin.audit.models.helpers.FileAttachmentHelper;
import ru.brilalin.audit.models.mission.AttachmentFile;
import ru.brilalin.audit.models.mission.POSQuestion;
import ru.brilalin.audit.models.mission.POSQuestionnaire;
import ru.brilalin.audit.other.POSQuestionTextWatcher;
import ru.gk.commoncomponents.helpers.DateHelper;

@RuntimePermissions
public class POSQuestionnaireFragment
        extends MissionFileAttachmentEntityFragment<POSQuestion>
        implements FileAttachmentHelper.FileAttachmentHelperCallbacks<POSQuestion>,
        POSQuestionTextWatcher.POSQuestionTextWatcherListener,
        DatePickerDialogFragment.DatePickerFragmentListener {

    /**
     * Bundle key for questionnaireIdentifier. Only the identifier is saved across recreation; the
     * questionnaire itself is fetched again in onResume.
     */
    private static final String KEY_QUESTIONNAIRE_IDENTIFIER = "KEY_QUESTIONNAIRE_IDENTIFIER";

    /**
     * Shows "answered of total" for the current question list. It is visible only while editing is
     * enabled.
     */
    private TextView completedTaskCounterTextView;

    private TextView titleTextView;
    private TextView descriptionTextView;
    private ViewGroup photosContainer;
    private View contentFrame;
    private ScrollView scrollView;
    private ViewGroup scrollViewContent;

    /**
     * Set by newInstance or restored in onCreate. While it is null, onResume never fetches, so the
     * screen stays empty.
     */
    private String questionnaireIdentifier;
    /**
     * Stays null until the first successful fetch. updateUI returns early and fragmentTitle falls
     * back to a generic string until then.
     */
    private POSQuestionnaire posQuestionnaire;
    /**
     * An ArrayList copy of the questionnaire's question collection. Rows and the counter iterate
     * over it, and it is replaced whole after each fetch or collection refresh.
     */
    private List<POSQuestion> questions;

    /**
     * Stores the identifiers on fields instead of in fragment arguments. The questionnaire
     * identifier survives recreation only through onSaveInstanceState.
     */
    public static POSQuestionnaireFragment newInstance(@NonNull String missionIdentifier,
                                                       @NonNull String questionnaireIdentifier,
                                                       int displayFlags) {
        POSQuestionnaireFragment posQuestionnaireFragment = new POSQuestionnaireFragment();

        posQuestionnaireFragment.setMissionIdentifier(missionIdentifier);
        posQuestionnaireFragment.setQuestionnaireIdentifier(questionnaireIdentifier);
        posQuestionnaireFragment.setDisplayFlags(missionIdentifier, displayFlags);

        return posQuestionnaireFragment;
    }

    // region lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation savedInstanceState is null and the identifier set by newInstance is
        // kept. After recreation it is read back from the bundle.
        if (savedInstanceState != null) {
            questionnaireIdentifier = savedInstanceState.getString(KEY_QUESTIONNAIRE_IDENTIFIER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_pos_questionnaire, container, false);

        // Some view ids come from ru.brilalin.R and some from the app's own R. Both must exist in
        // fragment_pos_questionnaire, otherwise the casts get null views.
        contentFrame = contentView.findViewById(ru.brilalin.R.id.content_frame);
        titleTextView = (TextView) contentView.findViewById(ru.brilalin.R.id.title_text);
        descriptionTextView = (TextView) contentView.findViewById(ru.brilalin.R.id.description_text);
        photosContainer = (ViewGroup) contentView.findViewById(ru.brilalin.R.id.attachments_container);
        completedTaskCounterTextView =  (TextView) contentView.findViewById(R.id.completed_task_counter_text);
        scrollView = (ScrollView) contentView.findViewById(R.id.scroll_view);
        scrollViewContent = (ViewGroup) contentView.findViewById(R.id.scroll_view_content);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceStateActivity) {
        super.onActivityCreated(savedInstanceStateActivity);

        // prevent overall scroll view from stealing focus from child's focusable elements
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // The cast assumes the host is MainActivity; any other host throws ClassCastException.
        // updateActionBar is called here so the title reflects fragmentTitle.
        MainActivity mainActivity = ((MainActivity) getActivity());
        mainActivity.updateActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetching on every resume picks up changes made while away, for example in the photo
        // viewer. updateUI runs at once with whatever is already held; on a first show it returns
        // early because posQuestionnaire is still null.
        if (questionnaireIdentifier != null) {
            fetchQuestionnaire();
        }

        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard before the fragment leaves the screen so it does not stay open over
        // the next screen.
        hideSoftKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_QUESTIONNAIRE_IDENTIFIER, questionnaireIdentifier);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();

        // contentFrame is assigned only in onCreateView. Before that, only the base class's
        // progress bar changes; after it, the content is hidden while loading.
        if (contentFrame != null) {
            contentFrame.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();

        if (contentFrame != null) {
            // The reverse of showProgressBar. GetQuestionsCallback calls it on both success and
            // failure.
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    // endregion lifecycle

    @NonNull
    @Override
    public String fragmentTitle() {
        // Before the first fetch completes there is no name, so a generic string resource is the
        // title.
        if(posQuestionnaire == null) {
            return AuditApplication.Companion.getInstance().getResources().getString(R.string.pos_questionnaire_fill_questionnaire);
        }

        return posQuestionnaire.getName();
    }

    // region file attachment photo access dispatcher

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void dispatchTakePictureIntent(String issueIdentifier) {
        // The generated dispatcher calls this only after both permissions are granted. The body
        // still checks both and returns without doing anything if either is missing.
        int cameraPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int readStoragePermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (cameraPermission != PackageManager.PERMISSION_GRANTED ||
                readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The identifier passed in is a question identifier from takePhotoButtonClickListener. The
        // helper starts the camera flow and later reports back through the
        // FileAttachmentHelperCallbacks methods.
        fileAttachmentHelper.dispatchTakePictureIntent(issueIdentifier, null);
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showDeniedForLocation() {
        // Runs when the user denies camera or storage access in the dialog. It shows the same
        // message as the never-ask case, but without a settings action.
        SnackbarUtils.INSTANCE.showSnackbar(getActivity(), getString(R.string.permission_never_ask_again_for_camera_and_storage));
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showNeverAskForLocation() {
        // Once the system will no longer ask, the snackbar offers a settings action, since only
        // the app's settings screen can grant the permissions now.
        SnackbarUtils.INSTANCE.showSnackbar(
                getActivity(),
                getString(R.string.permission_never_ask_again_for_camera_and_storage),
                getString(R.string.settings),
                () -> {
                    AndroidDeviceUtils.INSTANCE.startApplicationDetailsSettingsActivity(getActivity());
                    // The action callback must return a value, so null is returned after opening
                    // the application details settings.
                    return null;
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The super call alone does not reach the annotated methods. Forwarding to the generated
        // dispatcher runs dispatchTakePictureIntent or one of the two denial handlers, depending
        // on grantResults.
        POSQuestionnaireFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // endregion

    // region POSQuestionTextWatcher callbacks

    @Override
    public void onQuestionTextAnswerChanged(POSQuestion question) {
        // The watcher has already written the text into the question object. Only the counter is
        // refreshed, because updateUI would replace the EditText the user is typing in.
        updateCompletedQuestionsCounterUI();
    }

    // endregion

    //region DatePickerFragmentListener

    @Override
    public void onDateSet(Date date, String identifier) {
        // identifier is the ENTITY_IDENTIFIER_KEY that showDatePicker put in the dialog's bundle.
        // A null identifier means no question can be matched, so the date is dropped.
        if (identifier != null) {
            POSQuestion question = null;
            boolean refresh = false;
            // When questions is null the database lookup below is skipped as well, so the date is
            // not saved.
            if (questions != null){
                for(POSQuestion searchedQuestion : questions){
                    // Matches by identifier string, not by object. The first question with that
                    // identifier gets the date.
                    if (searchedQuestion.getIdentifier().equals(identifier)){
                        question = searchedQuestion;
                        break;
                    }
                }
                // UI has changed but local representation in questions list is outdated
                // so try to load question from database, but do not save if question is not found
                if (question == null) {
                    // getPOSQuestion may return null, and then nothing is saved. A question found
                    // this way is a separate object, so refresh is set to re-read the collection
                    // afterwards.
                    question = getDataManager().getPOSQuestion(identifier);
                    refresh = true;
                }
            }

            if (question != null) {
                // When the question came from the list, this is the same object its row and the
                // counter read. Setting the date here and persisting it keeps screen and storage
                // in step.
                question.setDateAnswer(date);
                getDataManager().updatePOSQuestion(question);

                // Reloads the questionnaire's question collection and takes a new copy, so the
                // list holds the question that was just loaded. On SQLException the error is
                // logged to Crashlytics and the copy is still taken from whatever the collection
                // holds.
                if (refresh && posQuestionnaire != null) {
                    try {
                        posQuestionnaire.getQuestions().refreshCollection();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    if (posQuestionnaire.getQuestions() != null) {
                        questions = new ArrayList<>(posQuestionnaire.getQuestions());
                    }
                }

                // A date answer is shown as formatted text built only in getView, so the rows must
                // be rebuilt to show the new value.
                updateUI();
            }
        }
    }

    //endregion

    //region FileAttachmentHelperCallbacks

    @Nullable
    @Override
    public POSQuestion getFileAttachmentEntity(@NonNull String entityIdentifier, Bundle savedInstanceState) {
        // Resolves an attachment entity by identifier for the helper. It can return null when no
        // question with that identifier is stored.
        return getDataManager().getPOSQuestion(entityIdentifier);
    }

    @Override
    public void onEntityPhotosChanged(@NonNull String entityIdentifier, Bundle savedInstanceState) {
        // After photos are added or removed, the collection is re-read and copied again so each
        // question carries its current attachments. Redrawing is left to
        // onTakePictureProcessFinished or onResume.
        if (posQuestionnaire != null && posQuestionnaire.getQuestions() != null) {
            try {
                posQuestionnaire.getQuestions().refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            if (posQuestionnaire.getQuestions() != null) {
                questions = new ArrayList<>(posQuestionnaire.getQuestions());
            }
        }
    }

    @Override
    public void onFileAttachmentEntityUpdated(@NonNull POSQuestion question, Bundle savedInstanceState) {
        // Lets persistent storage reload the given question object in place after the helper
        // changed it.
        getDataManager().getPersistentStorage().refreshPOSQuestion(question);
    }

    @Override
    public void onTakePictureProcessFinished() {
        // Rebuilds all rows after the camera flow so new photo thumbnails appear under their
        // question.
        updateUI();
    }

    //endregion

    private void showDatePicker(@NotNull POSQuestion question) {
        // Hides the keyboard first so it does not stay over the date dialog.
        hideSoftKeyboard();

        Bundle bundle = new Bundle();

        // The dialog opens on the current answer if there is one, otherwise on the expected date.
        // With neither, no timestamp is put in the bundle.
        if (question.getDateAnswer() != null) {
            bundle.putLong("timestamp", question.getDateAnswer().getTime());
        } else if (question.getExpectedDateAnswer() != null) {
            bundle.putLong("timestamp", question.getExpectedDateAnswer().getTime());
        }
        // This identifier comes back as onDateSet's identifier argument and is used there to find
        // the question.
        bundle.putString("ENTITY_IDENTIFIER_KEY", question.getIdentifier());

        DatePickerDialogFragment datePickerDialogFragment = new DatePickerDialogFragment();
        datePickerDialogFragment.setArguments(bundle);
        // Shown through the child fragment manager so the dialog belongs to this fragment. No tag
        // is given, so it cannot be looked up by tag later.
        datePickerDialogFragment.show(getChildFragmentManager(), null);
    }

    // region getters/setters/configurators

    public void setQuestionnaireIdentifier(String questionnaireIdentifier) {
        this.questionnaireIdentifier = questionnaireIdentifier;
    }

    /**
     * Called only from GetQuestionsCallback on success. If the questionnaire or its questions are
     * null, the previous list is kept while the field is still replaced.
     */
    private void setPosQuestionnaire(POSQuestionnaire posQuestionnaire) {
        this.posQuestionnaire = posQuestionnaire;

        if (posQuestionnaire != null && posQuestionnaire.getQuestions() != null) {
            this.questions = new ArrayList<>(posQuestionnaire.getQuestions());
        }

        updateUI();
    }

    // endregion

    // region UI update methods

    @Override
    protected void updateUI() {
        // Callbacks such as the fetch result, date set or camera finish can arrive before the view
        // exists or after the fragment is detached. Both cases return here before any view is
        // touched.
        if (getActivity() == null || getView() == null) {
            return;
        }

        if (posQuestionnaire == null) {
            return;
        }

        titleTextView.setText(posQuestionnaire.getName());

        descriptionTextView.setText(posQuestionnaire.getDescription());
        updateCompletedQuestionsCounterUI();

        // Header photos are cleared first because updateUI runs many times. Without this, every
        // call would add a second set of thumbnails.
        photosContainer.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        if (posQuestionnaire.getPhotos() != null && posQuestionnaire.getPhotos().length > 0) {
            photosContainer.setVisibility(View.VISIBLE);

            for (int i = 0; i < posQuestionnaire.getPhotos().length; i++) {
                // Each entry of getPhotos is turned into a full URL by URLHelper and then loaded
                // asynchronously into the inflated ImageView.
                String photoUrl = URLHelper.getPosQuestionnaireImageUrl(posQuestionnaire.getPhotos()[i]);

                ImageView questionnairePhoto = (ImageView) layoutInflater.inflate(
                        R.layout.list_item_pos_question_photo,
                        photosContainer,
                        false);

                // Download questionnaire's attachments bitmap and show in UI
                ImageLoader.getInstance().displayImage(photoUrl, questionnairePhoto);

                // The index lets the click listener open the viewer at the tapped photo. For
                // example, the third header photo carries tag_index 2.
                questionnairePhoto.setTag(R.id.tag_index, i);

                // Set listener to questionnaire's attachments image view
                questionnairePhoto.setOnClickListener(questionnairePhotoButtonClickListener);

                // Attach questionnaire's attachments to container
                photosContainer.addView(questionnairePhoto);
            }
        }
        else {
            photosContainer.setVisibility(View.GONE);
        }

        // Every question row is rebuilt from scratch on each call. Views from a previous call are
        // never reused, and each row is bound to the current question object.
        scrollViewContent.removeAllViews();
        if (questions != null) {
            for (POSQuestion question : questions) {
                View view = getView(question, layoutInflater, scrollViewContent);
                scrollViewContent.addView(view);

                // if not last question - make divider
                if(questions.indexOf(question) != questions.size() - 1){
                    View divider = layoutInflater.inflate(R.layout.list_item_divider, scrollViewContent, false);
                    scrollViewContent.addView(divider);
                }
            }
        }

        ((MainActivity) getActivity()).updateActionBar();
    }

    /**
     * Builds one question row. Type codes: 0 number, 1 text, 2 yes/no, 3 date; any other code
     * hides the input area. The ViewHolder only groups this row's views locally and is not kept on
     * the view.
     */
    private View getView(POSQuestion question, LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.list_item_pos_question, parent, false);
        // Prepare and setup ViewHolder to store view's components values
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.questionTextView = (TextView) view.findViewById(R.id.text_view_question);
        viewHolder.expectedAnswerTextView = (TextView) view.findViewById(R.id.text_view_expected_answer);
        // Container of input components for different question types
        viewHolder.inputLayoutView = view.findViewById(R.id.task_inputs_layout);
        // UI components for text and date questions
        viewHolder.answerEditText = (EditText) view.findViewById(R.id.edit_text_answer);
        // Container of UI components for boolean type question
        viewHolder.radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        viewHolder.yesRadioButton = (RadioButton) view.findViewById(R.id.radio_yes);
        viewHolder.noRadioButton = (RadioButton) view.findViewById(R.id.radio_no);
        // Take photo button and photos container
        viewHolder.btnTakePhoto = view.findViewById(R.id.btn_add_attachment);
        viewHolder.photosContainer = (ViewGroup) view.findViewById(ru.brilalin.R.id.attachments_container);
        //required input indicator
        viewHolder.requiredInputIndicator = view.findViewById(R.id.required_input_indicator);

        // The question text and the required-answer marker are shown for every type. Only the
        // input widgets depend on the type.
        viewHolder.questionTextView.setText(question.getQuestion());
        viewHolder.inputLayoutView.setVisibility(View.VISIBLE);

        // Clear EditText "OnFocusChangeListener" so it won't clear the text when reused
        viewHolder.answerEditText.setOnFocusChangeListener(null);
        // set editText focusable to draw blinking cursor when reusing view
        viewHolder.answerEditText.setFocusable(true);
        // set editText clickable to prevent falling in onClick listener when reusing view
        viewHolder.answerEditText.setClickable(false);

        // set required input indicator visibility depending on input required state
        viewHolder.requiredInputIndicator.setVisibility(question.isAnswerRequired() ? View.VISIBLE : View.GONE);

        // Each case sets its hint text, shows one input (the EditText or the RadioGroup) and hides
        // the other, then binds the listener that saves answers for that type.
        switch (question.getType()) {
            // Set up number question type input type component and update it's UI values
            case 0: {
                // With a description, the line reads "(description: expected)". For example,
                // "Price" and "100" give "(Price: 100)". Without one, the resource format takes
                // just the expected answer, and a missing expected text becomes an empty string.
                if (question.getDescription() != null) {
                    viewHolder.expectedAnswerTextView.setText(String.format(expectedAnswerFormat,
                            question.getDescription(),
                            question.getExpectedTextAnswer() != null ? question.getExpectedTextAnswer() : ""));
                }
                else {
                    viewHolder.expectedAnswerTextView.setText(String.format(getString(R.string.pos_question_expected_answer_format),
                            question.getExpectedTextAnswer() != null ? question.getExpectedTextAnswer() : ""));
                }

                viewHolder.radioGroup.setVisibility(View.GONE);

                viewHolder.answerEditText.setVisibility(View.VISIBLE);
                viewHolder.answerEditText.setHint(R.string.question_enter_number);
                viewHolder.answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL);

                // The row is freshly inflated, so a question with no stored text answer keeps its
                // hint.
                if(question.getTextAnswer() != null) {
                    viewHolder.answerEditText.setText(question.getTextAnswer());
                }

                // Getting TextWatcher of associated with given EditText
                // This field is used to check value of question's answer input
                // when it's in focus, so other question's answers input values are not affected
                if (viewHolder.answerEditText.getTag() != null &&
                        viewHolder.answerEditText.getTag() instanceof POSQuestionTextWatcher) {
                    // getView inflates a new row every time, so this tag is normally empty here.
                    // The removal keeps only one watcher on an EditText that already carried one.
                    POSQuestionTextWatcher oldTextWatcher = (POSQuestionTextWatcher) viewHolder.answerEditText
                            .getTag();
                    viewHolder.answerEditText.removeTextChangedListener(oldTextWatcher);
                }

                // Assign new TextWatcher to EditText passing question object to it
                // and subscribing it to this class's callbacks
                POSQuestionTextWatcher questionTextWatcher = new POSQuestionTextWatcher(question,
                        this);
                // The watcher holds the question and this fragment, so each edit updates that
                // question and calls onQuestionTextAnswerChanged.
                viewHolder.answerEditText.addTextChangedListener(questionTextWatcher);
                // and save it in EditText's "tag" field
                viewHolder.answerEditText.setTag(questionTextWatcher);

                // Clears any date-picker click listener, so a tap on a number field only edits it.
                viewHolder.answerEditText.setOnClickListener(null);

                break;
            }

            // Set up text question type input type component and update it's UI values
            case 1: {
                // Same expected-answer line as the number case. The only differences are the text
                // hint and sentence-capitalised text input.
                if (question.getDescription() != null) {
                    viewHolder.expectedAnswerTextView.setText(String.format(expectedAnswerFormat,
                            question.getDescription(),
                            question.getExpectedTextAnswer() != null ? question.getExpectedTextAnswer() : ""));
                }
                else {
                    viewHolder.expectedAnswerTextView.setText(String.format(getString(R.string.pos_question_expected_answer_format),
                            question.getExpectedTextAnswer() != null ? question.getExpectedTextAnswer() : ""));
                }

                viewHolder.radioGroup.setVisibility(View.GONE);

                viewHolder.answerEditText.setVisibility(View.VISIBLE);
                viewHolder.answerEditText.setHint(R.string.question_enter_text);
                viewHolder.answerEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                if(question.getTextAnswer() != null) {
                    viewHolder.answerEditText.setText(question.getTextAnswer());
                }

                // Getting TextWatcher of associated with given EditText
                // This field is used to check value of question's answer input
                // when it's in focus, so other question's answers input values are not affected
                if (viewHolder.answerEditText.getTag() != null &&
                        viewHolder.answerEditText.getTag() instanceof POSQuestionTextWatcher) {
                    POSQuestionTextWatcher oldTextWatcher = (POSQuestionTextWatcher) viewHolder.answerEditText
                            .getTag();
                    viewHolder.answerEditText.removeTextChangedListener(oldTextWatcher);
                }

                // Assign new TextWatcher to EditText passing question object to it
                // and subscribing it to this class's callbacks
                POSQuestionTextWatcher questionTextWatcher = new POSQuestionTextWatcher(question,
                        this);
                // Same watcher binding as the number case: one watcher per EditText, kept in its
                // tag so it can be removed later.
                viewHolder.answerEditText.addTextChangedListener(questionTextWatcher);
                // and save it in EditText's "tag" field
                viewHolder.answerEditText.setTag(questionTextWatcher);

                viewHolder.answerEditText.setOnClickListener(null);

                break;
            }

            // Set up yes/no question type input type component and update it's UI values
            case 2: {
                // A null expected boolean is shown as "no", the same as false.
                if (question.getDescription() != null) {
                    viewHolder.expectedAnswerTextView.setText(String.format(expectedAnswerFormat,
                            question.getDescription(),
                            question.getExpectedBooleanAnswer() != null &&
                                    question.getExpectedBooleanAnswer() ?
                                            getString(R.string.question_yes) :
                                            getString(R.string.question_no)));
                }
                else {
                    viewHolder.expectedAnswerTextView.setText(String.format(getString(R.string.pos_question_expected_answer_format),
                            question.getExpectedBooleanAnswer() != null &&
                                    question.getExpectedBooleanAnswer() ?
                                            getString(R.string.question_yes) :
                                            getString(R.string.question_no)));
                }

                // Yes/no answers use only the radio group, so the EditText is hidden.
                viewHolder.radioGroup.setVisibility(View.VISIBLE);

                viewHolder.answerEditText.setVisibility(View.GONE);

                // The listener is removed before the stored answer is checked, so restoring the
                // answer does not call updatePOSQuestion again.
                viewHolder.radioGroup.setOnCheckedChangeListener(null);

                // A question with no boolean answer leaves both buttons unchecked.
                if (question.getBooleanAnswer() != null) {
                    if (question.getBooleanAnswer()) {
                        viewHolder.yesRadioButton.setChecked(true);
                    } else {
                        viewHolder.noRadioButton.setChecked(true);
                    }
                }
                // Assign associated question object to RadioGroup
                viewHolder.radioGroup.setTag(question);
                // Assign listener to RadioGroup to check which RadioButton is checked
                viewHolder.radioGroup.setOnCheckedChangeListener(questionRadioGroupCheckedChangeListener);

                break;
            }

            // Set up date question type input type component and update it's UI values
            case 3: {
                if (question.getDescription() != null) {
                    viewHolder.expectedAnswerTextView.setText(String.format(expectedAnswerFormat,
                            question.getDescription(),
                            question.getExpectedDateAnswer() != null ?
                                    DateHelper.humanReadableDate(question.getExpectedDateAnswer()) : ""));
                }
                else {
                    viewHolder.expectedAnswerTextView.setText(String.format(getString(R.string.pos_question_expected_answer_format),
                            question.getExpectedDateAnswer() != null ?
                                    DateHelper.humanReadableDate(question.getExpectedDateAnswer()) : ""));
                }

                // The date field reuses the EditText, but the keyboard never edits it; the date
                // picker sets the value.
                viewHolder.radioGroup.setVisibility(View.GONE);

                viewHolder.answerEditText.setVisibility(View.VISIBLE);
                viewHolder.answerEditText.setHint(R.string.question_enter_date);
                viewHolder.answerEditText.setInputType(InputType.TYPE_CLASS_NUMBER |
                                InputType.TYPE_NUMBER_FLAG_DECIMAL);

                // The answer is shown as formatted text. onDateSet stores the real Date on the
                // question.
                if(question.getDateAnswer() != null) {
                    viewHolder.answerEditText.setText(DateHelper.humanReadableDate(question.getDateAnswer()));
                }

                // Assign associated question object to EditText
                viewHolder.answerEditText.setTag(question);
                // Assign listeners to EditText so clicking on disabled or focusing it
                // will open date picker dialog
                viewHolder.answerEditText.setOnClickListener(questionDateInputClickListener);
                // Two routes to the picker: a tap goes through the click listener and a focus
                // change through the focus listener. Both only read the question from the tag.
                viewHolder.answerEditText.setOnFocusChangeListener(birthDateEditTextFocusChangeListener);
                //disable editing through keyboard but still trigger onClick
                viewHolder.answerEditText.setFocusable(false);
                viewHolder.answerEditText.setClickable(true);

                break;
            }

            default:
                // An unknown type code hides the whole input area. The question text and the photo
                // area are still shown.
                viewHolder.inputLayoutView.setVisibility(View.GONE);
                break;
        }

        // isEditingEnabled is applied to all three inputs after the switch, whatever the type.
        // When editing is off, nothing can change an answer.
        viewHolder.answerEditText.setEnabled(isEditingEnabled);
        viewHolder.yesRadioButton.setEnabled(isEditingEnabled);
        viewHolder.noRadioButton.setEnabled(isEditingEnabled);

        // Fills this row's own photo container, separate from the questionnaire's header photos.
        updateQuestionPhotosUI(question, viewHolder.photosContainer, inflater);

        viewHolder.btnTakePhoto.setVisibility(isEditingEnabled ? View.VISIBLE : View.GONE);
        // The tag holds the question only when editing is enabled. With a null tag, the click
        // listener does nothing even if it were attached.
        viewHolder.btnTakePhoto.setTag(isEditingEnabled ? question : null);
        viewHolder.btnTakePhoto.setOnClickListener(isEditingEnabled ? takePhotoButtonClickListener : null);
        viewHolder.btnTakePhoto.setEnabled(isEditingEnabled);

        return view;
    }
    /**
     * isShowAcceptedStatus decides where the images come from. When set, each src becomes a server
     * URL and taps open a read-only viewer. Otherwise src is a local file path turned into a URI,
     * and taps open an editable viewer only while editing is enabled.
     */
    private void updateQuestionPhotosUI(POSQuestion question, ViewGroup photosContainer, LayoutInflater layoutInflater) {
        // Cleared first so repeated calls do not pile up thumbnails in the container.
        photosContainer.removeAllViews();

        List<AttachmentFile> attachmentFiles = question.getImageResponseFiles();

        // An empty attachment list leaves the container empty.
        if (attachmentFiles.size() > 0) {
            for (int i = 0; i < attachmentFiles.size(); i++) {
                AttachmentFile attachmentFile = attachmentFiles.get(i);

                // Inflate attachment's ImageView from template
                ImageView questionPhoto = (ImageView) layoutInflater.inflate(
                        R.layout.list_item_pos_question_photo,
                        photosContainer,
                        false);

                // If accepted status is shown - display server attachment file
                if (isShowAcceptedStatus) {
                    String photoUrl = URLHelper.getReportAttachmentFileUrl(attachmentFile.getSrc());

                    // Download attachment image and display bitmap
                    ImageLoader.getInstance().displayImage(photoUrl, questionPhoto);
                    // Set listener to attachment's ImageView to open full screen photo
                    questionPhoto.setOnClickListener(questionResponsePhotoButtonClickListener);
                }
                else {
                    // Files providing "file://" prefix for file URI to work with ImageLoader
                    File attachmentFileFromExternalFileDirectory = new File(attachmentFile.getSrc());
                    // ImageLoader needs a URI string here, so the local file path is converted
                    // through AndroidDeviceUtils first.
                    Uri attachmentFileLocalStorageUri = AndroidDeviceUtils.INSTANCE.getUriFromFile(
                            attachmentFileFromExternalFileDirectory);
                    ImageLoader.getInstance().displayImage(attachmentFileLocalStorageUri.toString(),
                            questionPhoto);

                    // Set listener to attachment's ImageView only when user is capable to update task
                    questionPhoto.setOnClickListener(isEditingEnabled ? questionPhotoButtonClickListener : null);
                }

                // Set up tag values used to translate view clicks to their data
                questionPhoto.setTag(R.id.tag_index, i);
                // Question object itself
                questionPhoto.setTag(question);

                photosContainer.addView(questionPhoto);
            }
        }
    }

    /**
     * Counts the questions whose isAnswered is true. For example, 3 answered out of 5 formats
     * mission_block_completed_tasks_format with 3 and 5. It then runs the inherited mission-status
     * check whether or not the counter is visible.
     */
    private void updateCompletedQuestionsCounterUI() {
        // With no activity or no question list, this returns before the mission-status check too.
        if (getActivity() == null || questions == null) {
            return;
        }

        if (isEditingEnabled) {
            completedTaskCounterTextView.setVisibility(View.VISIBLE);
            int completedTasks = 0;
            for(POSQuestion question : questions) {
                if (question.isAnswered()) {
                    completedTasks++;
                }
            }

            completedTaskCounterTextView.setText(getString(
                    R.string.mission_block_completed_tasks_format,
                    completedTasks,
                    // Use the size of currently displayed questions—tasks
                    questions.size()));
        }
        else  {
            completedTaskCounterTextView.setVisibility(View.GONE);
        }

        checkMissionStatusAndShowPopupButtonIfNeeded();
    }

    // endregion UI update methods

    // region support methods

    private void fetchQuestionnaire() {
        // The content stays hidden until GetQuestionsCallback hides the progress bar, on success
        // and on failure alike.
        showProgressBar();
        // The callback holds this fragment as its referent and reaches it only through
        // getReferent.
        GetQuestionsCallback getQuestionsCallback = new GetQuestionsCallback(this);
        getDataManager().getPOSQuestionnaire(questionnaireIdentifier, getQuestionsCallback);
    }

    // endregion

    // region click listeners

    private View.OnClickListener questionnairePhotoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap on a header photo rebuilds the whole photo list from getPhotos, each entry
            // marked "image/jpeg", and opens the viewer at the tapped index with delete disabled.
            Integer tag = (Integer) view.getTag(R.id.tag_index);

            if (posQuestionnaire != null && tag != null) {
                Bundle extras = new Bundle();

                extras.putInt(PhotoViewFragment.Companion.getKEY_TYPE(),
                        PhotoViewFragment.Companion.getTYPE_SERVER_POS_QUESTIONNAIRE_PHOTO());
                extras.putString(PhotoViewFragment.Companion.getKEY_IDENTIFIER(),
                        posQuestionnaire.getIdentifier());

                ArrayList<AttachmentFile> photoUrls = new ArrayList<>();

                for (int i = 0; i < posQuestionnaire.getPhotos().length; i++) {
                    AttachmentFile photo = new AttachmentFile(posQuestionnaire.getPhotos()[i], "image/jpeg");
                    photoUrls.add(photo);
                }

                extras.putParcelableArrayList(PhotoViewFragment.Companion.getKEY_PHOTOS(), photoUrls);
                extras.putInt(PhotoViewFragment.Companion.getKEY_PHOTO_INDEX(), tag);
                extras.putBoolean(PhotoViewFragment.Companion.getKEY_ENABLE_DELETE(), false);

                Intent startingIntent = new Intent(getActivity(), PhotoViewActivity.class);
                startingIntent.putExtras(extras);

                startActivity(startingIntent);
            }
        }
    };

    private View.OnClickListener takePhotoButtonClickListener = view -> {
        // The tag holds the question only when the row was built with editing enabled. Editing is
        // checked again because it can change after the row was built.
        POSQuestion question = (POSQuestion) view.getTag();

        if (question != null && isEditingEnabled) {
            // Goes through the generated dispatcher. It asks for camera and storage permission if
            // needed and, once granted, calls dispatchTakePictureIntent with the question's
            // identifier.
            POSQuestionnaireFragmentPermissionsDispatcher.dispatchTakePictureIntentWithPermissionCheck(
                    POSQuestionnaireFragment.this,
                    question.getIdentifier());
        }
    };

    // Listener for questionPhotosContainer child elements click
    // Only active when mission's editing is enabled
    private View.OnClickListener questionPhotoButtonClickListener = view -> {
        // Opens the question's local photos starting at the tapped one. Delete is allowed only
        // while editing is enabled.
        POSQuestion question = (POSQuestion) view.getTag();
        Integer tag = (Integer) view.getTag(R.id.tag_index);

        if (question != null && tag != null) {
            Bundle extras = new Bundle();

            extras.putInt(PhotoViewFragment.Companion.getKEY_TYPE(),
                    PhotoViewFragment.Companion.getTYPE_POS_QUESTION_PHOTO());
            extras.putString(PhotoViewFragment.Companion.getKEY_IDENTIFIER(), question.getIdentifier());
            // The attachments are copied into an ArrayList because the bundle needs one for
            // putParcelableArrayList.
            extras.putParcelableArrayList(PhotoViewFragment.Companion.getKEY_PHOTOS(),
                    new ArrayList<>(question.getImageResponseFiles()));
            extras.putInt(PhotoViewFragment.Companion.getKEY_PHOTO_INDEX(), tag);
            extras.putBoolean(PhotoViewFragment.Companion.getKEY_ENABLE_DELETE(), isEditingEnabled);

            Intent startingIntent = new Intent(getActivity(), PhotoViewActivity.class);
            startingIntent.putExtras(extras);

            startActivity(startingIntent);
        }
    };

    // Listener for questionPhotosContainer child elements click
    // Only active when accepted status is shown
    private View.OnClickListener questionResponsePhotoButtonClickListener = view -> {
        // Opens the question's server photos read-only: the server-photo type is used and delete
        // is always off.
        POSQuestion question = (POSQuestion) view.getTag();
        Integer tag = (Integer) view.getTag(R.id.tag_index);

        if (question != null && tag != null) {
            Bundle extras = new Bundle();

            extras.putInt(PhotoViewFragment.Companion.getKEY_TYPE(), PhotoViewFragment.Companion.getTYPE_SERVER_PHOTO());

            List<AttachmentFile> imageResponseFiles = question.getImageResponseFiles();
            extras.putParcelableArrayList(PhotoViewFragment.Companion.getKEY_PHOTOS(), new ArrayList<>(imageResponseFiles));

            extras.putInt(PhotoViewFragment.Companion.getKEY_PHOTO_INDEX(), tag);
            extras.putBoolean(PhotoViewFragment.Companion.getKEY_ENABLE_DELETE(), false);

            Intent startingIntent = new Intent(getActivity(), PhotoViewActivity.class);
            startingIntent.putExtras(extras);

            startActivity(startingIntent);
        }
    };

    // Listener of associated with question object of boolean type RadioGroup
    // which update question data value as soon as user selects checked item
    private RadioGroup.OnCheckedChangeListener questionRadioGroupCheckedChangeListener = (radioGroup, checkedId) -> {
        // The tag was set in getView's yes/no case. A group without it is ignored.
        POSQuestion question = (POSQuestion)radioGroup.getTag();

        if (question == null) {
            return;
        }

        // Only the two button ids save an answer. Any other checkedId saves nothing but still
        // refreshes the counter.
        switch (checkedId) {
            case R.id.radio_yes:
                question.setBooleanAnswer(true);
                getDataManager().updatePOSQuestion(question);
                break;
            case R.id.radio_no:
                question.setBooleanAnswer(false);
                getDataManager().updatePOSQuestion(question);
                break;
        }

        updateCompletedQuestionsCounterUI();
    };

    private View.OnClickListener questionDateInputClickListener = view -> {
        // The tag here holds the question because the date case of getView stored it.
        POSQuestion question = (POSQuestion) view.getTag();

        if (question == null) {
            return;
        }

        showDatePicker(question);
    };

    private View.OnFocusChangeListener birthDateEditTextFocusChangeListener = (view, focused) -> {
        // Reads the question from the tag like the click listener and opens the same date picker.
        POSQuestion question = (POSQuestion) view.getTag();

        if (question == null) {
            return;
        }

        showDatePicker(question);
    };

    // endregion

    // region ViewHolder for question items

    private static class ViewHolder {
        /**
         * Filled once per getView call for one row and dropped when getView returns.
         */
        TextView questionTextView;
        TextView expectedAnswerTextView;
        View inputLayoutView;
        EditText answerEditText;
        RadioGroup radioGroup;
        RadioButton yesRadioButton;
        RadioButton noRadioButton;
        ViewGroup photosContainer;
        View requiredInputIndicator;
        View btnTakePhoto;
    }
    // endregion

    // region network request callbacks

    private static class GetQuestionsCallback extends FragmentRequestCallback<POSQuestionnaire, POSQuestionnaireFragment> {

        /**
         * As a static nested class it keeps no implicit reference to the fragment; it reaches the
         * fragment only through the referent passed here.
         */
        GetQuestionsCallback(POSQuestionnaireFragment referent) {
            super(referent);
        }

        @Override
        public void done(POSQuestionnaire result, Exception exception) {
            // The progress bar is hidden on either outcome. A success goes through
            // setPosQuestionnaire, which redraws. A failure shows the exception's message and
            // leaves the previous questionnaire in place.
            getReferent().hideProgressBar();

            if(exception == null) {
                getReferent().setPosQuestionnaire(result);
            }
            else {
                getReferent().showInfoMessage(exception.getLocalizedMessage());
            }
        }
    }

    // endregion

    // region static

    private static final String expectedAnswerFormat = "(%s: %s)";

    // endregion
}
