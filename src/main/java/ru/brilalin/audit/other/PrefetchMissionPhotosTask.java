package ru.brilalin.audit.other;

import android.content.Context;
import android.os.AsyncTask;

import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.models.mission.Mission;

/**
 * Warms the image cache with the photos of the given missions' tasks (Mission.prefetchPhotos) off
 * the main thread, so they show at once when the mission is opened. The missions' collections are
 * read from the database here; a mission that fails is skipped.
 */
public class PrefetchMissionPhotosTask extends AsyncTask<Mission, Void, Void> {

    @Override
    protected Void doInBackground(Mission... missions) {
        // The application context: the task may outlive the screen that started it.
        Context context = AuditApplication.Companion.getInstance();
        for (Mission mission : missions) {
            if (isCancelled()) {
                break;
            }
            if (mission == null) {
                continue;
            }
            try {
                mission.prefetchPhotos(context);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
