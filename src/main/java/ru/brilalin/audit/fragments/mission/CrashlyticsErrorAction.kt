/*
 * An Rx error callback that sends each received throwable to Crashlytics as a logged exception.
 */
package ru.brilalin.audit.fragments.mission

import com.crashlytics.android.Crashlytics
import rx.functions.Action1

internal object CrashlyticsErrorAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        Crashlytics.logException(throwable)
    }
}
