/*
 * Declares the transaction list view as a BaseListView over Groupie Group items.
 */
package ru.brilalin.audit.presentation.wallet.transaction

import com.xwray.groupie.Group

import ru.brilalin.audit.presentation.mvp.BaseListView

interface TransactionListView : BaseListView<Group>
