/*
 * View contract for the video dialog; it declares no methods of its own.
 */
package ru.brilalin.audit.presentation.video

import ru.brilalin.audit.presentation.mvp.BaseView

interface VideoPlayerView : BaseView {

}
