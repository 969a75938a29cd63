/*
 * TextWatcher that writes each edit of a field into one answer slot of a Goods object, chosen by
 * answerIndex. On every change the Goods is saved through DataManager and an optional listener is
 * notified. The cursor is moved to the end of the text, and a status view is shown for non-blank
 * text and hidden otherwise.
 */
package ru.brilalin.audit.other;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;

import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.models.mission.Goods;
import ru.gk.commoncomponents.helpers.StringHelper;

public class GoodsTextWatcher implements TextWatcher {

    private Goods goods;
    /**
     * Fixed at construction, so each answer field of a Goods needs its own watcher with its own
     * index.
     */
    private int answerIndex;
    private View statusView;
    private GoodsTextWatcherListener listener = null;

    public GoodsTextWatcher(Goods goods, View statusView, GoodsTextWatcherListener listener, final int answerIndex) {
        this.goods = goods;
        this.answerIndex = answerIndex;
        this.statusView = statusView;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // With a null goods nothing is saved, but the status view still follows the text.
        if (goods != null) {
            goods.setAnswer(s.toString(), answerIndex);
            // The goods is persisted before the listener is notified, so the listener observes the
            // stored answer.
            DataManager.INSTANCE.updateGoods(goods);

            if (listener != null) {
                listener.onGoodsTextAnswerChanged(goods);
            }

            // The cursor is placed after the last character of the edited text.
            Selection.setSelection(s, s.length());
        }

        if (statusView != null) {
            // INVISIBLE rather than GONE keeps the layout from shifting when the status view
            // hides.
            statusView.setVisibility(StringHelper.isEmptyOrWhitespaced(s.toString()) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public interface GoodsTextWatcherListener {

      void onGoodsTextAnswerChanged(Goods goods);
    }
}
