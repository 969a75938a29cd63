/*
 * Robolectric tests for the payment account screens reached from "Мои данные": the list, creating,
 * editing and deleting accounts, and the number checks of the input forms. setUp opens the account
 * list and waits for the server's three seeded accounts. rows() and clickRow() go through the list
 * adapter, building row views themselves instead of using laid-out children. select() sets spinner
 * items by label, and save() fills the number field, clicks a save button and returns the toast
 * shown at once. Server-side changes are awaited through the list or the toasts, which appear only
 * after the server answers.
 */
package ru.brilalin.audit.fragments.user.payments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.models.PaymentAccount;
import ru.brilalin.audit.helpers.IsoCountryHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Payment accounts from My data: the list, a new account, an edit, a delete, and the checks
 * of the four input fragments.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAccountsTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // spinners report a selection after layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("750 ₽"));
        ReplacementServer.openMenuItem(activity, "Мои данные");
        ReplacementServer.idleUntil(() -> activity.findViewById(R.id.my_accounts_btn) != null
                && ReplacementServer.screenText(activity).contains("Петров"));
        activity.findViewById(R.id.my_accounts_btn).performClick();
        // An empty rows() splits into one element, so this waits until three account rows are
        // really present.
        ReplacementServer.idleUntil(() -> rows().split("\n").length == 3);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private ListView accountList() {
        return current().getView().findViewById(android.R.id.list);
    }

    /** The account rows of the list (the add button is its footer), one a line. */
    private String rows() {
        // Returns empty text while another screen is shown or the list fragment has no view yet,
        // so the waits can poll across screen changes.
        if (!(current() instanceof PaymentAccountsFragment) || current().getView() == null) return "";
        ListView list = accountList();
        StringBuilder text = new StringBuilder();
        // The add button is the list's footer, so footers are left out of the count.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so rows off
            // screen are read as well.
            text.append(ReplacementServer.screenText(list.getAdapter().getView(i, null, list)).replace('\n', ' ')).append('\n');
        }
        return text.toString();
    }

    private void clickRow(String text) {
        ListView list = accountList();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            if (ReplacementServer.screenText(list.getAdapter().getView(i, null, list)).contains(text)) {
                // The row's view, position and id are passed as a real item tap would pass them.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails loudly when no row contains the text, instead of clicking nothing.
        throw new AssertionError("no row " + text);
    }

    private void select(int spinnerId, String text) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            // Country items are matched by their code; any other item by its string form.
            String label = item instanceof IsoCountryHelper.Country ? ((IsoCountryHelper.Country) item).getCode() : String.valueOf(item);
            if (label.equals(text)) {
                spinner.setSelection(i);
                // Runs the selection listener, which may swap the number input for the chosen
                // type.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    private String save(int buttonId, String number) {
        // A null number leaves the field as it is, for checks on other fields.
        if (number != null) ((EditText) activity.findViewById(R.id.edit_text_number)).setText(number);
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void accountsAreListedCreatedEditedAndDeleted() throws Exception {
        String rows = rows();
        assertTrue(rows, rows.contains("Банковская карта 4276000011112222"));
        assertTrue(rows, rows.contains("Номер телефона +79990001122"));
        assertTrue(rows, rows.contains("Банковский счёт 40817810000000000001 БИК: 044525225"));

        activity.findViewById(R.id.btn_add_account).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof CreatePaymentAccountFragment);
        select(R.id.spinner_payments_type, "Банковская карта");
        select(R.id.spinner_payment_type_country, "RU");
        // Twelve digits are too few for a card; the spaces are allowed in the input.
        assertEquals("Неверное количество цифр в номере", save(R.id.layout_save_payments_btn, "5555 4444 3333"));
        save(R.id.layout_save_payments_btn, "5555444433332222");
        // The toast is read once the new row appears, since the account is only listed after the
        // server answers.
        ReplacementServer.idleUntil(() -> rows().contains("5555444433332222"));
        assertEquals("Счёт добавлен", ShadowToast.getTextOfLatestToast());
        // Three seeded accounts plus the new one.
        assertEquals(4, rows().split("\n").length);

        clickRow("+79990001122");
        assertTrue(current() instanceof EditPaymentAccountFragment);
        // The phone row opens the edit screen, which uses its own save button.
        save(R.id.layout_edit_account_save_btn, "+79990009999");
        ReplacementServer.idleUntil(() -> "Счёт изменён".equals(ShadowToast.getTextOfLatestToast()));
        // The edit screen stays open after saving, so the test goes back by hand.
        activity.getSupportFragmentManager().popBackStack();
        ReplacementServer.idleUntil(() -> rows().contains("+79990009999"));

        clickRow("5555444433332222");
        activity.findViewById(R.id.layout_edit_account_delete_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text is read from its window, since AlertDialog has no direct message
        // getter here.
        assertTrue(ReplacementServer.screenText(confirm.getWindow().getDecorView()).contains("Удалить этот счёт?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back to three rows once the server has deleted the account.
        ReplacementServer.idleUntil(() -> rows().split("\n").length == 3);
        assertEquals("Счёт удалён", ShadowToast.getTextOfLatestToast());
        assertFalse(rows().contains("5555444433332222"));
    }

    @Test
    public void inputFragmentsCheckTheirNumbers() throws Exception {
        activity.findViewById(R.id.btn_add_account).performClick();
        ShadowLooper.idleMainLooper();
        // The checks run in order: type, country, empty number, digit count; each call fixes one
        // and trips the next.
        assertEquals("Выберите тип счёта", save(R.id.layout_save_payments_btn, null));
        select(R.id.spinner_payments_type, "Яндекс.Деньги");
        assertEquals("Выберите страну счёта", save(R.id.layout_save_payments_btn, "410011112222"));
        select(R.id.spinner_payment_type_country, "RU");
        // A number of only spaces counts as missing.
        assertEquals("Введите номер счёта", save(R.id.layout_save_payments_btn, "  "));
        assertEquals("Неверное количество цифр в номере", save(R.id.layout_save_payments_btn, "41001111"));
        select(R.id.spinner_payments_type, "Номер телефона");
        // Letters are not a phone number.
        assertEquals("Неверный номер телефона", save(R.id.layout_save_payments_btn, "звонить"));
        select(R.id.spinner_payments_type, "Банковская карта");
        // Twenty digits are too many for a card.
        assertEquals("Неверное количество цифр в номере", save(R.id.layout_save_payments_btn, "12345678901234567890"));
        activity.getSupportFragmentManager().popBackStack();
        ReplacementServer.idleUntil(() -> rows().split("\n").length == 3);

        // the bank account's type is switched off: its row opens nothing; the edit screen, opened
        // as WithdrawFragment opens it, checks the bank fields
        clickRow("40817810000000000001");
        assertTrue(current() instanceof PaymentAccountsFragment);
        // Position 2 is the bank account, the third of the seeded rows.
        PaymentAccount bankAccount = (PaymentAccount) accountList().getItemAtPosition(2);
        // Opens the edit screen directly for that account, as the list itself does not open it.
        activity.displayContentFragment(EditPaymentAccountFragment.newInstance(bankAccount));
        ShadowLooper.idleMainLooper();
        // Nineteen digits are one short of the required 20.
        assertEquals("Номер счёта должен содержать 20 цифр", save(R.id.layout_edit_account_save_btn, "4081781000000000000"));
        ((EditText) activity.findViewById(R.id.edit_text_bank_identification_code)).setText("04452522");
        // An eight-digit bank code is one short of nine.
        assertEquals("БИК должен содержать 9 цифр", save(R.id.layout_edit_account_save_btn, "40817810000000000002"));
        ((EditText) activity.findViewById(R.id.edit_text_bank_identification_code)).setText("044525226");
        ((EditText) activity.findViewById(R.id.edit_text_bank_correspondent_account)).setText("3010181040000000022");
        // The correspondent account also needs exactly 20 digits; 19 fails.
        assertEquals("Корреспондентский счёт должен содержать 20 цифр", save(R.id.layout_edit_account_save_btn, null));
        ((EditText) activity.findViewById(R.id.edit_text_bank_correspondent_account)).setText("30101810400000000226");
        ((EditText) activity.findViewById(R.id.edit_text_bank_name)).setText(" ");
        // A bank name of only a space counts as empty.
        assertEquals("Введите название банка", save(R.id.layout_edit_account_save_btn, null));
        ((EditText) activity.findViewById(R.id.edit_text_bank_name)).setText("АО Банк");
        save(R.id.layout_edit_account_save_btn, null);
        ReplacementServer.idleUntil(() -> "Счёт изменён".equals(ShadowToast.getTextOfLatestToast()));
        activity.getSupportFragmentManager().popBackStack();
        // The list shows the saved number and the new bank code together in the bank row.
        ReplacementServer.idleUntil(() -> rows().contains("40817810000000000002 БИК: 044525226"));
    }
}
