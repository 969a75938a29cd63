/*
 * Shared event bus built on one PublishSubject: listeners get only later events of their class, on
 * the main thread.
 */
package ru.brilalin.audit.extensions

import rx.Observable
import rx.subjects.PublishSubject

object RxBus {
    private val publisher = PublishSubject.create<Any>()
    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType).schedulersIoToMain()
}
