/*
 * Shows a video in a dialog without a title bar. newInsntance stores the video URL and thumbnail
 * in the fragment arguments, and the url and thumbnail delegates read them back under the same
 * keys. onViewCreated passes the URL to the JZVideoPlayer view and the thumbnail URI to its
 * thumbnail image. onPause releases playback. The Moxy presenter field is filled through the
 * matching presenter binder.
 */
package ru.brilalin.audit.presentation.video

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import cn.jzvd.JZVideoPlayer
import com.arellomobile.mvp.presenter.InjectPresenter
import kotlinx.android.synthetic.main.fragment_video_player.*
import ru.brilalin.audit.R
import ru.brilalin.audit.extensions.args
import ru.brilalin.audit.extensions.withArgs
import ru.brilalin.audit.fragments.BaseDialogFragment

class VideoPlayerDialogFragment : BaseDialogFragment(), VideoPlayerView {

    companion object {
        const val ARG_URL: String = "ARG_URL"
        const val ARG_THUMBNAIL: String = "ARG_THUMBNAIL"

        const val TAG: String = "VideoPlayerDialogFragment"

        /**
         * The strings go into the argument Bundle under ARG_URL and ARG_THUMBNAIL, so they are
         * kept if the system recreates the fragment.
         */
        fun newInsntance(url: String, thumbnail: String): VideoPlayerDialogFragment {
            return VideoPlayerDialogFragment().withArgs {
                putString(ARG_URL, url)
                putString(ARG_THUMBNAIL, thumbnail)
            }
        }
    }

    @InjectPresenter
    lateinit var presenter: VideoPlayerPresenter

    private val url: String by args<String>(ARG_URL)
    private val thumbnail: String by args<String>(ARG_THUMBNAIL)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Android requires a window feature to be requested before content is set on the dialog,
        // so it is done here, before the view exists.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // fragment_video_player resolves by id to the player inside the view inflated in
        // onCreateView, so this must run after that view has been created.
        fragment_video_player.setUp(url, 0)
        // The thumbnail string is parsed as a URI, so it must be a full URI rather than a bare
        // file name.
        fragment_video_player.thumbImageView.setImageURI(Uri.parse(thumbnail))
    }

    override fun onPause() {
        super.onPause()
        // This releases every JZVideoPlayer instance, not just this dialog's, so playback stops
        // whenever the dialog is paused.
        JZVideoPlayer.releaseAllVideos()
    }
}
