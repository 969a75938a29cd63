package com.redmadrobot.animations

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.redmadrobot.animations.container.ContainerRunnable
import com.redmadrobot.animations.container.ContainerTransitionDrawable
import com.redmadrobot.animations.container.ContainerValueAnimator
import com.redmadrobot.animations.container.ContainerViewPropertyAnimator
import com.redmadrobot.animations.container.SwitchableRunnable

/**
 * Initialization class for [AnimationsUtils]
 */
object AnimationsUtils {

    // Default durations
    private const val DURATION_MIN = 200
    /**
     * Durations are in milliseconds. DURATION_MEDIUM is both the crossfade length and the delay
     * before the final drawable swap, so they stay in step.
     */
    private const val DURATION_SHORT = 300
    private const val DURATION_MEDIUM = 500

    // Context for using in Drawable
    private lateinit var context: Context

    // Default operation names
    private val hide = "hide"
    private val show = "show"

    // Resource containers
    private val runnableContainer: ContainerRunnable = ContainerRunnable()
    private val transitionDrawableContainer = ContainerTransitionDrawable()
    private val valueContainer = ContainerValueAnimator()
    private val viewPropertyContainer = ContainerViewPropertyAnimator()

    /**
     * Initialization method
     */
    fun init(context: Context) {
        // Must run before changeImageDrawable or changeBackgroundDrawable. getTransitionDrawable
        // reads this lateinit context and throws if it was never set.
        AnimationsUtils.context = context
    }

    /**
     * Method for checking visibility of [view].
     *
     * @param view view for check
     * @param visibility possible state of visibility with [view]
     * @return true if [view] already has [visibility] and no running animation
     */
    private fun checkView(view: View, visibility: Int): Boolean {
        // Skip only when the view is already in that state and nothing is tracked for it. A
        // running show or hide must still be reconsidered, for example a hide called mid-show.
        return view.visibility == visibility && !viewPropertyContainer.containsKey(view)
    }

    /**
     * Hide and show view with "crossFade" like effect(smooth in-out view)
     *
     * @param view view for show or hide
     * @param show if true re-show view else hide view
     */
    fun toggleView(view: View?, show: Boolean) {
        if (show) showView(view)
        else hideView(view)
    }

    /**
     * Hide view with "crossFade" like effect(smooth in-out view)
     *
     * @param view view for hide
     */
    fun hideView(view: View?) {
        if (view == null || checkView(view, View.GONE)) {
            return
        }

        // A repeated call for the operation already running does nothing. Otherwise the view's
        // entry is cleared first, so only one operation is tracked per view.
        if (!viewPropertyContainer.isHaveEqualOperation(view, hide)) {
            viewPropertyContainer.clear(view)
            val animator = view.animate()
            // Registered before start so checkView and isHaveEqualOperation see it at once.
            viewPropertyContainer.put(view, hide, animator)

            animator.setDuration(DURATION_MIN.toLong())
                .alpha(0f)
                .setListener(object : AnimatorListener() {
                    override fun onAnimationEnd(animation: Animator) {
                        viewPropertyContainer.remove(view)
                        // GONE is set only at the end so the view stays laid out while it fades.
                        view.visibility = View.GONE
                    }
                })
                .start()
        }
    }

