/*
 * Shows and edits the signed-in user's profile: names, email, phones, identity document, address,
 * avatar and linked social accounts. The user is loaded through dataManager, or reused if already
 * set, and updateUI copies it into the fields. Each field's loaded value is kept in a view tag so
 * text watchers can record per-field changes in textChangesArray, while spinner changes are
 * compared against spinnerPosition; availabilitySaveBtn turns both into the save button's state. A
 * save runs validateData and then updateUser, which reads every field back into one dataManager
 * call. Dates come from a date picker routed by datePickerTarget, the avatar goes through image
 * choice, square crop and upload, and social accounts are linked or unlinked through
 * SocialNetworkManager and EventBus events received between onResume and onPause.
 */
package ru.brilalin.audit.fragments.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.StringRes
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.util.Patterns
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListAdapter
import android.widget.TextView

import com.daimajia.swipe.SwipeLayout
import com.neovisionaries.i18n.CountryCode
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.utils.DiskCacheUtils
import com.nostra13.universalimageloader.utils.MemoryCacheUtils
import com.soundcloud.android.crop.Crop

import de.greenrobot.event.EventBus

import java.io.File
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.fragment_my_data.*

import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.collections4.IterableUtils
import org.apache.commons.collections4.Predicate
import org.lanvetor.socialnetworkmanager.SocialAccountData
import org.lanvetor.socialnetworkmanager.SocialNetworkManager

import ru.brilalin.audit.R
import ru.brilalin.audit.components.AuditApplication
import ru.brilalin.audit.datamanager.Configuration
import ru.brilalin.audit.extensions.AndroidDeviceUtils
import ru.brilalin.audit.fragments.AcceptAgreementDialogFragment
import ru.brilalin.audit.fragments.BaseFragment
import ru.brilalin.audit.fragments.DatePickerDialogFragment
import ru.brilalin.audit.fragments.user.payments.PaymentAccountsFragment
import ru.brilalin.audit.helpers.FileHelper
import ru.brilalin.audit.helpers.IsoCountryHelper
import ru.brilalin.audit.models.GeocoderObject
import ru.brilalin.audit.models.User
import ru.brilalin.audit.other.ClickSpan
import ru.brilalin.audit.other.HintSpinnerAdapter
import ru.brilalin.audit.other.InfoMessageManager
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment
import ru.gk.commoncomponents.helpers.DateHelper
import ru.gk.commoncomponents.helpers.StringHelper

import rx.Subscription

