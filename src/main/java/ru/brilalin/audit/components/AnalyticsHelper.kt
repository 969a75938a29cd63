/*
 * Logs user actions as named analytics events through the application's firebaseAnalytics
 * instance. Each public method builds a Bundle and logs it under one of the private event-name
 * constants. Entities the user picks get ID and NAME, screens get NAME plus CLASS_NAME, and the
 * customer list and order actions get a fixed NAME text. Every method reads
 * AuditApplication.instance at the moment it logs.
 */
package ru.brilalin.audit.components

import android.os.Bundle

import ru.brilalin.audit.models.mission.Mission

object AnalyticsHelper {
    /**
     * These strings are the event names as they arrive in analytics, so renaming one,
     * DUBLICATE_ORDER included, starts a separate event instead of continuing the old one.
     */
    private const val OPEN_SCREEN = "OPEN_SCREEN"
    private const val OPEN_MISSION = "OPEN_MISSION"
    private const val OPEN_CUSTOMER = "OPEN_CUSTOMER"
    private const val OPEN_CUSTOMER_LIST = "OPEN_CUSTOMER_LIST"
    private const val OPEN_CUSTOMER_CATEGORY = "OPEN_CUSTOMER_CATEGORY"
    private const val CREATE_ORDER = "CREATE_ORDER"
    private const val EDIT_ORDER = "EDIT_ORDER"
    private const val SEND_ORDER = "SEND_ORDER"
    private const val DUBLICATE_ORDER = "DUBLICATE_ORDER"
    /**
     * Any Mission passed here is logged as OPEN_MISSION, with its identifier as ID and its title
     * as NAME.
     */
    fun openDetailsPromoOrMission(mission: Mission) {
        openDetailsMission(mission.identifier, mission.title)
    }

    private fun openDetailsMission(id: String, name: String) {
        val bundle = Bundle().apply {
            putString("ID", id)
            putString("NAME", name)
        }
        AuditApplication.instance.firebaseAnalytics.logEvent(OPEN_MISSION, bundle)
    }

    fun openCustomer(id: String, name: String) {
        val bundle = Bundle().apply {
            putString("ID", id)
            putString("NAME", name)
        }
        AuditApplication.instance.firebaseAnalytics.logEvent(OPEN_CUSTOMER, bundle)
    }

    /**
     * The list has no single entity, so only a fixed NAME text goes with the event and no ID is
     * sent.
     */
    fun openCustomerList() {
        val bundle = Bundle().apply {
            putString("NAME", "Все производители")
        }
        AuditApplication.instance.firebaseAnalytics.logEvent(OPEN_CUSTOMER_LIST, bundle)
    }

    fun openCustomerCategory(id: String, name: String) {
        val bundle = Bundle().apply {
            putString("ID", id)
            putString("NAME", name)
        }
        AuditApplication.instance.firebaseAnalytics.logEvent(OPEN_CUSTOMER_CATEGORY, bundle)
    }

    /**
     * CLASS_NAME lets two screens that share a display name be told apart within OPEN_SCREEN
     * events.
     */
    fun screenEvent(name: String, className: String) {
        val bundle = Bundle().apply {
            putString("NAME", name)
            putString("CLASS_NAME", className)
        }
        AuditApplication.instance.firebaseAnalytics.logEvent(OPEN_SCREEN, bundle)
    }

    /**
     * The four order events carry no order data, only a fixed NAME text for each action.
     */
    fun createOrder() {
        val bundle = Bundle().apply {
            putString("NAME", "Новый заказ")
        }
        AuditApplication.instance.firebaseAnalytics.logEvent(CREATE_ORDER, bundle)
    }

    fun editOrder() {
        val bundle = Bundle().apply {
            putString("NAME", "Редактировать заказ")
        }
        AuditApplication.instance.firebaseAnalytics.logEvent(EDIT_ORDER, bundle)
    }

    fun sendOrder() {
        val bundle = Bundle().apply {
            putString("NAME", "Отправить заказ")
        }
        AuditApplication.instance.firebaseAnalytics.logEvent(SEND_ORDER, bundle)
    }

    fun duplicateOrder() {
        val bundle = Bundle().apply {
            putString("NAME", "Дублировать заказ")
        }
        // The logged event name comes from the DUBLICATE_ORDER constant, not from this method's
        // spelling.
        AuditApplication.instance.firebaseAnalytics.logEvent(DUBLICATE_ORDER, bundle)
    }
}
