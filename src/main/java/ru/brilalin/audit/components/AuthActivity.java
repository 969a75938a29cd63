/*
 * Sign-in screen hosting auth fragments in one container, starting with RegistrationFragment.
 * currentContentFragment tracks the fragment on screen and drives the toolbar title and Up arrow
 * in updateActionBar. It is set when a fragment is shown and re-read from the container on back
 * stack changes or Up. Registration opens MainActivity and closes this screen. Social credentials
 * go to RegistrationFragment if it is on screen after one back stack pop.
 */
package ru.brilalin.audit.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.lanvetor.socialnetworkmanager.SocialAccountData;

import ru.brilalin.audit.R;
import ru.brilalin.audit.fragments.BaseFragment;
import ru.brilalin.audit.fragments.auth.RegistrationFragment;
import ru.brilalin.audit.fragments.auth.SocialAuthListener;
import ru.brilalin.audit.helpers.GcmHelper;

public class AuthActivity extends BaseActivity implements BaseFragment.ActivityCallbacksDelegate, RegistrationFragment.RegistrationFragmentListener, SocialAuthListener {

    private Fragment currentContentFragment;

    /**
     * Keeps the tracked fragment and toolbar in step with pops and pushes, including system Back.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged() {
            currentContentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            updateActionBar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The left inset becomes the content padding; the right inset is kept as it is.
        toolbar.setContentInsetsAbsolute(getResources().getDimensionPixelSize(R.dimen.content_horizontal_padding), toolbar.getContentInsetRight());

        setSupportActionBar(toolbar);

        getSupportActionBar().setIcon(R.drawable.ic_ab_home_icon_auth);

        // Runs only on a fresh start. After recreation the fragment manager restores the
        // container, and currentContentFragment stays null until the back stack changes, so no
        // title is set.
        if (savedInstanceState == null) {
            Fragment fragment = new RegistrationFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            currentContentFragment = fragment;
        }
        updateActionBar();
        getSupportFragmentManager().addOnBackStackChangedListener(onBackStackListener);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        GcmHelper.clearRegistrationId(this);
        GcmHelper.checkAndSetupGcm();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GcmHelper.clearRegistrationId(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                currentContentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                updateActionBar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void updateActionBar() {
        // A null fragment leaves the title unchanged; otherwise the fragment must extend
        // BaseFragment or the cast throws. The Up arrow shows only with a back stack entry, e.g. 0
        // at the registration root and 1 after one pushed fragment.
        if (currentContentFragment != null) {
            getSupportActionBar().setTitle(((BaseFragment) currentContentFragment).fragmentTitle());
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        getSupportActionBar().setDisplayHomeAsUpEnabled(fragmentManager.getBackStackEntryCount() > 0);
        getSupportActionBar().setHomeButtonEnabled(fragmentManager.getBackStackEntryCount() > 0);
        supportInvalidateOptionsMenu();
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return null;
    }

    @Override
    public ActionBar getActivityActionBar() {
        return null;
    }


    /**
     * Updates the tracked fragment at once, while commit applies the replacement later. With
     * addToBackStack false, Back cannot return to the replaced fragment.
     */
    public void displayContentFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        currentContentFragment = fragment;
    }

    @Override
    public void displayContentFragment(Fragment fragment) {
        displayContentFragment(fragment, true);
    }

    @Override
    public void displayContentFragment(Fragment fragment, @Nullable String tag) {
        // The tag is not used; this acts like the one-argument form and pushes onto the back
        // stack.
        displayContentFragment(fragment, true);
    }

    @Override
    public void onUserRegistered() {
        userAuthorized();
    }

    private void userAuthorized() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("intent_extra_login", true);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and removes the
        // activities above it. finish then drops this screen so Back does not return to sign-in.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAcquiredSocialCredentials(SocialAccountData credentials) {
        // The pop runs synchronously and fires the back stack listener, so the check below sees
        // the revealed fragment. With an empty stack nothing pops, and the current fragment is
        // used.
        getSupportFragmentManager().popBackStackImmediate();
        if (currentContentFragment instanceof RegistrationFragment) {
            RegistrationFragment fragment = (RegistrationFragment) currentContentFragment;
            fragment.loginWithSocialAccount(credentials);
        }
    }
}