    /**
     * Show view with "crossFade" like effect(smooth in-out view)
     *
     * @param view view for show
     */
    fun showView(view: View?) {
        if (view == null || checkView(view, View.VISIBLE)) {
            return
        }

        if (!viewPropertyContainer.isHaveEqualOperation(view, show)) {
            viewPropertyContainer.clear(view)
            val animator = view.animate()
            viewPropertyContainer.put(view, show, animator)

            // Alpha drops to 0 before the view becomes visible, so it fades in from transparent.
            // If a hide was interrupted, the fade restarts from 0.
            view.alpha = 0f
            view.visibility = View.VISIBLE
            animator.setDuration(DURATION_MIN.toLong())
                .alpha(1f)
                .setListener(object : AnimatorListener() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Visibility is already VISIBLE, so only the tracking entry is dropped.
                        viewPropertyContainer.remove(view)
                    }
                })
                .start()
        }
    }

    /**
     * Start rotation animation on Z axis for [view]
     *
     * @param view view for rotate
     * @param isBack rotate angle 0 or [degrees]
     * @param degrees rotate value
     */
    @Suppress("unused")
    fun startRotateAnimation(view: View, isBack: Boolean, degrees: Int) {
        // view.animate() returns the same animator for a view, so this duration applies to the
        // rotation below. That rotation starts on its own.
        view.animate().duration = DURATION_SHORT.toLong()
        view.animate().rotation(if (isBack) degrees.toFloat() else 0f)
    }

    /**
     * Toggle [expandableContainer][View] slide animation
     * [startExpand] or [startCollapse]
     *
     * @param expandableContainer view for animate
     * @return visibility State of expandableContainer
     */
    @Suppress("UNUSED")
    fun toggleSlide(expandableContainer: View): Boolean {
        return if (isExpanded(expandableContainer)) {
            startCollapse(expandableContainer)
            false
        } else {
            startExpand(expandableContainer)
            true
        }
    }

    /**
     * Start [expandableContainer][View] expand animation
     * Get height of invisible [View]. Set visibility and animate from 0 to calculated height
     *
     * @param expandableContainer view for animate
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun startExpand(expandableContainer: View) {
        expandableContainer.visibility = View.VISIBLE

        // Width is limited to the parent's content width so wrapping content gets its real height;
        // height is UNSPECIFIED. The measured height is the target of the expansion.
        val parent = expandableContainer.parent as? View
        val parentWidth = if (parent != null) parent.width - parent.paddingLeft - parent.paddingRight else 0
        expandableContainer.measure(
            if (parentWidth > 0) View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST)
            else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val valueAnimator: ValueAnimator
        valueAnimator = slideAnimator(expandableContainer, 0, expandableContainer.measuredHeight)

        valueAnimator.addListener(object : AnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                // After expanding, the height goes back to WRAP_CONTENT so later content changes
                // resize the view instead of keeping the fixed pixel height.
                expandableContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // Reassigning layoutParams to itself requests a new layout. Changing height alone
                // does not.
                expandableContainer.layoutParams = expandableContainer.layoutParams
            }
        })

        valueAnimator.start()
    }

    /**
     * Start [expandableContainer][View] collapse animation
     * Animate from current height to 0
     *
     * @param expandableContainer view for animate
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun startCollapse(expandableContainer: View) {
        // Starts from the current laid-out height. Afterwards layoutParams.height stays 0 until
        // startExpand or open overwrites it.
        val slideAnimator = slideAnimator(expandableContainer, expandableContainer.height, 0)
        slideAnimator.addListener(object : AnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                expandableContainer.visibility = View.GONE
            }
        })

        slideAnimator.start()
    }

    /**
     * Create [ValueAnimator][Animator] for define action of slide animation
     *
     * @param expandableContainer use view for get layout params and set new height
     * @param start is start position
     * @param end end position
     * @return value animator with events
     */
    private fun slideAnimator(expandableContainer: View, start: Int, end: Int): ValueAnimator {
        // Heights are whole pixels, for example 0 to 300. No duration is set, so ValueAnimator's
        // default applies.
        val animator = ValueAnimator.ofInt(start, end)

        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int

            expandableContainer.layoutParams.height = value
            expandableContainer.layoutParams = expandableContainer.layoutParams
        }
        return animator
    }

    /**
     * Just show view with calculated height
     *
     * @param expandableContainer go to show view
     */
    @Suppress("unused")
    fun open(expandableContainer: View) {
        // WRAP_CONTENT undoes the 0 pixel height left by a collapse.
        expandableContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        expandableContainer.layoutParams = expandableContainer.layoutParams
        expandableContainer.visibility = View.VISIBLE
    }

    /**
     * Util for getting interface interaction from animation action
     *
     * @param expandableContainer test for visibility
     * @return is container currently visible
     */
    fun isExpanded(expandableContainer: View?): Boolean {
        // Only GONE counts as collapsed. INVISIBLE counts as expanded, and null as collapsed.
        return expandableContainer != null && expandableContainer.visibility != View.GONE
    }

    fun changeImageDrawable(view: ImageView?, @DrawableRes drawableId: Int) {
        if (view == null) {
            return
        }
        // Pending work for this view is cleared first so an earlier delayed swap cannot overwrite
        // the newer drawableId.
        runnableContainer.clear(view)
        transitionDrawableContainer.clear(view)

        // With no current drawable there is nothing to fade from, so the resource is set directly.
        val transitionDrawable = getTransitionDrawable(view.drawable, drawableId)
        if (transitionDrawable != null) {
            transitionDrawableContainer.put(view, transitionDrawable)
            view.setImageDrawable(transitionDrawable)
            transitionDrawable.startTransition(DURATION_MEDIUM)

            val runnable = SwitchableRunnable(
                {
                    // After the fade, the two-layer drawable is replaced by the plain resource.
                    view.setImageResource(drawableId)
                    runnableContainer.remove(view)
                    transitionDrawableContainer.remove(view)
                }
            )
            runnableContainer.put(view, runnable)

            // The delay equals the transition length, so the swap happens when the crossfade
            // completes.
            view.postDelayed(runnable, DURATION_MEDIUM.toLong())
        } else {
            view.setImageResource(drawableId)
        }
    }

    fun changeBackgroundDrawable(view: View?, @DrawableRes drawableId: Int) {
        if (view == null) {
            return
        }
        runnableContainer.clear(view)
        transitionDrawableContainer.clear(view)

        val transitionDrawable = getTransitionDrawable(view.background, drawableId)

        if (transitionDrawable != null) {
            transitionDrawableContainer.put(view, transitionDrawable)

            view.background = transitionDrawable
            transitionDrawable.startTransition(DURATION_MEDIUM)

            val runnable = SwitchableRunnable(
                {
                    view.setBackgroundResource(drawableId)
                    runnableContainer.remove(view)
                    transitionDrawableContainer.remove(view)
                }
            )
            runnableContainer.put(view, runnable)

            view.postDelayed(runnable, DURATION_MEDIUM.toLong())
        } else {
            view.setBackgroundResource(drawableId)
        }
    }

    fun cancelAnimation(@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS") view: View?) {
        runnableContainer.clear(view)
        transitionDrawableContainer.remove(view)
    }

    // Drawable
    private fun getTransitionDrawable(
        fromDrawable: Drawable?,
        @DrawableRes toDrawableId: Int
    ): TransitionDrawable? {
        if (fromDrawable != null) {
            // Layer 0 shows at the start of startTransition and layer 1 at the end.
            val layers = arrayOfNulls<Drawable>(2)
            layers[0] = fromDrawable
            layers[1] = ContextCompat.getDrawable(context, toDrawableId)

            // Null if the resource cannot be loaded, and the callers then set it without a fade.
            if (layers[1] != null) {
                return TransitionDrawable(layers)
            }
        }
        return null
    }

    // Colors
    fun animateColorChange(
        colorFrom: Int?,
        colorTo: Int?,
        listener: ValueAnimator.AnimatorUpdateListener?,
        name: String? = null
    ) {
        // Whatever is stored under this name is cleared even when the other arguments are null, so
        // such a call only cancels.
        valueContainer.clear(name)

        if (colorFrom != null && colorTo != null && listener != null) {

            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
            valueContainer.put(name, colorAnimation)

            colorAnimation.addUpdateListener(listener)
            colorAnimation.addListener(object : AnimatorListener() {
                override fun onAnimationEnd(animation: Animator) {
                    valueContainer.remove(name)
                }
            })
            colorAnimation.start()
        }
    }

    // transition
    fun runAfterAnimateLayoutChangesEnd(run: Runnable?, content: ViewGroup?) {
        if (run == null || content == null) return

        if (content.layoutTransition != null) {
            // endTransition fires for each changed child. The listener removes itself after the
            // first, so run runs once, at the first end.
            content.layoutTransition.addTransitionListener(object : TransitionListener() {
                override fun endTransition(
                    transition: LayoutTransition,
                    container: ViewGroup,
                    view: View,
                    transitionType: Int
                ) {
                    run.run()
                    content.layoutTransition.removeTransitionListener(this)
                }
            })
        } else {
            // Without a LayoutTransition, a fixed DURATION_SHORT delay is used instead.
            content.postDelayed(run, DURATION_SHORT.toLong())
        }
    }

    fun isSupportTransitions(): Boolean = Build.MANUFACTURER != "samsung"
}
