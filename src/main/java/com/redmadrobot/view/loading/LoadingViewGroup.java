package com.redmadrobot.view.loading;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.redmadrobot.view.R;

/**
 * Shows one of three states of a screen part: its content, a loading indicator or a stub (the
 * empty state). The children are, in this order, the content, the loading view (id lvg_loading)
 * and the stub (id lvg_stub); a child without the ids is taken by its position (second is the
 * loading view, third the stub) and every other child belongs to the content. The content is
 * shown until one of the show methods is called.
 */
public class LoadingViewGroup extends FrameLayout {

    private static final int STATE_CONTENT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_STUB = 2;

    private int state = STATE_CONTENT;

    public LoadingViewGroup(Context context) {
        super(context);
    }

    public LoadingViewGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingViewGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        applyState();
    }

    public void showContent() {
        setState(STATE_CONTENT);
    }

    public void showLoading() {
        setState(STATE_LOADING);
    }

    public void showStub() {
        setState(STATE_STUB);
    }

    private void setState(int state) {
        this.state = state;
        applyState();
    }

    private void applyState() {
        View loadingView = findChild(R.id.lvg_loading, STATE_LOADING);
        View stubView = findChild(R.id.lvg_stub, STATE_STUB);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childState;
            if (child == loadingView) {
                childState = STATE_LOADING;
            } else if (child == stubView) {
                childState = STATE_STUB;
            } else {
                childState = STATE_CONTENT;
            }
            child.setVisibility(childState == state ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The direct child with the id, else the child at the position (when there is one and it has
     * neither of the two ids).
     */
    @Nullable
    private View findChild(@IdRes int id, int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == id) {
                return child;
            }
        }
        if (position < getChildCount()) {
            View child = getChildAt(position);
            int childId = child.getId();
            if (childId != R.id.lvg_loading && childId != R.id.lvg_stub) {
                return child;
            }
        }
        return null;
    }
}
