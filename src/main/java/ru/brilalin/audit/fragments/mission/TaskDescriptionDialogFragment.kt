/*
 * Shows a task description with clickable links and, when photo names are given, a row of
 * thumbnails; tapping a thumbnail opens a full-screen photo viewer at that photo.
 * showTaskDescriptionDialog packs the text and names into the arguments. onActivityCreated reads
 * them on first creation, while after recreation onCreate restores them from the state that
 * onSaveInstanceState wrote. The fields description and photos hold what both paths fill in and
 * what the view code then reads.
 */
package ru.brilalin.audit.fragments.mission

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.nostra13.universalimageloader.core.ImageLoader
import ru.brilalin.audit.R
import ru.brilalin.audit.components.PhotoViewActivity
import ru.brilalin.audit.fragments.BaseDialogFragment
import ru.brilalin.audit.fragments.PhotoViewFragment
import ru.brilalin.audit.helpers.URLHelper
import ru.brilalin.audit.models.mission.AttachmentFile
import ru.gk.commoncomponents.views.TypefacedTextView

/**
 * Диалог просмотра подробнсоти описания задачи
 */
class TaskDescriptionDialogFragment : BaseDialogFragment() {

    private var description: String? = null
    /**
     * Holds photo names, not URLs; it stays empty when no list was passed, which hides the
     * attachment container.
     */
    private var photos = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only after recreation; on first creation the values come from the arguments in
        // onActivityCreated instead.
        if (savedInstanceState != null) {
            description = savedInstanceState.getString(KEY_DESCRIPTION_TEXT)
            if (savedInstanceState.containsKey(KEY_PHOTOS)) {
                photos = savedInstanceState.getStringArrayList(KEY_PHOTOS)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_task_description_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Arguments are read only on first creation, so they do not overwrite the values restored
        // in onCreate.
        if (savedInstanceState == null) {
            val arguments = arguments
            if (arguments != null) {
                description = arguments.getString(KEY_DESCRIPTION_TEXT)
                if (arguments.containsKey(KEY_PHOTOS)) {
                    photos = arguments.getStringArrayList(KEY_PHOTOS)
                }
            }
        }
        view!!.findViewById<TypefacedTextView>(R.id.description_text).setText(description)
        // Linkify must run after setText because it scans the text already in the view.
        Linkify.addLinks(
                view!!.findViewById<TypefacedTextView>(R.id.description_text),
                Linkify.ALL
        )

        val inflater = LayoutInflater.from(activity)
        if (!photos.isEmpty()) {
            view!!.findViewById<LinearLayout>(R.id.attachments_container).visibility = View.VISIBLE
            // Clears any thumbnails already in the container before one is added per photo.
            view!!.findViewById<LinearLayout>(R.id.attachments_container).removeAllViews()

            for (i in photos.indices) {
                val url = URLHelper.getTaskImageUrl(photos[i])

                val imageView = inflater.inflate(R.layout.list_item_pos_question_photo,
                        view!!.findViewById<LinearLayout>(R.id.attachments_container), false) as ImageView
                ImageLoader.getInstance().displayImage(url, imageView)
                // The index lets the shared click listener tell which photo was tapped; for
                // example, the third thumbnail carries 2.
                imageView.setTag(R.id.tag_index, i)
                imageView.setOnClickListener(imageButtonClickListener)

                view!!.findViewById<LinearLayout>(R.id.attachments_container).addView(imageView)
            }
        } else {
            view!!.findViewById<LinearLayout>(R.id.attachments_container).visibility = View.GONE
        }

        view!!.findViewById<Button>(R.id.btn_ok).setOnClickListener(btnOkClickListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_DESCRIPTION_TEXT, description)
        outState.putStringArrayList(KEY_PHOTOS, ArrayList(photos))
    }

    /**
     * Passes every photo, each as a JPEG attachment, with the tapped index so the viewer opens at
     * that photo; deleting is turned off. A view without an Int tag is ignored.
     */
    private val imageButtonClickListener = View.OnClickListener { v ->
        val photoIndex = v.getTag(R.id.tag_index) as? Int

        if (photoIndex != null) {
            val bundle = Bundle()
            bundle.putInt(PhotoViewFragment.KEY_TYPE, PhotoViewFragment.TYPE_TASK_DESCRIPTION_PHOTO)
            val attachments = photos.mapTo(ArrayList()) { it -> AttachmentFile(it, "image/jpeg") }
            bundle.putParcelableArrayList(PhotoViewFragment.KEY_PHOTOS, attachments)
            bundle.putInt(PhotoViewFragment.KEY_PHOTO_INDEX, photoIndex)
            bundle.putBoolean(PhotoViewFragment.KEY_ENABLE_DELETE, false)

            val intent = Intent(activity, PhotoViewActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    private val btnOkClickListener = View.OnClickListener { dismiss() }

    companion object {

        private const val KEY_DESCRIPTION_TEXT = "KEY_DESCRIPTION_TEXT"
        private const val KEY_PHOTOS = "KEY_PHOTOS"

        /**
         * A null photo list leaves KEY_PHOTOS out of the arguments, so the dialog keeps its empty
         * list and hides the attachments.
         */
        fun showTaskDescriptionDialog(fragmentManager: FragmentManager, text: String,
                                      photos: ArrayList<String>?) {
            val args = Bundle()
            args.putString(KEY_DESCRIPTION_TEXT, text)
            if (photos != null) {
                args.putStringArrayList(KEY_PHOTOS, photos)
            }

            val fragment = TaskDescriptionDialogFragment()
            fragment.arguments = args
            fragment.show(fragmentManager, null)
        }
    }
}
