// Stand-in for AndroidSwipeLayout 1.2.0 (not served by any registry): only the members this app calls.
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The last child is the surface and the first child the bottom view. Dragging the surface to the
 * left (or open()) reveals the bottom view at the right edge; LayDown keeps the bottom view in
 * place under the surface, PullOut slides it in next to the surface.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * Has only onOpen and onClose, while the library's listener also reports the start of opening
     * and closing, position updates and the hand release.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final ViewDragHelper dragHelper;
    private final int touchSlop;
    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private boolean clickToClose = false;
    private boolean opened = false;
    private int offset = 0; // surface shift from its laid-out place, in [-bottom width, 0]
    private float downX, downY;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the last child can be dragged, and only leftward to show a bottom view at
                // the right edge, while the library can also reveal bottom views from the left,
                // top and bottom edges.
                return swipeEnabled && child == getSurfaceView() && getBottomView() != null;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return bottomWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                int base = getPaddingLeft();
                return Math.max(base - bottomWidth(), Math.min(base, left));
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                offset = left - getPaddingLeft();
                placeBottomView();
                invalidate();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                boolean open = xvel < 0 || (xvel == 0 && -offset > bottomWidth() / 2);
                setOpened(open, true);
            }
        });
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    public ShowMode getShowMode() {
        return showMode;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public boolean isClickToClose() {
        return clickToClose;
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        open(true);
    }

    public void open(boolean smooth) {
        setOpened(true, smooth);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        setOpened(false, smooth);
    }

    private void setOpened(boolean open, boolean smooth) {
        boolean changed = open != opened;
        opened = open;
        View surface = getSurfaceView();
        int target = open ? -bottomWidth() : 0;
        if (smooth && surface != null && ViewCompat.isLaidOut(this)
                && dragHelper.smoothSlideViewTo(surface, getPaddingLeft() + target, surface.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            int delta = target - offset;
            offset = target;
            if (surface != null && ViewCompat.isLaidOut(this)) {
                surface.offsetLeftAndRight(delta);
                placeBottomView();
                invalidate();
            }
        }
        // Listeners hear of the new state at once, even when a smooth slide has only just started,
        // while the library calls onOpen and onClose when the surface reaches its end position.
        if (changed) {
            for (SwipeListener l : new ArrayList<>(swipeListeners)) {
                if (open) l.onOpen(this); else l.onClose(this);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) offset = opened ? -bottomWidth() : 0;
        View surface = getSurfaceView();
        if (surface != null) surface.offsetLeftAndRight(offset);
        placeBottomView();
    }

    private void placeBottomView() {
        View bottom = getBottomView();
        if (bottom == null) return;
        int w = bottom.getMeasuredWidth();
        int right = getWidth() - getPaddingRight() + (showMode == ShowMode.PullOut ? w + offset : 0);
        bottom.layout(right - w, bottom.getTop(), right, bottom.getBottom());
        // Hidden while closed, so taps on a transparent surface cannot reach its buttons.
        bottom.setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return super.onInterceptTouchEvent(ev);
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) return super.onTouchEvent(event);
        dragHelper.processTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop
                        && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
                    onTap();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** A tap closes an open row (click-to-close), or else counts as a click on this view or its list row. */
    private void onTap() {
        if (opened) {
            if (clickToClose) close();
            return;
        }
        if (hasOnClickListeners()) {
            performClick();
            return;
        }
        View child = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            child = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(child);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(child, position, list.getAdapter().getItemId(position));
            }
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() < 2 ? null : getChildAt(0);
    }

    private int bottomWidth() {
        View bottom = getBottomView();
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }
}
