/*
 * Lets the completed-mission screen hide or show the chat input and set its empty-view text.
 */
package ru.brilalin.audit.fragments.missions.completed;

import android.support.annotation.StringRes;

public interface CompletedMissionFragmentRespondCallbacks {
    void setMessageInputLayoutVisible(boolean visible);
    void setEmptyViewText(@StringRes int resId);
}
