/*
 * Adds nothing to BasePresenter; InjectViewState gives it the generated BlockUserView$$State.
 */
package ru.brilalin.audit.presentation.auth

import com.arellomobile.mvp.InjectViewState
import ru.brilalin.audit.presentation.mvp.BasePresenter

@InjectViewState
class BlockUserPresenter : BasePresenter<BlockUserView>()
