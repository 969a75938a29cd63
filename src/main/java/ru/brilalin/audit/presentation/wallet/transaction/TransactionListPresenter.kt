/*
 * Declares the transaction list presenter, which takes all its behaviour from BaseListPresenter
 * over Groupie Group items.
 */
package ru.brilalin.audit.presentation.wallet.transaction

import com.arellomobile.mvp.InjectViewState
import com.xwray.groupie.Group

import ru.brilalin.audit.presentation.mvp.BaseListPresenter

@InjectViewState
class TransactionListPresenter : BaseListPresenter<Group, TransactionListView>()
