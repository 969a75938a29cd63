/*
 * Runs a two-step phone registration and a social-network login, then tells the host activity when
 * the user is registered. The registrationStep field is either the request step or the confirm
 * step, and it is kept across recreation. updateUI shows either the get-code button or the
 * SMS-code layout to match it. A successful code request moves the fragment to the confirm step,
 * and confirmation sends the phone, the code, any stored social account data and the push token.
 * Social account data arrives through EventBus while the fragment is resumed and is sent to
 * authorizeWithSocialAccount. Both callbacks report success to RegistrationFragmentListener and
 * open BlockUserDialog on a BlockException.
 */
package ru.brilalin.audit.fragments.auth;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanvetor.socialnetworkmanager.SocialAccountData;
import org.lanvetor.socialnetworkmanager.SocialNetworkManager;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.datamanager.networking.BlockException;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.extensions.AndroidDeviceUtils;
import ru.brilalin.audit.fragments.AcceptAgreementDialogFragment;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.helpers.GcmHelper;
import ru.brilalin.audit.helpers.RxUtils;
import ru.brilalin.audit.other.ClickSpan;
import ru.brilalin.audit.presentation.auth.BlockUserDialog;
import ru.gk.commoncomponents.views.TypefacedEditText;

public class RegistrationFragment extends BaseFragment implements
        AcceptAgreementDialogFragment.AcceptAgreementDialogFragmentListener,
        BlockUserDialog.BlockUserDialogListener {

    /**
     * Bundle key for registrationStep. It is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_REGISTRATION_STEP = "hey_registration_step";
    /**
     * The phone-entry step, where only the get-code button is shown. This is the default when
     * nothing was saved.
     */
    private static final int REGISTRATION_STEP_REQUEST = 0;
    /**
     * The code-entry step, entered after generateAuthorizationCode succeeds. It shows the SMS
     * layout and locks the phone field.
     */
    private static final int REGISTRATION_STEP_CONFIRM = 1;

    private TypefacedEditText phoneNumberEditText;
    private EditText smsCodeEditText;
    private CheckBox userAgreementCheckBox;
    private TextView userAgreementTextView;
    private View getCodeButton;
    private View smsCodeLayout;
    private View confirmButton;
    private View btnLoginWithVk;
    private View btnLoginWithFacebook;
    private View btnLoginWithOdnoklassniki;
    private View contentFrame;

    private int registrationStep = REGISTRATION_STEP_REQUEST;

    /**
     * Set by loginWithSocialAccount and passed to confirmAuthorization, where it may still be null
     * if no social login happened. A successful confirmation clears it.
     */
    private SocialAccountData socialAccountData;

    /**
     * Assigned in onAttach and nulled in onDetach, so callbacks that finish after detaching must
     * check it for null.
     */
    private RegistrationFragmentListener registrationListener;

    /**
     * Validation runs first, so no request is sent for a malformed phone or an unchecked
     * agreement.
     */
    private View.OnClickListener getCodeButtonClickListener = v -> {
        if (validateInputData()) {
            generateAuthorizationCode();
        }
    };

    private TextWatcher smsCodeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Only checks that the field is non-empty: "" disables the button and "a" enables it.
            // The digits-only rule is applied later, in validateConfirmCode.
            confirmButton.setEnabled(s.toString().length() > 0);
        }
    };

    private TextView.OnEditorActionListener smsCodeEditTextActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Handles only the Done action of the SMS field. Returning false lets the system apply
            // its default handling to any other action.
            if (v == smsCodeEditText && actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard();
                confirmWithSmsCode();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener confirmButtonClickListener = (View v) -> {
        hideSoftKeyboard();
        confirmWithSmsCode();
    };

    private View.OnClickListener loginWithVkButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();
            // Social login needs the same agreement check as the phone flow. Without it, no
            // authorization is started.
            if (!userAgreementCheckBox.isChecked()) {
                showInfoMessage(R.string.registration_agent_must_accept_user_agreement);
            } else {
                loginWithVk();
            }
        }
    };

    private View.OnClickListener loginWithFacebookButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();
            if (!userAgreementCheckBox.isChecked()) {
                showInfoMessage(R.string.registration_agent_must_accept_user_agreement);
            } else {
                loginWithFacebook();
            }
        }
    };

    private View.OnClickListener loginWithOdnoklassnikiButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSoftKeyboard();
            if (!userAgreementCheckBox.isChecked()) {
                showInfoMessage(R.string.registration_agent_must_accept_user_agreement);
            } else {
                loginWithOdnoklassniki();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first launch the bundle is null and the field keeps its request-step default. On
        // recreation a missing key also falls back to the request step.
        if (savedInstanceState != null)
            registrationStep = savedInstanceState.getInt(KEY_REGISTRATION_STEP, REGISTRATION_STEP_REQUEST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_registration, container, false);
        contentFrame = root.findViewById(ru.brilalin.R.id.content_frame);

        phoneNumberEditText = (TypefacedEditText) root.findViewById(ru.brilalin.R.id.edit_text_phone_number);
        userAgreementCheckBox = (CheckBox) root.findViewById(ru.brilalin.R.id.user_agreement_check_box);

        // This fires on both check and uncheck, and requests the permissions only on check.
        // RxPermissions emits true only if every listed permission is granted.
        userAgreementCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked)
                new RxPermissions(getActivity())
                        .request(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO
                        )
                        .subscribe(granted -> {
                            if (!granted) {
                                // Unchecking runs the change listener again with isChecked false,
                                // so it does not trigger another permission request.
                                userAgreementCheckBox.setChecked(false);
                                showInfoMessage(R.string.need_permissions);
                            }
                        });
        });

        userAgreementTextView = (TextView) root.findViewById(ru.brilalin.R.id.user_agreement_text_view);
        getCodeButton = root.findViewById(R.id.get_code_button);
        smsCodeLayout = root.findViewById(R.id.layout_sms_code_accepted);
        smsCodeEditText = (EditText) root.findViewById(R.id.edit_text_sms_code);
        confirmButton = root.findViewById(R.id.save_button);

        btnLoginWithVk = root.findViewById(ru.brilalin.R.id.btn_login_with_vk);
        btnLoginWithFacebook = root.findViewById(ru.brilalin.R.id.btn_login_with_facebook);
        btnLoginWithOdnoklassniki = root.findViewById(ru.brilalin.R.id.btn_login_with_odnoklassniki);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tapping the clickable part of the agreement text opens the agreement dialog as a child
        // fragment. Its accept and cancel callbacks, onUserAgreementAccepted and
        // onUserAgreementCanceled, then set the checkbox.
        ClickSpan.clickify(userAgreementTextView, getString(R.string.registration_user_agreement_clickable_text), () -> {
            AcceptAgreementDialogFragment dialog = new AcceptAgreementDialogFragment();
            dialog.setMode(0);
            dialog.show(getChildFragmentManager(), null);
        });

        getCodeButton.setOnClickListener(getCodeButtonClickListener);

        smsCodeEditText.addTextChangedListener(smsCodeTextWatcher);

        smsCodeEditText.setOnEditorActionListener(smsCodeEditTextActionListener);

        confirmButton.setOnClickListener(confirmButtonClickListener);

        phoneNumberEditText.setOnFocusChangeListener((view, hasFocus) -> {
            // Acts only when the field gains focus while empty. It fills in the prefix and moves
            // the cursor to the end. Text the user already typed is never replaced, and losing
            // focus does nothing.
            if (!hasFocus || phoneNumberEditText.getText().length() != 0) return;
            phoneNumberEditText.setText(R.string.registration_phone_number_prefix);
            Selection.setSelection(phoneNumberEditText.getText(), phoneNumberEditText.getText().length());
        });

        // Must run after the views exist. A confirm step restored in onCreate then shows the SMS
        // layout and the disabled phone field again.
        updateUI();

        btnLoginWithVk.setOnClickListener(loginWithVkButtonClickListener);
        btnLoginWithFacebook.setOnClickListener(loginWithFacebookButtonClickListener);
        btnLoginWithOdnoklassniki.setOnClickListener(loginWithOdnoklassnikiButtonClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. A failed cast is rethrown with a
            // message naming the missing interface.
            registrationListener = (RegistrationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + RegistrationFragmentListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        registrationListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The onEventMainThread handlers receive events only between this call and the unregister
        // call in onPause.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the step so that a recreated fragment stays on the code-entry screen after the
        // code was sent.
        outState.putInt(KEY_REGISTRATION_STEP, registrationStep);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // contentFrame is null until onCreateView runs. The guard lets the progress bar be toggled
        // before the view exists.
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
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_mobile_agent);
    }

    /**
     * EventBus delivers this on the main thread. It hides the progress bar shown by the loginWith
     * methods and starts server authorization with the received account.
     */
    public void onEventMainThread(SocialAccountData socialAccountData) {
        hideProgressBar();
        loginWithSocialAccount(socialAccountData);
    }

    /**
     * Ends the progress state from a social fetch and shows the error text from the social network
     * manager.
     */
    public void onEventMainThread(SocialNetworkManager.SocialNetworkManagerError error) {
        hideProgressBar();
        showInfoMessage(error.getErrorMessage());
    }

    @Override
    public void onUserAgreementCanceled() {
        // The checkbox is null before onCreateView. Checking it here also triggers the permission
        // request in its change listener.
        if (userAgreementCheckBox != null)
            userAgreementCheckBox.setChecked(false);
    }

    @Override
    public void onUserAgreementAccepted() {
        if (userAgreementCheckBox != null)
            userAgreementCheckBox.setChecked(true);
    }

    @Override
    public void onBlockUserSendEmailClicked(@NonNull String userPhone) {
        // Opens an email composer with the block-report address, subject and a body that includes
        // the blocked phone number.
        AndroidDeviceUtils.INSTANCE.startDefaultActivityForAnEmail("", getActivity(),
                getString(R.string.block_user_email_prod),
                getString(R.string.block_user_subject),
                getString(R.string.block_user_body, userPhone), () -> null);
    }

    private void updateUI() {
        // Without an attached activity the view work is skipped.
        if (getActivity() == null) return;
        if (registrationStep == REGISTRATION_STEP_REQUEST) {
            getCodeButton.setVisibility(View.VISIBLE);
            smsCodeLayout.setVisibility(View.GONE);
        } else {
            getCodeButton.setVisibility(View.GONE);
            smsCodeLayout.setVisibility(View.VISIBLE);
            // The button state is recomputed because restored text does not pass through the text
            // watcher. The phone field is locked so that confirmAuthorization reads the same
            // number the code was sent to.
            confirmButton.setEnabled(smsCodeEditText.getText().toString().length() > 0);
            phoneNumberEditText.setEnabled(false);
        }
    }

    private boolean validateInputData() {
        // Matches an optional single leading plus followed by one or more digits. For example,
        // "+79991234567" and "89991234567" pass, while "+" alone, "8 999" and "+7-999" fail.
        Pattern pattern = Pattern.compile("^\\+{0,1}[0-9]+$");
        Matcher matcher = pattern.matcher(phoneNumberEditText.getText().toString());
        if (!matcher.matches()) {
            showInfoMessage(R.string.registration_phone_number_has_incorrect_format);
            return false;
        }

        // The phone format is checked first, so a bad number is reported even when the agreement
        // is also unchecked.
        if (!userAgreementCheckBox.isChecked()) {
            showInfoMessage(R.string.registration_agent_must_accept_user_agreement);
            return false;
        }

        return true;
    }

    private void confirmWithSmsCode() {
        // The agreement is checked before the code format, and only a digits-only code reaches the
        // server call.
        if (!userAgreementCheckBox.isChecked()) {
            showInfoMessage(R.string.registration_agent_must_accept_user_agreement);
        } else if (validateConfirmCode()) {
            confirmAuthorization();
        } else {
            showInfoMessage(R.string.user_data_incorrect_confirm_code_format);
        }
    }

    private boolean validateConfirmCode() {
        // Java's \d without Unicode flags means [0-9], and + requires at least one digit. For
        // example, "0123" passes, while "" and "12a" fail.
        return smsCodeEditText.getText().toString().matches("\\d+");
    }

    /**
     * Public because the EventBus handler calls it. The account is stored so that a later phone
     * confirmation can include it.
     */
    public void loginWithSocialAccount(SocialAccountData socialAccountData) {
        showProgressBar();
        this.socialAccountData = socialAccountData;
        AuthorizeWithSocialAccountCallback callback = new AuthorizeWithSocialAccountCallback(this);
        getDataManager().authorizeWithSocialAccount(socialAccountData, callback);
    }

    private void generateAuthorizationCode() {
        showProgressBar();

        String phoneNumber = phoneNumberEditText.getText().toString();
        // On success the fragment moves to the confirm step and focuses the code field. On failure
        // a BlockException opens the block dialog, and any other error shows its message.
        getDataManager().generateAuthorizationCode(phoneNumber)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(
                        result -> {
                            hideProgressBar();
                            registrationStep = REGISTRATION_STEP_CONFIRM;
                            updateUI();
                            smsCodeEditText.requestFocus();
                        },
                        e -> {
                            hideProgressBar();
                            if (e instanceof BlockException) {
                                showBlockUserInfoDialog(((BlockException) e).getUserPhone());
                            } else {
                                showInfoMessage(e.getLocalizedMessage());
                            }
                        });
        // READ_SMS is requested right after the code request starts. Its result is ignored by the
        // empty subscribe.
        new RxPermissions(getActivity()).request(Manifest.permission.READ_SMS).subscribe();
    }

    private void confirmAuthorization() {
        showProgressBar();

        String phoneNumber = phoneNumberEditText.getText().toString();
        String smsCode = smsCodeEditText.getText().toString();
        // The device's push registration id is sent along with the phone, the code and any social
        // account data.
        String pushToken = GcmHelper.getRegistrationId(getActivity());
        ConfirmAuthorizationCallback callback = new ConfirmAuthorizationCallback(this);
        getDataManager().confirmAuthorization(phoneNumber, smsCode, socialAccountData, pushToken, callback);
    }

    private void loginWithVk() {
        // If the user is already logged in, the account data is fetched behind the progress bar
        // and arrives later as an EventBus event. Otherwise only the provider's authorization flow
        // is started, with no progress bar.
        if (SocialNetworkManager.getInstance().isLoggedInWithVk()) {
            showProgressBar();
            SocialNetworkManager.getInstance().getVkUserAccountData();
        } else {
            SocialNetworkManager.getInstance().authorizeWithVk();
        }
    }

    private void loginWithOdnoklassniki() {
        // Same pattern as the VK login, but authorization here takes the current activity.
        if (SocialNetworkManager.getInstance().isLoggedInWithOdnoklassniki()) {
            showProgressBar();
            SocialNetworkManager.getInstance().getOdnoklassnikiUserAccountData();
        } else {
            SocialNetworkManager.getInstance().authorizeWithOdnoklassniki(getActivity());
        }
    }

    private void loginWithFacebook() {
        // Same pattern as the VK login, and authorization receives the current activity.
        if (SocialNetworkManager.getInstance().isLoggedInWithFacebook()) {
            showProgressBar();
            SocialNetworkManager.getInstance().getFacebookUserAccountData();
        } else {
            SocialNetworkManager.getInstance().authorizeWithFacebook(getActivity());
        }
    }

    private void showBlockUserInfoDialog(String userPhone) {
        // DialogFragment.show commits a transaction, which throws after state is saved. The dialog
        // is therefore skipped when detached or after onSaveInstanceState.
        if (getFragmentManager() == null || isStateSaved()) return;
        BlockUserDialog dialog = BlockUserDialog.Companion.newInstance(this, userPhone);
        dialog.show(getFragmentManager(), "BlockUserDialog");
    }

    /**
     * Implemented by the host activity. onUserRegistered is called after either the social
     * authorization or the SMS confirmation succeeds.
     */
    public interface RegistrationFragmentListener {
        void onUserRegistered();
    }

    /**
     * Declared static so it reaches the fragment only through the referent handed to the base
     * class, not through a hidden outer-instance reference.
     */
    private static class AuthorizeWithSocialAccountCallback extends FragmentRequestCallback<Boolean, RegistrationFragment> {

        AuthorizeWithSocialAccountCallback(RegistrationFragment referent) {
            super(referent);
        }

        @Override
        public void done(Boolean result, Exception e) {
            // The progress bar is hidden before any branch, so it is cleared on success as well as
            // on failure.
            getReferent().hideProgressBar();
            if (e == null) {
                RegistrationFragment fragment = getReferent();
                // The listener is null once the fragment is detached, and in that case success is
                // not reported.
                if (fragment.registrationListener != null) {
                    fragment.registrationListener.onUserRegistered();
                }
            } else if (e instanceof BlockException) {
                getReferent().showBlockUserInfoDialog(((BlockException) e).getUserPhone());
            } else {
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }

    private static class ConfirmAuthorizationCallback extends FragmentRequestCallback<Boolean, RegistrationFragment> {

        ConfirmAuthorizationCallback(RegistrationFragment referent) {
            super(referent);
        }

        @Override
        public void done(Boolean result, Exception e) {
            getReferent().hideProgressBar();
            if (e == null) {
                RegistrationFragment fragment = getReferent();
                // Clears the stored social account after a successful confirmation, so later
                // confirmations do not resend it.
                fragment.socialAccountData = null;
                if (fragment.registrationListener != null) {
                    fragment.registrationListener.onUserRegistered();
                }
            } else if (e instanceof BlockException) {
                getReferent().showBlockUserInfoDialog(((BlockException) e).getUserPhone());
            } else {
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }
}
