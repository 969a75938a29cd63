/*
 * Robolectric tests that drive MainActivity through the order list, the order editor and the
 * product picker against the ReplacementServer started by the rule. Each test starts on
 * OrderListFragment after setUp, with the server's seeded orders listed. Screen changes are
 * awaited by polling the rendered text through ReplacementServer.idleUntil. Results are then
 * checked both on screen and, through ReplacementServer.rpc, in what the server stored. The picker
 * runs as a separate ProductPickerActivity whose result is handed back to MainActivity by hand, so
 * openPicker and pick must be called in that order for each product.
 */
package ru.brilalin.audit.fragments.orders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.ProductPickerActivity;
import ru.brilalin.audit.datamanager.DataManager;
import ru.brilalin.audit.datamanager.networking.callback.RequestCallback;
import ru.brilalin.audit.models.Order;
import ru.brilalin.audit.models.product.OrderProduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order list ("MS" menu item) and editing and sending an order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class OrdersTest {
    /**
     * The rule gives each test a fresh server for the phone number shown; server.get() reaches it
     * for direct rpc checks.
     */
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // setup() takes MainActivity through create, start and resume; the waits that follow let
        // its asynchronous loads finish before any test looks at the screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle("Петров");
        // what SideMenuFragment does for MENU_ITEM_ORDERS
        activity.onMenuItemClicked(new OrderListFragment());
        // Waiting for a status of a seeded order ensures the list has been filled from the server,
        // so orderRows sees all rows.
        idle("Обработан");
    }

    /**
     * The fragment currently shown in the main container; tests use it to check which screen is
     * active after navigation.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Polls until the activity's visible text contains the given string, driving queued work
     * meanwhile.
     */
    private void idle(String text) throws InterruptedException {
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains(text));
    }

    /** The order list's rows: "status, products count, sum". */
    private String orderRows() {
        // Reads only the ListView's laid-out child rows, not the whole adapter, so rows scrolled
        // off screen would be left out.
        StringBuilder rows = new StringBuilder();
        ListView list = content().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.tv_order_status)).getText()).append(", ")
                    .append(((TextView) row.findViewById(R.id.tv_order_products_count)).getText()).append(", ")
                    .append(((TextView) row.findViewById(R.id.tv_order_price)).getText()).append('\n');
        }
        return rows.toString();
    }

    /** Taps "Отменить" on the row with this status and answers the confirmation with "Да". */
    private void cancelRow(String status) throws InterruptedException {
        // If no row has the given status, nothing is clicked and the wait below depends on a
        // dialog shown earlier.
        ListView list = content().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (status.contentEquals(((TextView) row.findViewById(R.id.tv_order_status)).getText())) {
                row.findViewById(R.id.btn_delete).performClick();
                break;
            }
        }
        // A dialog left over from an earlier call already satisfies this wait, which is why the
        // test resets ShadowDialog between cancellations.
        ReplacementServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Отменить этот заказ?", shadowOf(dialog).getMessage().toString());
        // BUTTON_POSITIVE is the confirming answer; the cancellation itself then runs
        // asynchronously.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void orderListDraftsAndCancel() throws Exception {
        // The starting list as seeded on the server: one "Новый" order and one "Обработан" order,
        // each row being status, product count and sum.
        assertEquals("Новый, 1 товар, 2856 ₽\nОбработан, 2 товара, 1296,5 ₽\n", orderRows());

        // a new order stays a local draft until sent, listed first
        ReplacementServer.clickText(activity, "Новый заказ");
        // "Черновик" shows that OrderFragment is open for a fresh, unsent order.
        idle("Черновик");
        assertTrue(String.valueOf(content()), content() instanceof OrderFragment);
        activity.onBackPressed();
        // The draft is added to the list after going back, so the wait is for it to become the
        // first row.
        ReplacementServer.idleUntil(() -> orderRows().startsWith("Черновик"));
        // The draft has no products, hence "0 товаров, 0 ₽", and sits above the server's orders.
        assertEquals("Черновик, 0 товаров, 0 ₽\nНовый, 1 товар, 2856 ₽\nОбработан, 2 товара, 1296,5 ₽\n", orderRows());

        // cancelling a sent order asks the server; cancelling a draft only drops it
        cancelRow("Новый");
        // Cancelling a sent order waits for the server round trip before the row's status changes.
        ReplacementServer.idleUntil(() -> orderRows().contains("Отменён"));
        assertEquals("Черновик, 0 товаров, 0 ₽\nОтменён, 1 товар, 2856 ₽\nОбработан, 2 товара, 1296,5 ₽\n", orderRows());
        // The server itself is asked for the order, so the check does not rely only on what the
        // list shows.
        JSONObject order2 = new JSONObject(ReplacementServer.rpc(server.get(), "readMyOrder", "{\"id\":\"order2\"}"));
        // Status 2 is what the server holds for the order the list now shows as "Отменён".
        assertEquals(2, order2.getInt("status"));

        // Clears the previous confirmation so that cancelRow waits for the new dialog instead of
        // reusing the old one.
        ShadowDialog.reset();
        cancelRow("Черновик");
        ReplacementServer.idleUntil(() -> !orderRows().contains("Черновик"));
        // The draft row disappears, and the two server orders keep their statuses and sums.
        assertEquals("Отменён, 1 товар, 2856 ₽\nОбработан, 2 товара, 1296,5 ₽\n", orderRows());
    }

    /** Adds a product through the product picker activity, as OrderFragment's "Добавить товар" starts it. */
    private ProductPickerActivity openPicker() throws InterruptedException {
        // Tapping "Добавить товар" makes MainActivity start the picker for a result; Robolectric
        // records that start instead of launching it.
        ReplacementServer.clickText(activity, "Добавить товар");
        // The recorded intent carries whatever the order screen passes to the picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is built from that same intent, so it sees the same extras it would see on a
        // device.
        ProductPickerActivity pickerActivity = Robolectric.buildActivity(ProductPickerActivity.class, picker).setup().get();
        // Runs queued main-looper work so the picker's first content is in place before the caller
        // types or taps.
        ShadowLooperIdle.idle();
        return pickerActivity;
    }

    private void pick(ProductPickerActivity pickerActivity, String product) throws InterruptedException {
        ReplacementServer.clickText(pickerActivity, product);
        // Tapping a product must finish the picker at once; otherwise no result would be set.
        assertTrue(pickerActivity.isFinishing());
        // Passes the picker's result code and intent to MainActivity as the result of the request
        // started in openPicker, which then opens the quantity form.
        shadowOf(activity).receiveResult(pickerActivity.getIntent(), shadowOf(pickerActivity).getResultCode(),
                shadowOf(pickerActivity).getResultIntent());
        // "Количество" is the quantity field's label; the product name must appear with it.
        idle("Количество");
        assertTrue(ReplacementServer.screenText(activity).contains(product));
    }

    @Test
    public void orderEditedAndSent() throws Exception {
        ReplacementServer.clickText(activity, "Новый заказ");
        idle("Черновик");

        // by name in the "all" tab
        ProductPickerActivity pickerActivity = openPicker();
        ((EditText) pickerActivity.findViewById(R.id.et_goods_name)).setText("Моло");
        // Typing three letters ("Моло") is enough to start the name search in the "all" tab.
        waitFor(pickerActivity, "Молоко «Домик» 1 л");
        pick(pickerActivity, "Молоко «Домик» 1 л");
        ((EditText) activity.findViewById(R.id.et_product_count)).setText("0");
        // A count of 0 is refused with a toast; the form stays open for the next entry.
        shadowOf(activity).clickMenuItem(R.id.action_confirm_order_product);
        assertEquals("Укажите количество товара: целое число больше нуля", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_product_count)).setText("12");
        // the unit picked after typing keeps the typed count
        ReplacementServer.clickText(activity, "Штука");
        AlertDialog units = (AlertDialog) ShadowDialog.getLatestDialog();
        // Chooses the second entry of the unit dialog; the goods sent later show this as mu-box
        // for the milk.
        units.getListView().performItemClick(units.getListView().getChildAt(1), 1, 1);
        // Lets the choice reach the form before confirming, so the typed count 12 must still be
        // there.
        ShadowLooperIdle.idle();
        shadowOf(activity).clickMenuItem(R.id.action_confirm_order_product);
        // "Добавить товар" is back on screen once the order editor shows again after confirming.
        idle("Добавить товар");

        // through the customer's goods hierarchy in the "categories" tab
        pickerActivity = openPicker();
        // The categories tab starts at the customer level, then goes down group and subgroup
        // before listing goods.
        ReplacementServer.clickText(pickerActivity, "Категории");
        waitFor(pickerActivity, "АО «Фруктовый сад»");
        ReplacementServer.clickText(pickerActivity, "АО «Фруктовый сад»");
        waitFor(pickerActivity, "Напитки");
        ReplacementServer.clickText(pickerActivity, "Напитки");
        waitFor(pickerActivity, "Соки");
        ReplacementServer.clickText(pickerActivity, "Соки");
        waitFor(pickerActivity, "Сок «Сад» яблочный 1 л");
        pick(pickerActivity, "Сок «Сад» яблочный 1 л");
        ((EditText) activity.findViewById(R.id.et_product_count)).setText("5");
        shadowOf(activity).clickMenuItem(R.id.action_confirm_order_product);
        idle("Добавить товар");
        String draft = ReplacementServer.screenText(activity);
        // The draft summary shows two products, the 1673,8 ₽ total and the milk line with its
        // supplier, barcode and kept count of 12.
        assertTrue(draft, draft.contains("Черновик\nИтого: 2 товара\n1673,8 ₽\nМолоко «Домик» 1 л\nООО «Молочный край», 4600000000011\nКол-во:\n12"));

        // Sending the draft creates the order on the server, and the screen's status changes to
        // "Новый".
        shadowOf(activity).clickMenuItem(R.id.action_create_order);
        idle("Новый");
        // The newest status-0 order is the one just sent, listed first by the server.
        JSONObject sent = newestOrder(0);
        // Each line is product id, count and unit id: 12 boxes of milk, 5 pieces of juice.
        assertEquals("p1 12 mu-box, p3 5 mu-pcs", goods(sent));

        // editing a sent order and sending it again
        shadowOf(activity).clickMenuItem(R.id.action_edit_order);
        // Editing switches a sent order to "Редактируется" and lets its lines be opened again.
        idle("Редактируется");
        // Tapping an existing line reopens its quantity form instead of the picker.
        ReplacementServer.clickText(activity, "Сок «Сад» яблочный 1 л");
        idle("Количество");
        ((EditText) activity.findViewById(R.id.et_product_count)).setText("6");
        shadowOf(activity).clickMenuItem(R.id.action_confirm_order_product);
        idle("Добавить товар");
        shadowOf(activity).clickMenuItem(R.id.action_create_order);
        // Re-sending an edited order shows the status "Изменён".
        idle("Изменён");
        // Raising the juice from 5 to 6 pieces moves the total from 1673,8 to 1792,8 ₽, an
        // increase of 119 ₽.
        assertTrue(ReplacementServer.screenText(activity).contains("Итого: 2 товара\n1792,8 ₽"));
        // Status 3 is how the server lists the re-sent order.
        JSONObject edited = newestOrder(3);
        // The same _id shows that the edit updated the existing order instead of creating a new
        // one.
        assertEquals(sent.getString("_id"), edited.getString("_id"));
        assertEquals("p1 12 mu-box, p3 6 mu-pcs", goods(edited));
    }

    @Test
    public void pickerBranchesAndOrderChecks() throws Exception {
        ReplacementServer.clickText(activity, "Новый заказ");
        idle("Черновик");
        // an order without products is not sent
        shadowOf(activity).clickMenuItem(R.id.action_create_order);
        // This wait gives a send the time it would need to change the screen; the draft label must
        // still be there afterwards.
        ReplacementServer.idleUntil(() -> !ReplacementServer.screenText(activity).contains("Черновик"));
        assertTrue(ReplacementServer.screenText(activity).contains("Черновик"));
        // The server still has only one order with status 0, the seeded one, so the empty draft
        // was not sent.
        assertEquals(1, new JSONArray(ReplacementServer.rpc(server.get(), "readMyOrderList", "{\"statuses\":[0]}")).length());

        // fewer than three letters search nothing; an empty category says so; goods without a category
        ProductPickerActivity pickerActivity = openPicker();
        ((EditText) pickerActivity.findViewById(R.id.et_goods_name)).setText("См");
        // Waiting for a result that must not come: with two letters the list stays without that
        // product.
        waitFor(pickerActivity, "Сметана");
        assertTrue(!ReplacementServer.screenText(pickerActivity).contains("Сметана"));
        ReplacementServer.clickText(pickerActivity, "Категории");
        waitFor(pickerActivity, "ООО «Молочный край»");
        ReplacementServer.clickText(pickerActivity, "ООО «Молочный край»");
        waitFor(pickerActivity, "Молочная продукция");
        ReplacementServer.clickText(pickerActivity, "Молочная продукция");
        waitFor(pickerActivity, "Сыры");
        ReplacementServer.clickText(pickerActivity, "Сыры");
        // The deepest seeded subgroup has no goods, which a toast reports while the picker stays
        // at that level.
        assertEquals("В этой категории нет товаров", ShadowToast.getTextOfLatestToast());
        // Back in the picker goes up one level instead of closing it, which isFinishing checks
        // below.
        pickerActivity.onBackPressed(); // up one level, the picker stays
        waitFor(pickerActivity, "Товары без категории");
        assertTrue(!pickerActivity.isFinishing());
        ReplacementServer.clickText(pickerActivity, "Товары без категории");
        waitFor(pickerActivity, "Сметана «Домик» 20% 300 г");
        // Goods without a category sit under their own entry at the supplier level and can be
        // picked like any other.
        pick(pickerActivity, "Сметана «Домик» 20% 300 г");
        // Confirming without typing accepts the quantity form's default count.
        shadowOf(activity).clickMenuItem(R.id.action_confirm_order_product);
        idle("Добавить товар");

        // the same product twice
        pickerActivity = openPicker();
        ((EditText) pickerActivity.findViewById(R.id.et_goods_name)).setText("Смет");
        waitFor(pickerActivity, "Сметана «Домик» 20% 300 г");
        // Picking a product already in the order still finishes the picker with a result.
        ReplacementServer.clickText(pickerActivity, "Сметана «Домик» 20% 300 г");
        // The result is delivered without pick(), because the quantity form must not open this
        // time.
        shadowOf(activity).receiveResult(pickerActivity.getIntent(), shadowOf(pickerActivity).getResultCode(),
                shadowOf(pickerActivity).getResultIntent());
        ReplacementServer.idleUntil(() -> "Этот товар уже добавлен в заказ".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Этот товар уже добавлен в заказ", ShadowToast.getTextOfLatestToast());
        // After the duplicate warning, the order editor stays the current screen.
        assertTrue(content() instanceof OrderFragment);
    }

    @Test
    public void readOrderGivesTheSentUnitsBack() throws Exception {
        // sent as measureUnit {_id}, read back from the unit's id
        Order[] read = new Order[1];
        // Reads a seeded order through DataManager as the app would, so the check covers how units
        // are parsed back.
        DataManager.INSTANCE.getOrder("order1", new RequestCallback<Order>() {
            @Override
            public void done(Order order, Exception e) {
                read[0] = order;
            }
        });
        // Waits until the callback has stored an order.
        ReplacementServer.idleUntil(() -> read[0] != null);
        StringBuilder units = new StringBuilder();
        for (OrderProduct product : read[0].getProducts()) {
            units.append(product.getName()).append(": ").append(product.getCount()).append(' ')
                    .append(product.getMeasureUnit().getId()).append(' ').append(product.getMeasureUnit().getName()).append('\n');
        }
        // Each line gives the product name, count, unit id and unit name as the order was read:
        // milk in boxes of 12, kefir by the piece.
        assertEquals("Молоко «Домик» 1 л: 10 mu-box Коробка (12 шт)\nКефир «Домик» 0,9 л: 5 mu-pcs Штука\n", units.toString());
    }

    /** The agent's newest order with this status, as the server has it. */
    private JSONObject newestOrder(int status) throws Exception {
        // The server answers readMyOrderList for one status at a time; the first element is the
        // one taken as newest.
        JSONArray orders = new JSONArray(ReplacementServer.rpc(server.get(), "readMyOrderList", "{\"statuses\":[" + status + "]}"));
        return orders.getJSONObject(0);
    }

    /**
     * Builds "id count unit" for each goods line, comma-separated in the server's order, for
     * compact comparison.
     */
    private static String goods(JSONObject order) throws Exception {
        StringBuilder goods = new StringBuilder();
        JSONArray lines = order.getJSONArray("goods");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            // The unit is read from the measureUnit object's id field, as the server stored it.
            goods.append(i > 0 ? ", " : "").append(line.getString("_id")).append(' ').append(line.getInt("count"))
                    .append(' ').append(line.getJSONObject("measureUnit").getString("id"));
        }
        return goods.toString();
    }

    /**
     * Same polling as idle but for any activity, so it also serves the picker.
     */
    private static void waitFor(android.app.Activity screen, String text) throws InterruptedException {
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(screen).contains(text));
    }

    /**
     * A wrapper around ShadowLooper.idleMainLooper, which runs every task already queued on the
     * main looper without advancing the clock.
     */
    private static final class ShadowLooperIdle {
        static void idle() {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }
}
