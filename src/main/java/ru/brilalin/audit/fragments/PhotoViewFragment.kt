/*
 * Shows photo attachments in a swipeable full-screen pager and loads each image from a server URL
 * or a local file, depending on a source type passed in the arguments. onCreate reads the type,
 * identifier, photo list, start index and delete flag from the arguments, and saved state then
 * overrides the flag, index and list. onActivityCreated builds the adapter from that list and
 * shows the delete button only for question or local-file types. Delete opens a confirmation
 * dialog, and its confirm callback runs deletePhoto, which updates the storage or the list and
 * refreshes the pager.
 */
package ru.brilalin.audit.fragments

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import java.io.File
import kotlinx.android.synthetic.main.fragment_photo_view.*
import ru.brilalin.audit.R
import ru.brilalin.audit.extensions.AndroidDeviceUtils
import ru.brilalin.audit.helpers.URLHelper
import ru.brilalin.audit.models.mission.AttachmentFile
import ru.brilalin.audit.models.mission.FileAttachmentEntity
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment

class PhotoViewFragment : BaseFragment(), ConfirmDialogFragment.ConfirmDialogListener {

    companion object {
        val TYPE_SERVER_PHOTO = 0
        val TYPE_POS_QUESTION_PHOTO = 1
        val TYPE_PHOTO_QUESTION_PHOTO = 3
        val TYPE_LOCAL_FILE_PHOTO = 4
        val TYPE_SERVER_CHAT_MESSAGE_PHOTO = 5
        val TYPE_SERVER_POS_QUESTIONNAIRE_PHOTO = 6
        val TYPE_TASK_DESCRIPTION_PHOTO = 7

        val KEY_TYPE = "KEY_TYPE"
        val KEY_IDENTIFIER = "KEY_IDENTIFIER"
        val KEY_CHAT_IDENTIFIER = "KEY_CHAT_IDENTIFIER"
        val KEY_PHOTOS = "KEY_PHOTOS"
        val KEY_PHOTO_INDEX = "KEY_PHOTO_INDEX"
        val KEY_ENABLE_DELETE = "KEY_ENABLE_DELETE"
    }

