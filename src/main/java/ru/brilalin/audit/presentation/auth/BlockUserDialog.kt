/*
 * Shows an alert dialog with two buttons, using the helpdesk alert strings. A caller builds it
 * through newInstance, which stores the user's phone in the arguments and makes the calling
 * fragment the target. The left button only closes the dialog. The right button closes it and, if
 * the target fragment implements BlockUserDialogListener, passes that phone back. The generated
 * binder attaches the injected presenter, but this class never calls it.
 */
package ru.brilalin.audit.presentation.auth

import android.app.Dialog
import android.os.Bundle
import android.support.v7.widget.DialogTitle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.arellomobile.mvp.presenter.InjectPresenter
import ru.brilalin.audit.R
import ru.brilalin.audit.extensions.args
import ru.brilalin.audit.fragments.BaseFragment
import ru.brilalin.audit.presentation.base.BaseDialogFragment

class BlockUserDialog : BaseDialogFragment(), BlockUserView {

    companion object {

        const val TAG = "BlockUserDialog"
        const val USER_ARG = "user_arg"

        fun newInstance(
            targetFragment: BaseFragment,
            userPhone: String
        ): BlockUserDialog {

            val fragment = BlockUserDialog()
            val args = Bundle()
            args.putString(USER_ARG, userPhone)
            fragment.arguments = args
            // The target fragment is what the right button later casts to BlockUserDialogListener;
            // this class never reads request code 0.
            fragment.setTargetFragment(targetFragment, 0)
            return fragment
        }
    }

    @InjectPresenter
    lateinit var presenter: BlockUserPresenter

    /**
     * Read through the args extension under USER_ARG, the key that newInstance writes.
     */
    private val userPhone: String by args(USER_ARG)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        // The window title is turned off so that only the layout's own DialogTitle shows;
        // requestFeature has to run before the dialog's content is set.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.dialog_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // These lookups run in onViewCreated, so requireView returns the view that onCreateView
        // inflated.
        requireView()
            .findViewById<DialogTitle>(R.id.dialog_title)
            .apply {
                text = getString(R.string.helpdesk_alert_title)
            }

        requireView()
            .findViewById<TextView>(R.id.dialog_text)
            .apply {
                text = getString(R.string.helpdesk_alert_message)
            }

        // Both buttons are made visible here, which suggests the shared layout can hide them.
        requireView()
            .findViewById<Button>(R.id.dialog_layout_button_left)
            .apply {
                visibility = View.VISIBLE
                text = getString(R.string.helpdesk_alert_negative)
            }
            .setOnClickListener {

                dismiss()
            }

        requireView()
            .findViewById<Button>(R.id.dialog_layout_button_right)
            .apply {
                visibility = View.VISIBLE
                text = getString(R.string.helpdesk_alert_positive)
            }
            .setOnClickListener {

                // The dialog is dismissed first; the as? cast means a missing target, or one
                // without the listener interface, receives nothing.
                dismiss()

                (targetFragment as? BlockUserDialogListener)?.onBlockUserSendEmailClicked(userPhone)
            }
    }

    interface BlockUserDialogListener {

        fun onBlockUserSendEmailClicked(userPhone: String)
    }
}
