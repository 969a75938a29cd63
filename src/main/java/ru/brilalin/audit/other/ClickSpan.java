/*
 * Makes the first occurrence of a substring in a TextView clickable. clickify wraps the text in a
 * Spannable when it is not one already and attaches a ClickSpan over the match. It then switches
 * the view to LinkMovementMethod so that taps reach the span, whose onClick forwards to a
 * no-argument listener.
 */
package ru.brilalin.audit.other;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ClickSpan extends ClickableSpan {

    private OnClickListener mListener;

    public ClickSpan(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With a null listener the text is still styled as a link, but tapping it does nothing.
        if (mListener != null) {
            mListener.onClick();
        }
    }

    public interface OnClickListener {
        void onClick();
    }

    public static void clickify(TextView view, final String clickableText, final OnClickListener listener ) {
        CharSequence text = view.getText();
        String string = text.toString();
        ClickSpan span = new ClickSpan(listener);

        int start = string.indexOf(clickableText);
        int end = start + clickableText.length();
        // If the substring is absent nothing changes. Only the first match gets the span: "ab" in
        // "xabab" covers indices 1 to 3.
        if (start == -1) return;

        if (text instanceof Spannable) {
            ((Spannable)text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Text that is not already Spannable is wrapped in a SpannableString, and it must be
            // set back on the view for the span to take effect.
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(s);
        }

        MovementMethod m = view.getMovementMethod();
        // Without LinkMovementMethod the TextView does not dispatch taps to ClickableSpan objects.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