    /**
     * Chooses both how instantiateItem loads each image and which branch deletePhoto takes.
     */
    private var type: Int = TYPE_SERVER_PHOTO
    /**
     * Used as the lookup key for the stored question; when it is null, deletePhoto only handles
     * TYPE_LOCAL_FILE_PHOTO.
     */
    private var identifier: String? = null
    private var chatId: String? = null
    /**
     * The adapter is built with this same list object, so removing an item here changes what the
     * adapter counts even before setPhotos.
     */
    private var photos: MutableList<AttachmentFile> = mutableListOf()
    private var enableDelete = false
    private var currentIndex: Int = 0
    private var pagerAdapter: AlbumPhotosPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            type = args.getInt(KEY_TYPE, TYPE_SERVER_PHOTO)
            identifier = args.getString(KEY_IDENTIFIER)
            chatId = args.getString(KEY_CHAT_IDENTIFIER)
            photos = args.getParcelableArrayList(KEY_PHOTOS)
            enableDelete = args.getBoolean(KEY_ENABLE_DELETE, false)
            currentIndex = args.getInt(KEY_PHOTO_INDEX, 0)
        }
        // Saved state overrides the arguments only for the delete flag, the index and the list, so
        // deletions and the current page survive recreation; type, identifier and chatId always
        // come from the arguments.
        if (savedInstanceState != null) {
            enableDelete = savedInstanceState.getBoolean(KEY_ENABLE_DELETE, false)
            // Falls back to the index from the arguments when the saved bundle lacks the key.
            currentIndex = savedInstanceState.getInt(KEY_PHOTO_INDEX, currentIndex)
            savedInstanceState.getParcelableArrayList<AttachmentFile>(KEY_PHOTOS)?.let { photos = it }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo_view, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        pagerAdapter = AlbumPhotosPagerAdapter(photos)
        view_pager.adapter = pagerAdapter
        // Jumps straight to the requested page without a scroll animation.
        view_pager.setCurrentItem(currentIndex, false)
        // Keeps currentIndex in step with the visible page so onSaveInstanceState and deletePhoto
        // act on it.
        view_pager.setOnPageChangeListener(pageChangeListener)
        view_pager.offscreenPageLimit = 1

        // For example, type 4 with enableDelete true shows the button, while type 0 hides it even
        // when enableDelete is true.
        val enableDeleteButton = (type == TYPE_POS_QUESTION_PHOTO || type == TYPE_PHOTO_QUESTION_PHOTO || type == TYPE_LOCAL_FILE_PHOTO) && enableDelete
        btn_delete_photo.setOnClickListener(if (enableDeleteButton) deleteButtonClickListener else null)
        btn_delete_photo.visibility = if (enableDeleteButton) View.VISIBLE else View.GONE

        initToolbar()
    }

    private fun initToolbar() {
        fragment_photo_view_container_toolbar.title = getString(R.string.screen_title_image)
        fragment_photo_view_container_toolbar.setNavigationIcon(R.drawable.ic_ab_home_icon)
        fragment_photo_view_container_toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_ENABLE_DELETE, enableDelete)
        outState.putInt(KEY_PHOTO_INDEX, currentIndex)
        // Copied into an ArrayList because the Bundle method takes that type.
        outState.putParcelableArrayList(KEY_PHOTOS, ArrayList(photos))
    }

    /**
     * The request code is ignored, so any confirmation from this fragment's dialog deletes the
     * photo at currentIndex.
     */
    override fun onConfirmButtonClicked(requestCode: Int) {
        deletePhoto()
    }

    override fun onNeutralButtonClicked(requestCode: Int) {

    }

    override fun onCancelButtonClicked(requestCode: Int) {
    }

    private fun deletePhoto() {
        // Local copy lets the compiler smart-cast the mutable property to non-null.
        val identifier = identifier
        if (identifier != null) {
            val persistentStorage = dataManager.persistentStorage
            // getOrNull makes an out-of-range index skip the deletion instead of throwing.
            val attachmentFile = photos.getOrNull(currentIndex)
            var question: FileAttachmentEntity? = null
            // With a non-null identifier, only the two question types find an entity; for any
            // other type question stays null and nothing is deleted.
            if (type == TYPE_POS_QUESTION_PHOTO) {
                question = dataManager.getPOSQuestion(identifier)
            } else if (type == TYPE_PHOTO_QUESTION_PHOTO) {
                question = dataManager.getQuestion(identifier)
            }

            if (question != null && attachmentFile != null) {
                question.deleteAttachmentFile(attachmentFile, persistentStorage)

                // The list is reloaded from the question because deleteAttachmentFile changed it;
                // an empty list closes the whole screen.
                if (question.imageResponseFiles.size == 0) {
                    activity?.finish()
                } else {
                    photos = question.imageResponseFiles.toMutableList()
                    pagerAdapter?.setPhotos(photos)
                    pagerAdapter?.notifyDataSetChanged()
                    // Because getItemPosition returns POSITION_NONE, the pager rebuilds its pages
                    // and keeps its current item within range. Reading currentItem back picks the
                    // page now shown: removing the last of three photos at index 2 leaves index 1.
                    currentIndex = view_pager.currentItem
                    pageChangeListener.onPageSelected(currentIndex)
                }
            }
        } else if (type == TYPE_LOCAL_FILE_PHOTO) {
            // No bounds check here; currentIndex comes from the page-change listener, so it points
            // at a shown page.
            photos.removeAt(currentIndex)
            if (photos.size == 0) {
                activity?.finish()
            } else {
                pagerAdapter?.setPhotos(photos)
                pagerAdapter?.notifyDataSetChanged()
                currentIndex = view_pager.currentItem
                pageChangeListener.onPageSelected(currentIndex)
            }
        }
    }

    override fun fragmentTitle(): String {
        return ""
    }

    /**
     * Inflates a fresh page for each position and reads the outer fragment's type and chatId to
     * choose the image source.
     */
    private inner class AlbumPhotosPagerAdapter(private var photos: List<AttachmentFile>) : PagerAdapter() {

        fun setPhotos(photos: List<AttachmentFile>) {
            this.photos = photos
        }

        override fun getCount(): Int {
            return photos.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): View {
            val inflater = LayoutInflater.from(context)
            val viewLayout = inflater.inflate(R.layout.pager_item_photo, container, false)

            val imageView = viewLayout.findViewById<ImageView>(R.id.image)
            val photo = photos.getOrNull(position)

            photo?.let {
                // Server types build a URL from src, while the question and local-file types treat
                // src as a path on the device.
                if (type == TYPE_SERVER_PHOTO) {
                    ImageLoader.getInstance().displayImage(URLHelper.getReportAttachmentFileUrl(it.src), imageView)
                } else if (type == TYPE_SERVER_CHAT_MESSAGE_PHOTO) {
                    ImageLoader.getInstance().displayImage(URLHelper.getChatFileUrl(chatId, it.src), imageView)
                } else if (type == TYPE_TASK_DESCRIPTION_PHOTO) {
                    ImageLoader.getInstance().displayImage(URLHelper.getTaskImageUrl(it.src), imageView)
                } else if (type == TYPE_SERVER_POS_QUESTIONNAIRE_PHOTO) {
                    ImageLoader.getInstance().displayImage(URLHelper.getPosQuestionnaireImageUrl(it.src), imageView)
                } else if (type == TYPE_POS_QUESTION_PHOTO || type == TYPE_PHOTO_QUESTION_PHOTO || type == TYPE_LOCAL_FILE_PHOTO) {
                    ImageLoader.getInstance().displayImage(AndroidDeviceUtils.getUriFromFile(File(it.src)).toString(), imageView)
                }
            }

            // Insert position is irrelevant because ViewPager lays pages out by their adapter
            // position.
            container.addView(viewLayout, 0)
            return viewLayout
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        // Forces all pages to be recreated on notifyDataSetChanged
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Each page key is the inflated view itself, as returned by instantiateItem.
            return view === `object`
        }
    }

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            currentIndex = position
        }
    }

    private val deleteButtonClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            val args = Bundle()
            // Only the text is set; the confirmation result arrives through this fragment's
            // ConfirmDialogListener callbacks.
            args.putString("key_dialog_text", getString(R.string.pos_questionnaire_photo_delete_confirmation))

            val dialogFragment = ConfirmDialogFragment()
            dialogFragment.arguments = args
            // Shown with the child fragment manager and no tag.
            dialogFragment.show(childFragmentManager, null)
        }
    }
}
