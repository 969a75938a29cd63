/*
 * Subscribes each screen to EventBus only while it is resumed, so an info message posted while no
 * screen is in front is not shown on a paused one. Subclasses get helpers for toasts, snackbars
 * and emptying the whole fragment back stack.
 */
package ru.brilalin.audit.components;

import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import kotlin.Unit;
import ru.brilalin.audit.R;
import ru.brilalin.audit.extensions.SnackbarUtils;
import ru.brilalin.audit.models.InfoMessage;

/**
 * Base of the app's screens: shows info messages (InfoMessageManager's events while the screen is
 * in front) and snackbars, and clears the details back stack.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // EventBus throws if the same object registers twice, so the check keeps a repeated
        // onResume from failing; the matching check in onPause avoids unregistering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    /**
     * Type 1 asks to turn geolocation on and offers the location settings; others are plain text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfoMessage(InfoMessage message) {
        if (message.getType() == 1) {
            // The action lambda returns Unit.INSTANCE because the Kotlin helper expects a function
            // that returns Unit.
            SnackbarUtils.INSTANCE.showSnackbar(this, message.getText(), getString(R.string.settings), () -> {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return Unit.INSTANCE;
            });
        } else {
            showInfoMessage(message.getText());
        }
    }

    public void showInfoMessage(@StringRes int textResourceId) {
        showInfoMessage(getString(textResourceId));
    }

    public void showInfoMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void showSnackbar(String text) {
        SnackbarUtils.INSTANCE.showSnackbar(this, text);
    }

    public void popDetailsBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, leaving only
        // fragments added without addToBackStack; because the pop is immediate, it has finished
        // when the call returns.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
