package ru.brilalin.audit.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.Chronometer;

/**
 * Chronometer that tells whether it was started: true from start() until stop(). Being hidden
 * or detached pauses the ticking of a Chronometer but does not change this.
 */
public class DetectStateChronometer extends Chronometer {

    private boolean running;

    public DetectStateChronometer(Context context) {
        super(context);
    }

    public DetectStateChronometer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectStateChronometer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void start() {
        super.start();
        running = true;
    }

    @Override
    public void stop() {
        super.stop();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
