/*
 * TextWatcher that saves each edit of a text field into one GoodsGroupGood's text answer. After
 * every change it persists the object through DataManager, notifies an optional listener and keeps
 * the cursor at the end of the text. It also toggles a status view to visible when the text is
 * non-blank and invisible otherwise.
 */
package ru.brilalin.audit.other;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.models.mission.GoodsGroupGood;
import ru.gk.commoncomponents.helpers.StringHelper;

public class GoodsGroupGoodTextWatcher implements TextWatcher {

  private GoodsGroupGood goodsGroupGood;
  private View statusView;
  private GoodsGroupGoodTextWatcherListener listener = null;

  public GoodsGroupGoodTextWatcher(GoodsGroupGood goodsGroupGood, View statusView,
      GoodsGroupGoodTextWatcherListener listener) {
    this.goodsGroupGood = goodsGroupGood;
    this.statusView = statusView;
    this.listener = listener;
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  /**
   * Saving happens only in afterTextChanged; the other two callbacks are deliberately empty.
   */
  @Override public void afterTextChanged(Editable s) {
    if (goodsGroupGood != null) {
      goodsGroupGood.setTextAnswer(s.toString());
      // The edit is written to storage before the listener is told, so the listener sees the
      // persisted state.
      DataManager.INSTANCE.updateGoodsGroupGood(goodsGroupGood);

      if (listener != null) {
        listener.onGoodsGroupGoodTextAnswerChanged(goodsGroupGood);
      }

      // Moving the selection to the end keeps the cursor after the last character once the edit
      // has been processed.
      Selection.setSelection(s, s.length());
    }

    if (statusView != null) {
        // INVISIBLE is used instead of GONE, so the status view keeps its space in the layout
        // while hidden.
        statusView.setVisibility(StringHelper.isEmptyOrWhitespaced(s.toString()) ? View.INVISIBLE : View.VISIBLE);
    }
  }

  public interface GoodsGroupGoodTextWatcherListener {

    void onGoodsGroupGoodTextAnswerChanged(GoodsGroupGood goodsGroupGood);
  }
}
