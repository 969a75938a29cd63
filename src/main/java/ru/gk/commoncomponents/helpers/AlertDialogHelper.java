package ru.gk.commoncomponents.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.Nullable;

/**
 * Plain message dialogs.
 */
public class AlertDialogHelper {

    /**
     * Shows a dialog with the message and an OK button that closes it. A null title shows no
     * title. Nothing is shown without a context, or when the context is an activity that is
     * finishing (a dialog on it would leak its window).
     */
    public static void showAlertDialog(@Nullable Context context, @Nullable String title, @Nullable String message) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.show();
    }
}
