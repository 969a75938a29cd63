/*
 * The dialog's view contract adds nothing beyond BaseView, whose two showMessage overloads the
 * state class relays.
 */
package ru.brilalin.audit.presentation.auth

import ru.brilalin.audit.presentation.mvp.BaseView

interface BlockUserView : BaseView