class MyDataFragment : BaseFragment(),
        DatePickerDialogFragment.DatePickerFragmentListener,
        ConfirmDialogFragment.ConfirmDialogListener,
        AcceptAgreementDialogFragment.AcceptAgreementDialogFragmentListener {

    companion object {
        /**
         * Request codes for the unlink confirmation dialog; onConfirmButtonClicked maps each one
         * back to the matching account of the user.
         */
        private val REQUEST_CODE_FACEBOOK = 10001
        private val REQUEST_CODE_VK = 10002
        private val REQUEST_CODE_OK = 10003

        /**
         * Request code for the image chooser started from the avatar; onActivityResult uses it to
         * tell the chosen image apart from the crop result, which arrives under Crop.REQUEST_CROP.
         */
        private val REQUEST_CODE_CHOOSE_AVATAR = 10020

        fun newInstance(): MyDataFragment = MyDataFragment()
        /**
         * Values of datePickerTarget, naming which date field the next onDateSet fills.
         */
        private val DATE_PICKER_TARGET_BIRTHDAY = 0
        private val DATE_PICKER_TARGET_DOCUMENT_ISSUE_DATE = 1
        private val DATE_PICKER_TARGET_DOCUMENT_EXPIRE_DATE = 2

        /**
         * Bundle keys for the three dates, stored as epoch milliseconds, and for the pending
         * picker target; a date key is written only when that date is set, so onCreate leaves an
         * unset date null.
         */
        private val KEY_BIRTH_DATE = "key_birth_date"
        private val KEY_DOCUMENT_ISSUE_DATE = "KEY_DOCUMENT_ISSUE_DATE"
        private val KEY_DOCUMENT_EXPIRE_DATE = "KEY_DOCUMENT_EXPIRE_DATE"
        private val KEY_DATE_PICKER_TARGET = "KEY_DATE_PICKER_TARGET"
    }

    /**
     * Mirrors layout_save_btn.isEnabled as set by availabilitySaveBtn; the save click handler
     * checks it before validating.
     */
    var isEnabledSaveBtn: Boolean = false

    /**
     * Kept on the fragment itself, so when the view is rebuilt initViews reuses it instead of
     * loading again.
     */
    var user: User? = null

    /**
     * Maps a view id to whether that field differs from its loaded value; additional phones are
     * stored as one entry under the container id. Any true entry enables saving.
     */
    private val textChangesArray = SparseBooleanArray()

    private var birthDate: Date? = null
    private var documentIssueDate: Date? = null
    private var documentExpireDate: Date? = null

    /**
     * Index 0 holds the document type spinner position, index 1 the country spinner position. Each
     * is null until the selection is first computed; after that the stored value is reapplied on
     * every updateSpinnersSelection and used as the baseline in availabilitySaveBtn.
     */
    private val spinnerPosition = arrayOfNulls<Int>(2)

    val socialNetworkManager: SocialNetworkManager by lazy { SocialNetworkManager.getInstance() }

    /**
     * Survives recreation through KEY_DATE_PICKER_TARGET, so a picker answer arriving after a
     * restart still fills the right field.
     */
    private var datePickerTarget = DATE_PICKER_TARGET_BIRTHDAY

    private var cityDropdownAdapter: CityDropdownAdapter? = null
    /**
     * Path of the file returned by FileHelper.showGetImageChooser; it is deleted when the chooser
     * is cancelled and used as the image source when the result carries no data URI.
     */
    private var avatarFilePath: String? = null

    /**
     * The user's load, released with the view it fills.
     */
    private var userSubscription: Subscription? = null

    /**
     * Returns the text of every phone row in on-screen order, blank rows included, skipping only
     * the add-button container; validateData, updateUser and onAdditionalPhonesDataChanged all
     * read phones through it.
     */
    private fun getFilledAdditionalPhones(): List<String> {
        val childViews = (0..additional_phones_container.childCount - 1)
                .map { additional_phones_container.getChildAt(it) }

        return childViews
                .filter { childView ->
                    childView.id != R.id.btn_add_additional_phone_container
                }
                .map { childView ->
                    childView.findViewById<TextView>(R.id.tv_additional_phone).text.toString()
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each date is restored only if its key was written by onSaveInstanceState; the 0 default
        // is never reached because containsKey is checked first.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_BIRTH_DATE)) {
                birthDate = Date(savedInstanceState.getLong(KEY_BIRTH_DATE, 0))
            }

            if (savedInstanceState.containsKey(KEY_DOCUMENT_ISSUE_DATE)) {
                documentIssueDate = Date(savedInstanceState.getLong(KEY_DOCUMENT_ISSUE_DATE, 0))
            }

            if (savedInstanceState.containsKey(KEY_DOCUMENT_EXPIRE_DATE)) {
                documentExpireDate = Date(savedInstanceState.getLong(KEY_DOCUMENT_EXPIRE_DATE, 0))
            }

            datePickerTarget = savedInstanceState.getInt(KEY_DATE_PICKER_TARGET, DATE_PICKER_TARGET_BIRTHDAY)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // Save starts disabled; the watchers registered below and the spinner listener re-evaluate
        // it through availabilitySaveBtn.
        this.isEnabledSaveBtn = false
        layout_save_btn.setOnClickListener {
            // Fields are disabled before the request so the values sent cannot be edited while
            // updateUser is in progress.
            if (isEnabledSaveBtn && validateData()) {
                hideSoftKeyboard()
                setUserFieldsEnabled(false)
                updateUser()
            }
        }

        my_accounts_btn.setOnClickListener {
            activityDelegate.displayContentFragment(PaymentAccountsFragment())
        }

        // The avatar is shown and editable only when Configuration.isBuildTargetMS() is true;
        // otherwise the view is removed from layout.
        if (Configuration.isBuildTargetMS()) {
            avatar_image_view.visibility = View.VISIBLE
            avatar_image_view.setImageResource(R.drawable.ic_avatar_placeholder_large)
            avatar_image_view.setOnClickListener {
                activity?.run {
                    // The chooser may return a file meant to receive the picture; its path is kept
                    // for onActivityResult.
                    FileHelper.showGetImageChooser(this, this@MyDataFragment, REQUEST_CODE_CHOOSE_AVATAR)?.let { file ->
                        avatarFilePath = file.absolutePath
                    }
                }
            }
        } else {
            avatar_image_view.visibility = View.GONE
        }

        // Each watcher compares its field with the tag written by setTextViewContent and records
        // the result in textChangesArray under the field's id.
        edit_text_last_name.addTextChangedListener(ChangesTextWatcher(edit_text_last_name, TextViewChangesPredicate()))
        edit_text_first_name.addTextChangedListener(ChangesTextWatcher(edit_text_first_name, TextViewChangesPredicate()))
        edit_text_middle_name.addTextChangedListener(ChangesTextWatcher(edit_text_middle_name, TextViewChangesPredicate()))
        edit_text_email.addTextChangedListener(ChangesTextWatcher(edit_text_email, TextViewChangesPredicate()))
        edit_text_phone_number.addTextChangedListener(ChangesTextWatcher(edit_text_phone_number, TextViewChangesPredicate()))
        spinner_document_info_type.onItemSelectedListener = spinnerItemSelectedListener
        spinner_document_info_country_code.onItemSelectedListener = spinnerItemSelectedListener
        edit_text_document_info_number.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_number, TextViewChangesPredicate()))
        edit_text_document_info_issue_date.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_issue_date, TextViewChangesPredicate()))
        edit_text_document_info_issue_date.setOnClickListener(dateEditTextClickListener)
        edit_text_document_info_issue_date.onFocusChangeListener = birthDateEditTextFocusChangeListener
        // Date fields take no focus and open the picker on click, so dates are entered only
        // through the picker and onDateSet.
        edit_text_document_info_issue_date.isFocusable = false
        edit_text_document_info_issue_date.isClickable = true
        edit_text_document_info_issued_by.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_issued_by, TextViewChangesPredicate()))
        edit_text_document_info_department_code.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_department_code, TextViewChangesPredicate()))
        edit_text_document_info_expire_date.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_expire_date, TextViewChangesPredicate()))
        edit_text_document_info_expire_date.setOnClickListener(dateEditTextClickListener)
        edit_text_document_info_expire_date.onFocusChangeListener = birthDateEditTextFocusChangeListener
        edit_text_document_info_expire_date.isFocusable = false
        edit_text_document_info_expire_date.isClickable = true
        edit_text_document_info_place_of_birth.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_place_of_birth, TextViewChangesPredicate()))
        edit_text_document_info_date_of_birth.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_date_of_birth, TextViewChangesPredicate()))
        edit_text_document_info_date_of_birth.setOnClickListener(dateEditTextClickListener)
        edit_text_document_info_date_of_birth.onFocusChangeListener = birthDateEditTextFocusChangeListener
        edit_text_document_info_date_of_birth.isFocusable = false
        edit_text_document_info_date_of_birth.isClickable = true
        spinner_document_info_country_code.onItemSelectedListener = spinnerItemSelectedListener
        edit_text_document_info_postal_code.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_postal_code, TextViewChangesPredicate()))
        edit_text_document_info_city.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_city, TextViewChangesPredicate()))
        edit_text_document_info_address.addTextChangedListener(ChangesTextWatcher(edit_text_document_info_address, TextViewChangesPredicate()))

        // Suggestions appear after a single typed character.
        edit_text_document_info_city.setThreshold(1)

        activity?.run {
            // The adapter starts empty and is refilled by setupCityEditTextAdapter from geocoder
            // results.
            cityDropdownAdapter = CityDropdownAdapter(this, R.layout.list_item_autocomplete_address, ru.brilalin.R.id.textView, ArrayList())
            edit_text_document_info_city.setAdapter(cityDropdownAdapter)
        }

        // Makes the given part of the offer text clickable; a click opens the offer page in a
        // browser through ACTION_VIEW.
        ClickSpan.clickify(text_view_user_offer,
                getString(R.string.user_data_document_info_offer_clickable_text),
                object : ClickSpan.OnClickListener {
                    override fun onClick() {
                        val url = "https://money.yandex.ru/pay/doc.xml?offerid=default"
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(url)
                        startActivity(i)
                    }
                })

        // On focus an empty phone field gets the text from registration_phone_number_prefix, and
        // the cursor is moved to its end so typing continues after it.
        edit_text_phone_number.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                with (edit_text_phone_number) {
                    if (text.isEmpty()) {
                        setText(R.string.registration_phone_number_prefix)

                        Selection.setSelection(text as Spannable, text.length)
                    }
                }
            }
        }

        btn_add_additional_phone.setOnClickListener { addAdditionalPhoneItemUI(null) }
        // The shared green action button layout is reused here with its own label and with its
        // compound drawables removed.
        btn_add_additional_phone.findViewById<TextView>(R.id.btn_green_action_text).run {
            setText(R.string.user_data_add_additional_phone)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // The agreement box starts checked; the dialog opened from its text sets it through
        // onUserAgreementAccepted and onUserAgreementCanceled.
        user_agreement_check_box.isChecked = true
        ClickSpan.clickify(user_agreement_text_view,
                getString(R.string.registration_user_agreement_clickable_text),
                object : ClickSpan.OnClickListener {
                    override fun onClick() {
                        val acceptAgreementDialogFragment = AcceptAgreementDialogFragment().apply {
                            setMode(0)
                        }
                        acceptAgreementDialogFragment.show(childFragmentManager, null)
                    }
                })

        // A user kept from an earlier view is reused; otherwise it is loaded, and loadUser fills
        // the view when it arrives.
        if (user == null) {
            loadUser()
        } else {
            updateDataContainer()
        }

        btn_login_with_vk.setOnClickListener(loginWithVkButtonClickListener)
        btn_login_with_facebook.setOnClickListener(loginWithFacebookButtonClickListener)
        btn_login_with_odnoklassniki.setOnClickListener(loginWithOdnoklassnikiButtonClickListener)

        // Fills the fields now when the user is already known; with no user it does nothing, and
        // loadUser calls it later through setUser.
        updateUI()
    }

    override fun onResume() {
        super.onResume()
        // Events are received only while resumed; onPause unregisters, so social account results
        // that arrive while paused are not handled here.
        EventBus.getDefault().register(this)
        // Posted to run after this call returns, so the positions kept in spinnerPosition are
        // applied on top of whatever selection the spinners hold at that point.
        view?.post({ updateSpinnersSelection() })
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        // Drops the pending user load so its callback does not touch views that are gone.
        userSubscription?.unsubscribe()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)

        if (requestCode == REQUEST_CODE_CHOOSE_AVATAR) {
            // A cancelled choice discards the file prepared by the chooser.
            if (resultCode == Activity.RESULT_CANCELED) {
                avatarFilePath?.let { FileHelper.deleteFile(it) }
            } else if (resultCode == Activity.RESULT_OK) {
                // Shadows the field. A returned data URI, from a picked image, wins and is
                // resolved to a file path; without one, the file prepared by the chooser is used.
                // Either way the path goes to the square crop.
                var avatarFilePath: String? = null

                if (result != null && result.data != null && this.avatarFilePath != null) {
                    avatarFilePath = FileHelper.getRealFilePathFromURI(activity, result.data!!)
                } else if (this.avatarFilePath != null) {
                    avatarFilePath = this.avatarFilePath
                }

                avatarFilePath?.let {
                    val tempFile = File(it)
                    beginCrop(AndroidDeviceUtils.getUriFromFile(tempFile))
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            // The crop activity was started by beginCrop with this fragment as target, so its
            // result comes back here.
            handleCrop(resultCode, result)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        birthDate?.let { outState.putLong(KEY_BIRTH_DATE, it.time) }

        documentIssueDate?.let { outState.putLong(KEY_DOCUMENT_ISSUE_DATE, it.time) }

        documentExpireDate?.let { outState.putLong(KEY_DOCUMENT_EXPIRE_DATE, it.time) }

        // The target is saved every time; on restore it defaults to DATE_PICKER_TARGET_BIRTHDAY.
        outState.putInt(KEY_DATE_PICKER_TARGET, datePickerTarget)
    }

    override fun showProgressBar() {
        super.showProgressBar()
        // While loading, the whole form is hidden, and hideProgressBar shows it again.
        content_frame.visibility = View.GONE
    }

    override fun hideProgressBar() {
        super.hideProgressBar()
        content_frame.visibility = View.VISIBLE
    }

    override fun fragmentTitle(): String {
        // Reads from the application's resources, not the fragment's.
        return AuditApplication.instance.resources.getString(R.string.screen_title_my_data)
    }

    /**
     * Fills the date field chosen by the last showDatePicker call. Setting the text fires that
     * field's ChangesTextWatcher, which can enable saving. A null date is stored as null.
     */
    override fun onDateSet(date: Date?, entityIdentifier: String?) {
        if (datePickerTarget == DATE_PICKER_TARGET_BIRTHDAY) {
            birthDate = date
            edit_text_document_info_date_of_birth.setText(DateHelper.humanReadableDate(birthDate))
        } else if (datePickerTarget == DATE_PICKER_TARGET_DOCUMENT_ISSUE_DATE) {
            documentIssueDate = date
            edit_text_document_info_issue_date.setText(DateHelper.humanReadableDate(documentIssueDate))
        } else if (datePickerTarget == DATE_PICKER_TARGET_DOCUMENT_EXPIRE_DATE) {
            documentExpireDate = date
            edit_text_document_info_expire_date.setText(DateHelper.humanReadableDate(documentExpireDate))
        }
    }

    /**
     * The result of a social account data request; hides the progress shown by loginWithVk,
     * loginWithOdnoklassniki or loginWithFacebook and sends the account to the server.
     */
    fun onEventMainThread(socialAccountData: SocialAccountData) {
        hideProgressBar()
        addSocialAccount(socialAccountData)
    }

    /**
     * A failure reported by the social network manager; the progress is hidden and its message
     * shown.
     */
    fun onEventMainThread(error: SocialNetworkManager.SocialNetworkManagerError) {
        hideProgressBar()
        showInfoMessage(error.getErrorMessage())
    }

    /**
     * The request code travels in the dialog arguments and comes back in onConfirmButtonClicked,
     * which picks the account to unlink.
     */
    private fun showConfirmDialogFragment(requestCode: Int) {
        val arguments = Bundle()
        arguments.putString("key_dialog_text", getString(R.string.user_data_unbind_social_account_confirmation))
        arguments.putInt("key_dialog_request_code", requestCode)

        val confirmDialogFragment = ConfirmDialogFragment()
        confirmDialogFragment.setArguments(arguments)
        confirmDialogFragment.show(childFragmentManager, null)
    }

    override fun onConfirmButtonClicked(requestCode: Int) {
        // Nothing is unlinked if the user is not loaded.
        user?.let { user ->
            if (requestCode == REQUEST_CODE_VK) {
                removeSocialAccount(user.vkontakteAccount)
            } else if (requestCode == REQUEST_CODE_FACEBOOK) {
                removeSocialAccount(user.facebookAccount)
            } else if (requestCode == REQUEST_CODE_OK) {
                removeSocialAccount(user.odnoklassnikiAccount)
            }
        }
    }

    override fun onCancelButtonClicked(requestCode: Int) {}

    override fun onNeutralButtonClicked(requestCode: Int) {}

    override fun onUserAgreementCanceled() {
        // The checkbox may be absent if the dialog answers after the layout is gone, hence the
        // null checks.
        if (user_agreement_check_box != null) {
            user_agreement_check_box.isChecked = false
        }
    }

    override fun onUserAgreementAccepted() {
        if (user_agreement_check_box != null) {
            user_agreement_check_box.isChecked = true
        }
    }

    private fun beginCrop(source: Uri) {
        // The crop is square and writes into a new temp file; handleCrop reads the file's location
        // from the result.
        val tempOutputFile = FileHelper.createTempFile(activity)
        Crop.of(source, AndroidDeviceUtils.getUriFromFile(tempOutputFile)).asSquare().start(activity, this@MyDataFragment)
    }

    private fun handleCrop(resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // The output URI is also the key in the image loader caches; evicting it from memory
            // and disk makes the next display of that URI load the new file.
            val resultUri = Crop.getOutput(result)
            val sourceUriString = resultUri.toString()

            val imageLoader = ImageLoader.getInstance()
            MemoryCacheUtils.removeFromCache(sourceUriString, imageLoader.memoryCache)
            DiskCacheUtils.removeFromCache(sourceUriString, imageLoader.diskCache)

            val avatarFilePath = resultUri.path
            setUserAvatar(File(avatarFilePath))
        } else if (resultCode == Crop.RESULT_ERROR) {
            InfoMessageManager.showInfoMessage(Crop.getError(result).message)
        }
    }

    /**
     * Entry point for a freshly loaded user; updateUI then copies its values into the fields.
     */
    internal fun setUser(user: User) {
        this.user = user
        updateUI()
    }

    /**
     * The value written to tag_old_value is the baseline used by TextViewChangesPredicate. Null
     * becomes "", so a loaded field always has a baseline. Setting the text fires the watchers,
     * which then find no change.
     */
    private fun setTextViewContent(textView: TextView, content: String?) {
        var content = content
        if (content == null) {
            content = ""
        }
        textView.setTag(R.id.tag_old_value, content)
        textView.text = content
    }

    /**
     * Does nothing until the activity, the user and the view all exist. Spinners are selected
     * after configureDocumentInfoUI because that is where their adapters are set. The save button
     * is disabled after all fields are filled, so the watcher events fired by the filling do not
     * leave it enabled.
     */
    fun updateUI() {
        if (activity != null && user != null && view != null) {
            configurePrimaryUserInfoUI()
            configureAdditionalPhonesUI()
            configureDocumentInfoUI()
            updateSpinnersSelection()
            // Loads city suggestions for the saved city, since the city watcher is detached while
            // that text is set.
            this.user?.let { user ->
                user.documentCity?.let { loadCitiesGeocoderResult(it) }
            }
            layout_save_btn.isEnabled = false
            configureSocialButtonsUI()
        }
    }

    private fun updateSpinnersSelection() {
        if (activity != null && user != null && view != null) {
            setUserDocumentTypeSelection()
            setUserCountryCodeSelection()
        }
    }

    private fun configurePrimaryUserInfoUI() {
        val displayImageOptions = DisplayImageOptions.Builder().cloneFrom(AuditApplication.instance.defaultDisplayImageOptions)
                .showImageOnFail(R.drawable.ic_avatar_placeholder_large)
                .showImageOnLoading(R.drawable.ic_avatar_placeholder_large)
                .showImageForEmptyUri(R.drawable.ic_avatar_placeholder_large)
                .build()
        // The placeholder shows while loading, on failure and when the user has no avatar URL.
        ImageLoader.getInstance().displayImage(user?.avatarUrl, avatar_image_view, displayImageOptions)

        var content = user?.userLastName
        setTextViewContent(edit_text_last_name, content)

        // Uses userFirstName when present. Otherwise the combined name is shown as the first name
        // only when no name part is set. For example, firstName, lastName and middleName all null
        // with name "A B" gives "A B", while a set last name or middle name gives "".
        content = if (user?.userFirstName != null) {
            user?.userFirstName
        } else if (user?.name == null) {
            ""
        } else if (user?.userLastName != null) {
            ""
        } else if (user?.userMiddleName != null) {
            ""
        } else {
            user?.name
        }
        setTextViewContent(edit_text_first_name, content)

        content = user?.userMiddleName
        setTextViewContent(edit_text_middle_name, content)

        content = user?.email
        setTextViewContent(edit_text_email, content)

        content = user?.phoneNumber
        setTextViewContent(edit_text_phone_number, content)
    }

    private fun configureAdditionalPhonesUI() {
        // Rows already on screen are removed first, so repeated calls do not duplicate phones.
        clearAdditionalPhonesUI()

        user?.additionalPhones?.let {
            for (phone in it) {
                addAdditionalPhoneItemUI(phone)
            }
        }
    }

    private fun clearAdditionalPhonesUI() {
        // Every child except the add-button container is a phone row.
        val childViewsToRemove = (0..additional_phones_container.childCount - 1)
                .map { additional_phones_container.getChildAt(it) }
                .filter { it.id != R.id.btn_add_additional_phone_container }

        childViewsToRemove.forEach {
            additional_phones_container.removeView(it)
        }
    }

    private fun addAdditionalPhoneItemUI(phoneNumber: String?) {
        val phoneItemView = LayoutInflater.from(activity).inflate(
                R.layout.list_item_user_additional_phone, additional_phones_container, false)
        
        // The watcher is attached after the text is set, so filling in a loaded phone does not
        // count as a change.
        with (phoneItemView.findViewById<TextView>(R.id.tv_additional_phone)) {
            text = phoneNumber
            addTextChangedListener(AdditionalPhonesChangesTextWatcher())
        }

        // The button sits two levels inside the row. The row is removed only when that ancestor is
        // a SwipeLayout, after which the change state is recomputed.
        phoneItemView.findViewById<View>(R.id.btn_delete).setOnClickListener { view ->
            val itemView = view.parent.parent as ViewGroup
            if (itemView is SwipeLayout) {
                (itemView.parent as ViewGroup).removeView(itemView)
                onAdditionalPhonesDataChanged()
            }
        }
        
        // Inserts before the current last child, so new rows stack above the last row in the
        // container.
        additional_phones_container.addView(phoneItemView, additional_phones_container.childCount - 1)
    }

    private fun configureDocumentInfoUI() {
        // Document details are shown only for a user with a document type; the type spinner
        // listener later toggles this by selection.
        document_info_container.visibility = if (user?.documentType != null) View.VISIBLE else View.GONE

        var documentTypes = resources.getStringArray(R.array.user_data_document_info_types)
        // The hint label is appended after the document types. A position equal to the adapter
        // count is treated as this hint, both in setUserDocumentTypeSelection and in the spinner
        // listener.
        documentTypes = Arrays.copyOf(documentTypes, documentTypes.size + 1)
        documentTypes[documentTypes.size - 1] = getString(R.string.user_data_document_info_type)

        val documentTypesAdapter = HintSpinnerAdapter(activity, R.layout.list_item_task_question_spinner_item, ru.brilalin.R.id.textView, documentTypes)
        documentTypesAdapter.setDropDownViewResource(R.layout.list_item_task_question_dropdown)
        spinner_document_info_type.adapter = documentTypesAdapter

        // Document number and postal code are shown through toString, or as an empty string when
        // absent.
        var content: String? = if (user?.documentNumber == null) "" else user?.documentNumber.toString()
        setTextViewContent(edit_text_document_info_number, content)

        var dateString = ""
        if (user?.documentIssueDate != null) {
            // A date is copied from the user only when present, so a date restored in onCreate
            // stays when the user has none.
            documentIssueDate = user?.documentIssueDate
            dateString = DateHelper.humanReadableDate(documentIssueDate)
        }
        setTextViewContent(edit_text_document_info_issue_date, dateString)

        content = user?.documentIssuedBy
        setTextViewContent(edit_text_document_info_issued_by, content)

        content = user?.documentDepartmentCode
        setTextViewContent(edit_text_document_info_department_code, content)

        dateString = ""
        if (user?.documentExpireDate != null) {
            documentExpireDate = user?.documentExpireDate
            dateString = DateHelper.humanReadableDate(documentExpireDate)
        }
        setTextViewContent(edit_text_document_info_expire_date, dateString)

        content = user?.documentPlaceOfBirth
        setTextViewContent(edit_text_document_info_place_of_birth, content)

        dateString = ""
        if (user?.birthday != null) {
            birthDate = user?.birthday
            dateString = DateHelper.humanReadableDate(birthDate)
        }
        setTextViewContent(edit_text_document_info_date_of_birth, dateString)

        val countries = IsoCountryHelper.getIsoCountries()
        // Same layout as the type list: the countries, then the hint string last. The hint is a
        // String, not an IsoCountryHelper.Country.
        val nations = arrayOfNulls<Any>(countries.size + 1)
        System.arraycopy(countries, 0, nations, 0, countries.size)
        nations[nations.size - 1] = getString(R.string.user_data_document_info_county)

        val countriesAdapter = HintSpinnerAdapter(activity, R.layout.list_item_task_question_spinner_item, ru.brilalin.R.id.textView, nations)
        countriesAdapter.setDropDownViewResource(R.layout.list_item_task_question_dropdown)
        spinner_document_info_country_code.adapter = countriesAdapter

        content = if (user?.documentPostalCode == null) "" else user?.documentPostalCode.toString()
        setTextViewContent(edit_text_document_info_postal_code, content)

        // The city watcher is detached while the loaded city is written, so that write does not
        // trigger a geocoder lookup through it.
        edit_text_document_info_city.removeTextChangedListener(etCityTextWatcher)
        setTextViewContent(edit_text_document_info_city, user?.documentCity)
        edit_text_document_info_city.addTextChangedListener(etCityTextWatcher)

        content = user?.documentAddress
        setTextViewContent(edit_text_document_info_address, content)

        user?.let { check_box_user_offer.isChecked = it.isDocumentOfferAccepted }
    }

    private fun setUserDocumentTypeSelection() {
        // Once a position is stored it is reused, so later refreshes keep the user's choice
        // instead of the loaded document type.
        if (spinnerPosition[0] != null) {
            spinner_document_info_type.setSelection(spinnerPosition[0] as Int)
            return
        }

        // SPINNER HAS HINT - WE PLACE IT TO THE END INITIALLY
        if (user?.documentType != null) {
            // Russian passport maps to position 0 and foreign passport to 1, matching the when in
            // updateUser. Any other type leaves both the selection and spinnerPosition[0]
            // unchanged.
            if (user?.documentType != null && user?.documentType == User.DOCUMENT_TYPE_RUSSIAN_PASSPORT) {
                spinner_document_info_type.setSelection(0)
                spinnerPosition[0] = 0
            } else if (user?.documentType != null && user?.documentType == User.DOCUMENT_TYPE_FOREIGN_PASSPORT) {
                spinner_document_info_type.setSelection(1)
                spinnerPosition[0] = 1
            }
        } else {
            // With no document type, the hint at the end is selected.
            spinner_document_info_type.setSelection(spinner_document_info_type.count)
            spinnerPosition[0] = spinner_document_info_type.count
        }
    }

    /**
     * The hint sits at position count, one past the last country the search loop visits, and is
     * selected when the user has no country code or an unknown one. With no user, nothing is
     * selected or stored.
     */
    private fun setUserCountryCodeSelection() {
        if (spinnerPosition[1] != null) {
            spinner_document_info_country_code.setSelection(spinnerPosition[1] as Int)
            return
        }

        // SPINNER HAS HINT - WE PLACE IT TO THE END INITIALLY
        val idx = spinner_document_info_country_code.count

        val user = this.user
        if (user != null) {
            if (user.documentCountryCode != null) {
                val country = CountryCode.getByCode(user.documentCountryCode!!)
                if (country != null) {
                    // Countries are matched by alpha-2 code, ignoring case. The loop stops before
                    // the hint, so every item cast is a Country. With no match, spinnerPosition[1]
                    // stays null and the search repeats on the next call.
                    for (i in 0..spinner_document_info_country_code.count - 1) {
                        val item = spinner_document_info_country_code.getItemAtPosition(i)
                        val spinnerCountry = item as IsoCountryHelper.Country

                        if (country.getAlpha2().equals(spinnerCountry.getCode(), true)) {
                            spinner_document_info_country_code.setSelection(i)
                            spinnerPosition[1] = i
                            break
                        }
                    }
                } else {
                    spinner_document_info_country_code.setSelection(idx)
                    spinnerPosition[1] = idx
                }
            } else {
                spinner_document_info_country_code.setSelection(idx)
                spinnerPosition[1] = idx
            }
        }
    }

    /**
     * A linked account shows its network's background; an unlinked one shows the disabled
     * background.
     */
    private fun configureSocialButtonsUI() {
        val vkAccount = user?.vkontakteAccount
        btn_login_with_vk.setBackgroundResource(
                if (vkAccount != null) R.drawable.social_network_btn_background_vk else R.drawable.social_network_btn_background_disabled)

        val facebookAccount = user?.facebookAccount
        btn_login_with_facebook.setBackgroundResource(
                if (facebookAccount != null) R.drawable.social_network_btn_background_fb else R.drawable.social_network_btn_background_disabled)

        val odnoklassnikiAccount = user?.odnoklassnikiAccount
        btn_login_with_odnoklassniki.setBackgroundResource(
                if (odnoklassnikiAccount != null) R.drawable.social_network_btn_background_ok else R.drawable.social_network_btn_background_disabled)
    }

    /**
     * Covers the editable fields, both checkboxes and the agreement links; the avatar, phone rows
     * and social buttons are not affected.
     */
    fun setUserFieldsEnabled(enabled: Boolean) {
        edit_text_last_name.setEnabled(enabled)
        edit_text_first_name.setEnabled(enabled)
        edit_text_middle_name.setEnabled(enabled)
        edit_text_phone_number.setEnabled(enabled)
        edit_text_email.setEnabled(enabled)
        spinner_document_info_type.setEnabled(enabled)
        edit_text_document_info_number.setEnabled(enabled)
        edit_text_document_info_issue_date.setEnabled(enabled)
        edit_text_document_info_issued_by.setEnabled(enabled)
        edit_text_document_info_department_code.setEnabled(enabled)
        edit_text_document_info_expire_date.setEnabled(enabled)
        edit_text_document_info_date_of_birth.setEnabled(enabled)
        edit_text_document_info_place_of_birth.setEnabled(enabled)
        spinner_document_info_country_code.setEnabled(enabled)
        edit_text_document_info_city.setEnabled(enabled)
        edit_text_document_info_postal_code.setEnabled(enabled)
        edit_text_document_info_address.setEnabled(enabled)
        check_box_user_offer.setEnabled(enabled)
        user_agreement_check_box.setEnabled(enabled)
        user_agreement_text_view.setLinksClickable(enabled)
    }

    /**
     * The keyboard is hidden first. The target is stored before the dialog opens, so onDateSet
     * knows which field to fill.
     */
    private fun showDatePicker(target: Int) {
        hideSoftKeyboard()

        datePickerTarget = target

        val arguments = Bundle()

        if (target == DATE_PICKER_TARGET_BIRTHDAY) {
            // The date travels under the key "timestamp". With no birth date, no timestamp is
            // passed; the two document dates fall back to the current time.
            birthDate?.let {
                arguments.putLong("timestamp", it.time)
            }
        } else if (target == DATE_PICKER_TARGET_DOCUMENT_ISSUE_DATE) {
            arguments.putLong("timestamp", documentIssueDate?.time ?: Date().time)
        } else if (target == DATE_PICKER_TARGET_DOCUMENT_EXPIRE_DATE) {
            arguments.putLong("timestamp", documentExpireDate?.time ?: Date().time)
        }

        val datePickerDialogFragment = DatePickerDialogFragment()
        datePickerDialogFragment.arguments = arguments
        datePickerDialogFragment.show(childFragmentManager, null)
    }

    /**
     * Does nothing once the view is gone, since listeners can still fire then.
     */
    private fun availabilitySaveBtn() {
        if (view == null) return

        val position = spinner_document_info_type.selectedItemPosition
        val cPosition = spinner_document_info_country_code.selectedItemPosition

        var hasAnyTextChanged = false
        var i = 0
        // Stops at the first true entry in textChangesArray.
        while (i < textChangesArray.size() && !hasAnyTextChanged) {
            hasAnyTextChanged = textChangesArray.valueAt(i)
            i++
        }

        // A spinner counts as changed only when it has a valid selection, a stored position
        // exists, and the two differ.
        val hasSpinnerPositionChanged = position != AdapterView.INVALID_POSITION
                && spinnerPosition[0] != null && position != spinnerPosition[0]

        val hasSpinnerCountryPositionChanged = cPosition != AdapterView.INVALID_POSITION
                && spinnerPosition[1] != null && cPosition != spinnerPosition[1]

        // The button and isEnabledSaveBtn are set together, so the click handler sees the same
        // state as the button.
        if (!hasAnyTextChanged && !hasSpinnerPositionChanged && !hasSpinnerCountryPositionChanged) {
            layout_save_btn.isEnabled = false
            isEnabledSaveBtn = false
        } else {
            layout_save_btn.isEnabled = true
            isEnabledSaveBtn = true
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own message:
     * agreement, last name, first name, middle name, email, phone, additional phones, age, then
     * country and city.
     */
    private fun validateData(): Boolean {
        var error: Int
        var errorEmpty: Int

        if (!user_agreement_check_box.isChecked) {
            showInfoMessage(R.string.registration_agent_must_accept_user_agreement)
            return false
        }

        // One or more letters of the Cyrillic or Latin alphabet, or spaces, over the whole text.
        val letterPattern = Pattern.compile("^[а-яА-Я ЁёA-Za-z]+$")
        var text = edit_text_last_name.text.toString()
        error = R.string.user_data_incorrect_last_name
        errorEmpty = R.string.user_data_empty_surname
        if (!validateText(text, letterPattern, error, errorEmpty)) {
            return false
        }

        text = edit_text_first_name.text.toString()
        error = R.string.user_data_incorrect_username
        errorEmpty = R.string.user_data_empty_username
        if (!validateText(text, letterPattern, error, errorEmpty)) {
            return false
        }

        // The middle name may be empty; only a non-empty value is checked against the pattern.
        text = edit_text_middle_name.text.toString()
        error = R.string.user_data_incorrect_username
        if (!validateText(text, letterPattern, error)) {
            return false
        }

        // validate user's e-mail
        text = edit_text_email.text.toString()
        // Email is required and must match Patterns.EMAIL_ADDRESS.
        error = R.string.user_data_incorrect_email
        errorEmpty = R.string.user_data_empty_email
        if (!validateText(text, Patterns.EMAIL_ADDRESS, error, errorEmpty)) {
            return false
        }

        // validate user's phone number
        text = edit_text_phone_number.text.toString()
        // The main phone follows the same rule as the additional phones; an empty phone fails
        // because the pattern needs at least one digit.
        if (!isPhoneNumberValid(text)) {
            errorEmpty = R.string.registration_phone_number_has_incorrect_format
            showInfoMessage(errorEmpty)
            return false
        }

        val additionalPhones = getFilledAdditionalPhones()
        if (!isAllAdditionalPhonesValid(additionalPhones)) {
            return false
        }

        // The birth date must not be later than the moment 18 years before now: someone born 17
        // years ago falls after that cutoff and is rejected. With no birth date, this check is
        // skipped.
        if (birthDate != null) {
            val todayCal = Calendar.getInstance()
            todayCal.add(Calendar.YEAR, -18)
            val userBirthdayCal = birthDate

            if (userBirthdayCal!!.after(todayCal.time)) {
                showInfoMessage(getString(R.string.user_data_incorrect_age, 18))
                return false
            }
        }

        val idx = spinner_document_info_country_code.selectedItemPosition
        // A country is required; no selection or the hint position, which equals count, both fail.
        // With a country chosen, the city must not be blank.
        if (idx != AdapterView.INVALID_POSITION && idx != spinner_document_info_country_code.count) {
            if (StringHelper.isEmptyOrWhitespaced(edit_text_document_info_city.text.toString())) {
                showInfoMessage(R.string.user_data_error_user_city_not_specified)
                return false
            }
        } else {
            showInfoMessage(R.string.user_data_error_user_country_not_specified)
            return false
        }

        return true
    }

    /**
     * Variant for optional text: empty text passes, and the 0 given for the empty message is never
     * used because allowEmpty is true.
     */
    private fun validateText(text: String, pattern: Pattern, @StringRes error: Int?): Boolean {
        return validateText(text, pattern, error, true, 0)
    }

    /**
     * Variant for required text: empty text fails with errorEmptyText, which must then be
     * non-null.
     */
    private fun validateText(text: String, pattern: Pattern, @StringRes errorInvalidText: Int?, @StringRes errorEmptyText: Int?): Boolean {
        return validateText(text, pattern, errorInvalidText, false, errorEmptyText)
    }

    /**
     * Empty text passes only when allowEmpty is true; non-empty text must match the whole pattern.
     * The length test is made on the untrimmed text.
     */
    private fun validateText(text: String, pattern: Pattern, @StringRes errorInvalidText: Int?, allowEmpty: Boolean, @StringRes errorEmptyText: Int?): Boolean {
        if (text.length > 0) {
            val matcher = pattern.matcher(text)

            if (!matcher.matches()) {
                // show message if error text resource specified, do not show otherwise
                if (errorInvalidText != null) {
                    showInfoMessage(errorInvalidText)
                }
                return false
            }
        } else {
            if (!allowEmpty) {
                showInfoMessage(errorEmptyText!!)
                return false
            }
        }

        return true
    }

    /**
     * Returns the first suggestion whose localityName equals the text exactly, case included, or
     * null for a null adapter or no match. Every adapter item is cast to GeocoderObject.
     */
    private fun getMatchingGeocoderObject(text: String, adapter: ListAdapter?): GeocoderObject? {
        if (adapter == null) {
            return null
        }

        val items = (0..adapter.count - 1)
                .map { adapter.getItem(it) as GeocoderObject }

        return items.firstOrNull { text == it.localityName }
    }

    private fun getStringOrNull(string: String): String? {
        // Empty or whitespace-only text becomes null.
        return if (StringHelper.isEmptyOrWhitespaced(string)) null else string
    }

    /**
     * Any parse failure gives null: "123456" gives 123456, while "12a" and "" give null.
     */
    private fun getNumberOrNull(string: String): Long? {
        var longToReturn: Long? = null
        try {
            longToReturn = java.lang.Long.parseLong(string)
        } catch (ignore: Exception) {
        }

        return longToReturn
    }

    /**
     * Joins the first name and surname with one space; the middle name is not included.
     */
    private fun getCompoundUsername(firstname: String?, surname: String?, middleName: String?): String? {
        var compoundUsername: String? = listOf(firstname, surname).joinToString(separator = " ")

        if (compoundUsername!!.length <= 0) {
            compoundUsername = null
        }

        return compoundUsername
    }

    /**
     * The three login methods share one pattern. When already authorised, the progress bar is
     * shown and account data is requested, and the onEventMainThread handlers hide the bar again.
     * Otherwise authorisation is started.
     */
    private fun loginWithVk() {
        if (socialNetworkManager.isLoggedInWithVk()) {
            showProgressBar()
            socialNetworkManager.getVkUserAccountData()
        } else {
            socialNetworkManager.authorizeWithVk()
        }
    }

    private fun loginWithOdnoklassniki() {
        if (socialNetworkManager.isLoggedInWithOdnoklassniki()) {
            showProgressBar()
            socialNetworkManager.getOdnoklassnikiUserAccountData()
        } else {
            socialNetworkManager.authorizeWithOdnoklassniki(activity)
        }
    }

    private fun loginWithFacebook() {
        if (socialNetworkManager.isLoggedInWithFacebook) {
            showProgressBar()
            socialNetworkManager.getFacebookUserAccountData()
        } else {
            socialNetworkManager.authorizeWithFacebook(activity)
        }
    }

    /**
     * The subscription is kept so onDestroyView can cancel it. On success the user is stored and
     * shown and the data container updated; on failure the progress is hidden and the error's
     * message shown.
     */
    private fun loadUser() {
        showProgressBar()

        userSubscription = dataManager.myUser.subscribe({ user ->
            hideProgressBar()
            setUser(user)
            updateDataContainer()
        }, { thr ->
            hideProgressBar()
            showInfoMessage(thr.localizedMessage)
        })
    }

    /**
     * The container is hidden only when the balance is null or zero and no document type is set.
     * Balance 0 with no document hides it; balance 5, or any document type, shows it.
     */
    private fun updateDataContainer() {
        val user = this.user
        if (user != null) {
            val userBalance = user.balance

            if ((userBalance == null || userBalance == 0) && user.documentType == null) {
                fragment_my_data_container_doc.visibility = View.GONE
            } else {
                fragment_my_data_container_doc.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The three social buttons act as toggles: a linked account asks for unlink confirmation under
     * its request code, and an unlinked one starts login. Nothing happens before the user is
     * loaded.
     */
    private val loginWithVkButtonClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            hideSoftKeyboard()

            if (user != null) {
                if (user?.vkontakteAccount != null) {
                    showConfirmDialogFragment(REQUEST_CODE_VK)
                } else {
                    loginWithVk()
                }
            }
        }
    }

    private val loginWithFacebookButtonClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            hideSoftKeyboard()

            if (user != null) {
                if (user?.facebookAccount != null) {
                    showConfirmDialogFragment(REQUEST_CODE_FACEBOOK)
                } else {
                    loginWithFacebook()
                }
            }
        }
    }

    private val loginWithOdnoklassnikiButtonClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            hideSoftKeyboard()

            if (user != null) {
                if (user?.odnoklassnikiAccount != null) {
                    showConfirmDialogFragment(REQUEST_CODE_OK)
                } else {
                    loginWithOdnoklassniki()
                }
            }
        }
    }

    private val etCityTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        // Clearing the field starts no query; any other change asks for suggestions for the new
        // text.
        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.length == 0) {
                return
            }
            loadCitiesGeocoderResult(s.toString())
        }
    }

    /**
     * Registered in subscriptions rather than userSubscription; a failure clears the suggestions.
     */
    private fun loadCitiesGeocoderResult(cityName: String) {
        subscriptions.add(dataManager.getGeocoderResult(cityName)
                .subscribe({ geocoderObjectList -> setupCityEditTextAdapter(geocoderObjectList) },
                        { error ->
                            error.printStackTrace()
                            setupCityEditTextAdapter(null)
                        }))
    }

    /**
     * Reads every field, turns blanks into null, and sends all values in one
     * dataManager.updateMyUser call with a callback built around this fragment. It is called from
     * the save click after validateData has passed.
     */
    private fun updateUser() {
        showProgressBar()

        // Trimming removes every character up to and including the space at both ends, which
        // includes control characters.
        val lastname = getStringOrNull(edit_text_last_name.text.toString().trim { it <= ' ' })
        val firstname = getStringOrNull(edit_text_first_name.text.toString().trim { it <= ' ' })
        val middleName = getStringOrNull(edit_text_middle_name.text.toString().trim { it <= ' ' })
        val email = getStringOrNull(edit_text_email.text.toString().trim { it <= ' ' })
        val phoneNumber = getStringOrNull(edit_text_phone_number.text.toString().trim { it <= ' ' })

        var documentType: Int? = null
        val _pos = spinner_document_info_type.selectedItemPosition
        if (_pos != AdapterView.INVALID_POSITION) {
            // Only positions 0 and 1 map to a document type; the hint leaves documentType null.
            when (_pos) {
                0 -> documentType = User.DOCUMENT_TYPE_RUSSIAN_PASSPORT
                1 -> documentType = User.DOCUMENT_TYPE_FOREIGN_PASSPORT
            }
        }

        val documentNumber = getStringOrNull(edit_text_document_info_number.text.toString().trim { it <= ' ' })
        val documentIssuedBy = getStringOrNull(edit_text_document_info_issued_by.text.toString().trim { it <= ' ' })
        // Unlike its neighbours, the department code is sent as trimmed text even when empty.
        val documentDepartmentCode = edit_text_document_info_department_code.text.toString().trim { it <= ' ' }
        val placeOfBirth = getStringOrNull(edit_text_document_info_place_of_birth.text.toString().trim { it <= ' ' })

        var countryNumeric: Int? = null
        val pos = spinner_document_info_country_code.selectedItemPosition
        if (pos != AdapterView.INVALID_POSITION) {
            // Any exception while mapping the selection leaves countryNumeric null, including a
            // failed cast on the hint string.
            try {
                val selectedItem = spinner_document_info_country_code.getItemAtPosition(pos)
                val country = CountryCode.getByCode((selectedItem as IsoCountryHelper.Country).getCode(), false)
                countryNumeric = country.getNumeric()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // The postal code is parsed without trimming, so a stray space makes it null.
        val documentPostalCode = getNumberOrNull(edit_text_document_info_postal_code.text.toString())

        var documentCity: String? = getStringOrNull(edit_text_document_info_city.text.toString().trim { it <= ' ' })
        val documentCityText = edit_text_document_info_city.text.toString()
        // When the typed text exactly matches a suggestion, that suggestion's localityName is sent
        // instead of the trimmed text.
        val documentCityAddress = getMatchingGeocoderObject(documentCityText,
                edit_text_document_info_city.adapter)
        if (documentCityAddress != null) {
            documentCity = documentCityAddress.localityName
        }

        val documentAddress = getStringOrNull(edit_text_document_info_address.text.toString().trim { it <= ' ' })

        // Dates are sent as epoch milliseconds, or as null when never set.
        val birthdayOrNull = if (birthDate != null) birthDate!!.time else null

        var documentIssueDateOrNull: Long? = null

        if (documentIssueDate != null) {
            documentIssueDateOrNull = documentIssueDate!!.time
        }

        var documentExpireDateOrNull: Long? = null

        if (documentExpireDate != null) {
            documentExpireDateOrNull = documentExpireDate!!.time
        }

        val isDocumentOfferAccepted = check_box_user_offer.isChecked

        val compoundUsername = getCompoundUsername(firstname, lastname, middleName)

        val additionalPhones = getFilledAdditionalPhones()

        val callback = ConfirmUserUpdateCallback(this@MyDataFragment)

        dataManager.updateMyUser(compoundUsername, phoneNumber, email, birthdayOrNull,
                firstname, lastname, middleName, documentType, documentNumber,
                documentIssueDateOrNull, documentIssuedBy, documentDepartmentCode, documentExpireDateOrNull, placeOfBirth,
                countryNumeric, documentPostalCode, documentCity, documentAddress, isDocumentOfferAccepted,
                additionalPhones, callback)
    }

    /**
     * The progress is shown here, and the callback is built with this fragment and the account
     * data; removeSocialAccount and setUserAvatar follow the same pattern.
     */
    private fun addSocialAccount(socialAccountData: SocialAccountData) {
        showProgressBar()
        val callback = AddSocialAccountCallback(this, socialAccountData)
        dataManager.addSocialAccount(socialAccountData, callback)
    }

    private fun removeSocialAccount(socialAccountData: SocialAccountData) {
        showProgressBar()
        val callback = RemoveSocialAccountCallback(this, socialAccountData)
        dataManager.removeSocialAccount(socialAccountData, callback)
    }

    private fun setUserAvatar(avatarFile: File) {
        showProgressBar()
        val callback = SetUserAvatarCallback(this)
        dataManager.setUserAvatar(avatarFile, callback)
    }

    private fun isPhoneNumberValid(phoneNumber: String): Boolean {
        // An optional leading plus followed by one or more digits and nothing else: "+79991234567"
        // passes, while "8 999" and "" fail.
        val phonePattern = Pattern.compile("^\\+{0,1}[0-9]+\$")
        val matcher = phonePattern.matcher(phoneNumber)
        return matcher.matches()
    }

    private fun isAllAdditionalPhonesValid(additionalPhones: List<String>): Boolean {
        for (i in additionalPhones.indices) {
            val phoneNumber = additionalPhones[i]
            if (!isPhoneNumberValid(phoneNumber)) {
                // Reports only the first invalid row, numbered from 1.
                showInfoMessage(getString(R.string.user_data_additional_phone_error_format, (i + 1).toString()))

                return false
            }
        }

        return true
    }

    private fun onAdditionalPhonesDataChanged() {
        val origAdditionalPhones = user?.additionalPhones
        val curAdditionalPhones = getFilledAdditionalPhones()
        // Not changed when the user had no phones and every row is blank, or when the non-blank
        // rows equal the stored phones in order. For example, stored ["123"] with rows ["123", ""]
        // is no change, while rows ["123", "456"] is a change.
        val hasAdditionalPhonesChanged = !(origAdditionalPhones == null
                && IterableUtils.matchesAll(curAdditionalPhones, Predicate<String> { StringHelper.isEmptyOrWhitespaced(it) }))
                && !Arrays.equals(origAdditionalPhones, CollectionUtils.select(curAdditionalPhones, Predicate<String> { !StringHelper.isEmptyOrWhitespaced(it) }).toTypedArray())
        // Stored under the container id so it joins the per-field flags checked by
        // availabilitySaveBtn.
        textChangesArray.put(ru.brilalin.R.id.additional_phones_container, hasAdditionalPhonesChanged)
        availabilitySaveBtn()
    }

    private inner class AdditionalPhonesChangesTextWatcher : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            onAdditionalPhonesDataChanged()
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
    }

    /**
     * Used for every text field; the predicate decides the flag stored under the field's id.
     */
    private inner class ChangesTextWatcher(private val textView: TextView, private val changesPredicate: Predicate<TextView>) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun afterTextChanged(editable: Editable) {
            val hasChanged = changesPredicate.evaluate(textView)
            textChangesArray.put(textView.id, hasChanged)

            availabilitySaveBtn()
        }
    }

    /** Tells whether the text of a view differs from the value stored under tag_old_value.  */
    private class TextViewChangesPredicate : Predicate<TextView> {
        /**
         * A field with a baseline counts as changed when its text differs ignoring case, so "abc"
         * to "ABC" is no change. A field without a baseline counts as changed once its text is not
         * blank.
         */
        override fun evaluate(textView: TextView): Boolean {
            val tag = textView.getTag(R.id.tag_old_value)
            val oldValue = tag as? String
            val curValue = textView.text.toString()

            return oldValue != null && !curValue.equals(oldValue, true) || null == oldValue && !StringHelper.isEmptyOrWhitespaced(curValue)
        }
    }

    /**
     * Routes a click on each of the three date fields to the matching picker target.
     */
    private val dateEditTextClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (view === edit_text_document_info_date_of_birth) {
                showDatePicker(DATE_PICKER_TARGET_BIRTHDAY)
            } else if (view === edit_text_document_info_issue_date) {
                showDatePicker(DATE_PICKER_TARGET_DOCUMENT_ISSUE_DATE)
            } else if (view === edit_text_document_info_expire_date) {
                showDatePicker(DATE_PICKER_TARGET_DOCUMENT_EXPIRE_DATE)
            }
        }
    }

    /**
     * Same routing on gaining focus, applied to all three date fields despite the name.
     */
    private val birthDateEditTextFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            if (hasFocus) {
                if (view === edit_text_document_info_date_of_birth) {
                    showDatePicker(DATE_PICKER_TARGET_BIRTHDAY)
                } else if (view === edit_text_document_info_issue_date) {
                    showDatePicker(DATE_PICKER_TARGET_DOCUMENT_ISSUE_DATE)
                } else if (view === edit_text_document_info_expire_date) {
                    showDatePicker(DATE_PICKER_TARGET_DOCUMENT_EXPIRE_DATE)
                }
            }
        }
    }

    private val spinnerItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {

            if (adapterView === spinner_document_info_type) {
                // A real type shows the document block; the hint, at position count, hides it.
                document_info_container.visibility = if (i < adapterView.count) View.VISIBLE else View.GONE

                // Positions are stored only for selections where the spinner reports isTouched as
                // true.
                if (spinner_document_info_type.isTouched) {
                    spinnerPosition[0] = i
                }
            } else if (adapterView === spinner_document_info_country_code) {
                if (spinner_document_info_country_code.isTouched) {
                    spinnerPosition[1] = i
                }
            }

            // Any selection re-evaluates the save button.
            availabilitySaveBtn()
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {
            if (adapterView === spinner_document_info_type) {
                document_info_container.visibility = View.GONE
            }
        }
    }

    private fun setupCityEditTextAdapter(geocoderResult: List<GeocoderObject>?) {
        // Clears existing suggestions when there are any, then adds the new ones and re-filters
        // against the current text so the dropdown matches it. A null result only clears.
        if (cityDropdownAdapter == null || cityDropdownAdapter!!.count != 0) {
            cityDropdownAdapter?.clear()
        }
        geocoderResult?.let {
            for (address in geocoderResult) {
                cityDropdownAdapter?.add(address)
            }
        }

        cityDropdownAdapter?.filter?.filter(edit_text_document_info_city.text.toString())
        cityDropdownAdapter?.notifyDataSetChanged()
    }
}
