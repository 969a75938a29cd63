/*
 * Exercises the wallet screens of MainActivity against the replacement server, signed in through
 * the rule's phone number. setUp waits for the main screen's balance, opens the wallet from the
 * side menu and waits for its header, so every test starts on WalletFragment. The rows helper
 * binds each adapter position into a fresh view holder, so it sees every row whatever the screen
 * height; tab finds a wallet page by its fragment class. The tests cover balances and the
 * transaction list, the filter dialog, bonus conversion, withdrawal, rebuilding after recreation
 * and reading the wallet while offline.
 */
package ru.brilalin.audit.presentation.wallet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.fragments.DatePickerDialogFragment;
import ru.brilalin.audit.fragments.transactions.TransactionFilterFragment;
import ru.brilalin.audit.fragments.transactions.WithdrawFragment;
import ru.brilalin.audit.models.Wallet;
import ru.brilalin.audit.presentation.wallet.change.ChangeListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallet with its transaction tab, the transaction filters, bonus conversion and
 * withdrawal, run from the side menu of MainActivity against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");
    /**
     * The controller is kept for recreating the activity; bonusRatesShowAgainAfterRecreation
     * replaces activity, and wallet() and tab() then work on the new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The menu is opened only after the main screen shows "750 ₽", so the wallet is opened on
        // loaded data.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("750 ₽"));
        ReplacementServer.openMenuItem(activity, "Кошелёк");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Баланс: "));
    }

    private WalletFragment wallet() {
        return (WalletFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns the first child fragment of the wallet with the given class, and throws an
     * AssertionError naming the class if there is none.
     */
    private Fragment tab(Class<?> type) {
        for (Fragment f : wallet().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no tab " + type);
    }

    /** Every row of a tab's list, bound as the list would bind it, one row a line. */
    private static String rows(Fragment listFragment) {
        RecyclerView list = listFragment.getView().findViewById(R.id.list_recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position means no layout pass is needed; newlines inside a row
            // become spaces, so each row is one line. An empty list gives "", which still splits
            // into one element.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            text.append(ReplacementServer.screenText(holder.itemView).replace('\n', ' ')).append('\n');
        }
        return text.toString();
    }

    private String transactionRows() {
        return rows(tab(ru.brilalin.audit.presentation.wallet.transaction.TransactionListFragment.class));
    }

    @Test
    public void walletShowsBalancesAndTransactions() throws Exception {
        String screen = ReplacementServer.screenText(activity);
        assertTrue(screen, screen.contains("Баланс: 750 ₽"));
        assertTrue(screen, screen.contains("Начислено: 300 ₽"));
        assertTrue(screen, screen.contains("Бонусы: 120"));
        assertTrue(screen, screen.contains("Рейтинг: 45"));
        String rows = transactionRows();
        // The four transactions make four lines.
        assertEquals(rows, 4, rows.split("\n").length);
        // newest first: accrued payment, write-off with its tax, then the two paid ones
        assertTrue(rows, rows.startsWith("Оплата задания Закупка по накопительной акции Начислено"));
        assertTrue(rows, rows.contains("Комиссия 3 ₽ Вывод на банковскую карту Выполнено"));
        assertTrue(rows, rows.contains("Бонус за активность Выполнено"));
    }

    @Test
    public void filtersRefetchByStatusAndDate() throws Exception {
        // clickMenuItem returns false if the activity does not handle the item, so this also
        // checks that the filter action is in the menu.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_transaction_filters));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        TransactionFilterFragment filter = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TransactionFilterFragment) filter = (TransactionFilterFragment) f;
        }
        View dialog = filter.getView();
        dialog.findViewById(R.id.transaction_filter_checkbox_success).performClick();
        // the start date through the date picker, as the user picks it: 15 days ago
        dialog.findViewById(R.id.edit_text_date_from).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The date picker is taken as the filter dialog's first child fragment.
        DatePickerDialogFragment picker = (DatePickerDialogFragment) filter.getChildFragmentManager().getFragments().get(0);
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -15);
        // onDateSet is called directly with a throwaway DatePicker; Calendar.MONTH is zero-based,
        // as the picker's callback expects.
        picker.onDateSet(new DatePicker(activity), from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        assertFalse(((EditText) dialog.findViewById(R.id.edit_text_date_from)).getText().toString().isEmpty());
        dialog.findViewById(R.id.filters_comptask_btn_save).performClick();
        // With only completed transactions from the last 15 days, two rows remain.
        ReplacementServer.idleUntil(() -> transactionRows().split("\n").length == 2);
        String rows = transactionRows();
        assertTrue(rows, rows.contains("Проверка магазина на Мясницкой Выполнено"));
        assertTrue(rows, rows.contains("Вывод на банковскую карту Выполнено"));
        assertFalse(rows, rows.contains("Начислено"));
        assertFalse(rows, rows.contains("Бонус за активность"));
    }

    @Test
    public void bonusesConvertToMoneyAndRating() throws Exception {
        ((ViewPager) activity.findViewById(R.id.fragment_wallet_list_view_pager)).setCurrentItem(1);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Fragment changes = tab(ru.brilalin.audit.presentation.wallet.change.ChangeListFragment.class);
        RecyclerView list = changes.getView().findViewById(R.id.list_recycler);
        // Before expansion, the change tab shows only its two group headers.
        ReplacementServer.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // open both groups by their headers
        for (int i = 1; i >= 0; i--) {
            RecyclerView.ViewHolder header = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(header, i);
            header.itemView.performClick();
        }
        String rows = rows(changes);
        // Expanded, the list is money header, two rates, rating header, two rates, which puts the
        // rates at positions 1, 2, 4 and 5.
        assertEquals(rows, 6, rows.split("\n").length);
        assertTrue(rows, rows.startsWith("Бонусы в деньги \n50 "));
        assertTrue(rows, rows.contains("\nБонусы в рейтинг \n50 "));

        // Bonuses go from 120 to 70 and the balance from 750 to 775 ₽.
        clickRowButton(list, 1); // 50 bonuses -> 25 roubles
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Бонусы: 70"));
        assertTrue(ReplacementServer.screenText(activity).contains("Баланс: 775 ₽"));

        clickRowButton(list, 2); // 100 bonuses: only 70 left
        ReplacementServer.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Недостаточно бонусов: есть 70, нужно 100", ShadowToast.getTextOfLatestToast());

        // Bonuses go from 70 to 20 and the rating from 45 to 55.
        clickRowButton(list, 4); // 50 bonuses -> 10 rating
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Рейтинг: 55"));
        assertTrue(ReplacementServer.screenText(activity).contains("Бонусы: 20"));
    }

    /** The bonus rates show again after the activity is recreated, as on rotation. */
    @Test
    public void bonusRatesShowAgainAfterRecreation() throws Exception {
        ((ViewPager) activity.findViewById(R.id.fragment_wallet_list_view_pager)).setCurrentItem(1);
        // Both rate groups must be shown before the state is saved, so the check after recreation
        // means they were rebuilt.
        ReplacementServer.idleUntil(() -> rows(tab(ChangeListFragment.class)).split("\n").length == 2);
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        // Reassigning activity makes tab() and rows() look at the recreated wallet.
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        ReplacementServer.idleUntil(() -> rows(tab(ChangeListFragment.class)).split("\n").length == 2);
        assertEquals("Бонусы в деньги \nБонусы в рейтинг \n", rows(tab(ChangeListFragment.class)));
    }

    /**
     * Binds a fresh holder for the position and clicks each Button that is a direct child of the
     * row; nested buttons are not reached, and a row without one does nothing.
     */
    private static void clickRowButton(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        android.view.ViewGroup row = (android.view.ViewGroup) holder.itemView;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof android.widget.Button) row.getChildAt(i).performClick();
        }
    }

    @Test
    public void withdrawShowsTaxChecksBalanceAndSends() throws Exception {
        activity.findViewById(R.id.fragment_wallet_list_button_fab).performClick();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Доступно: 750 ₽"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WithdrawFragment);
        Spinner accounts = activity.findViewById(R.id.spinner_withdraw_account);
        ReplacementServer.idleUntil(() -> accounts.getAdapter() != null);
        // the card and the phone; the bank account's type is switched off
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals("Банковская карта: 4276000011112222", accounts.getAdapter().getItem(0).toString());
        accounts.setSelection(0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        EditText amount = activity.findViewById(R.id.edit_text_withdraw_amount);
        amount.setText("200");
        String screen = ReplacementServer.screenText(activity);
        assertTrue(screen, screen.contains("Комиссия 2%, минимальная сумма вывода 100 ₽"));
        // At a 2% commission, 200 ₽ gives 4 ₽ commission and 196 ₽ to pay.
        assertTrue(screen, screen.contains("К выплате: 196 ₽"));
        assertTrue(screen, screen.contains("Комиссия: 4 ₽"));

        amount.setText("1000");
        activity.findViewById(R.id.btn_withdraw).performClick();
        // The toast is read right after the click with no idling: 1000 ₽ is over the available 750
        // ₽.
        assertEquals("Сумма больше доступного баланса", ShadowToast.getTextOfLatestToast());

        amount.setText("200");
        activity.findViewById(R.id.btn_withdraw).performClick();
        // After a 200 ₽ withdrawal, the balance goes from 750 to 550 ₽, and the app returns to the
        // wallet with the new withdrawal as its newest row.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Баланс: 550 ₽"));
        assertEquals("Заявка на вывод создана", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WalletFragment);
        assertTrue(transactionRows().startsWith("Комиссия 4 ₽ Вывод на банковскую карту"));
    }

    @Test
    public void offlineWalletKeepsAccruedAndExpectedApart() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the wallet request below runs as if offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Wallet[] read = new Wallet[1];
        // The array is a mutable holder for the value the lambda receives; the test then idles
        // until it is set.
        DataManager.INSTANCE.getWallet(new java.util.ArrayList<>(), null, null).subscribe(w -> read[0] = w);
        ReplacementServer.idleUntil(() -> read[0] != null);
        Wallet offline = read[0];
        // The accrued balance matches the 300 ₽ the online wallet shows, and all four transactions
        // are kept.
        assertEquals(300, offline.getAccruedBalance());
        assertEquals(DataManager.INSTANCE.getWalletExpectedBalance(), offline.getExpectedBalance());
        assertEquals(15, offline.getAccruedBonus());
        assertEquals(4, offline.getTransactions().size());
    }
}
