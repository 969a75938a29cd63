/*
 * Lets Single, Observable and Completable run subscription work on the io scheduler and deliver
 * results on the Android main thread. plusAssign lets "subs += subscription" add to a
 * CompositeSubscription.
 */
package ru.brilalin.audit.extensions

import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

fun <T> Single<T>.schedulersIoToMain(): Single<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.schedulersIoToMain(): Observable<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun Completable.schedulersIoToMain(): Completable {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

operator fun CompositeSubscription.plusAssign(subscribe:Subscription) {
    add(subscribe)
}
