package ru.gk.commoncomponents.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * EditText that tells a listener when the back key is pressed while it has focus and the soft
 * keyboard is up: the key reaches onKeyPreIme before the keyboard uses it to close itself, so
 * the listener learns that the input was dismissed (e.g. to restore the screen around it).
 */
public class EditTextBackEvent extends AppCompatEditText {

    @Nullable
    private EditTextImeBackListener onImeBackListener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnEditTextImeBackListener(@Nullable EditTextImeBackListener listener) {
        this.onImeBackListener = listener;
    }

    /**
     * Reports the back key once, on its release; the event is not consumed, so the keyboard still
     * closes as usual.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && !event.isCanceled() && onImeBackListener != null) {
            onImeBackListener.onImeBack(this, getText() == null ? "" : getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface EditTextImeBackListener {

        void onImeBack(EditTextBackEvent editText, String text);
    }
}
