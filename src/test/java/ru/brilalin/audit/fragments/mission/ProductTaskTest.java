/*
 * Robolectric tests for mission m3's product task. The picker, scanner and detail screens are only
 * recorded as started for a result, so each test builds the started activity from its Intent,
 * drives it, and uses answer to hand its result back to the activity that asked.
 * picksProductsByNameBarcodeAndByHand adds three products: one found by name search, one by a
 * scanned barcode, and one by hand after an unknown barcode, checking that each lands in the
 * task's list. formulaQuestionCountsAnsweredProducts checks that a formula question follows the
 * number of answered products.
 */
package ru.brilalin.audit.fragments.mission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.BarcodeScannerActivity;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.components.ProductDetailActivity;
import ru.brilalin.audit.components.ProductPickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A product task's products picked by name and by barcode through the server, or added by hand. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class ProductTaskTest {
    @Rule
    public final ReplacementServer.Running server = new ReplacementServer.Running("+79990001122");

    /** Presses "add product" and returns the picker it opened, with the request to answer. */
    static ShadowActivity.IntentForResult openPicker(MainActivity activity) throws InterruptedException {
        ReplacementServer.clickText(activity, "Добавить товар");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        while (picker.intent.getComponent() == null) { // the system's permission dialog of the start
            picker = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(ProductPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        return picker;
    }

    static void answer(Activity from, Activity to, ShadowActivity.IntentForResult request) throws InterruptedException {
        // Waits until the child activity has called finish, so its result code and Intent are
        // final before they are read.
        ReplacementServer.idleUntil(from::isFinishing);
        // The original request Intent goes back with the result so the receiver can match it to
        // the request it made. In a nested flow the results must be passed innermost first.
        shadowOf(to).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The picked product's questions open; back shows it in the task's list. */
    static void backToProducts(MainActivity activity, String product) throws InterruptedException {
        // The "Цена товара, ₽" question is the sign that the picked product's questions screen is
        // showing.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Цена товара, ₽"));
        assertTrue(ReplacementServer.screenText(activity).contains("Цена товара, ₽"));
        activity.onBackPressed();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains(product));
        // The screen text is the assertion message, so a failure shows what the list held instead.
        assertTrue(ReplacementServer.screenText(activity), ReplacementServer.screenText(activity).contains(product));
    }

    @Test
    public void picksProductsByNameBarcodeAndByHand() throws Exception {
        MainActivity activity = ReplacementServer.openMissionOnExecution("m3");
        ReplacementServer.clickText(activity, "Бонус за ассортимент");
        ReplacementServer.clickText(activity, "Найдите товары в каталоге");

        // by name
        ShadowActivity.IntentForResult request = openPicker(activity);
        ProductPickerActivity picker = Robolectric.buildActivity(ProductPickerActivity.class, request.intent).setup().get();
        ((EditText) picker.findViewById(R.id.et_goods_name)).setText("домик");
        // The picker's search goes through the server; the wait is for one match, then a second
        // match for "домик" is asserted before one of them is picked.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(picker).contains("Сметана «Домик» 20% 300 г"));
        assertTrue(ReplacementServer.screenText(picker), ReplacementServer.screenText(picker).contains("Молоко «Домик» 1 л"));
        ReplacementServer.clickText(picker, "Кефир «Домик» 0,9 л");
        answer(picker, activity, request);
        backToProducts(activity, "Кефир «Домик» 0,9 л");

        // by barcode, through the scanner
        request = openPicker(activity);
        ProductPickerActivity byBarcode = Robolectric.buildActivity(ProductPickerActivity.class, request.intent).setup().get();
        // The scanner's screen itself is not run: the test checks that the started activity is
        // BarcodeScannerActivity and answers with RESULT_OK and a barcode extra, as the scanner
        // would.
        byBarcode.findViewById(R.id.btn_scan_barcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(byBarcode).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(byBarcode).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(BarcodeScannerActivity.KEY_BARCODE_RESULT, "4600000000042"));
        // The barcode lookup must list this product in the picker so that it can be clicked.
        ReplacementServer.clickText(byBarcode, "Вода «Родник» 0,5 л");
        answer(byBarcode, activity, request);
        backToProducts(activity, "Вода «Родник» 0,5 л");

        // an unknown barcode: added by hand, the name required
        request = openPicker(activity);
        ProductPickerActivity unknown = Robolectric.buildActivity(ProductPickerActivity.class, request.intent).setup().get();
        unknown.findViewById(R.id.btn_scan_barcode).performClick();
        scan = shadowOf(unknown).getNextStartedActivityForResult();
        shadowOf(unknown).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(BarcodeScannerActivity.KEY_BARCODE_RESULT, "2000000000017"));
        // A barcode the server does not know makes the picker ask, in a dialog naming the barcode,
        // whether to add a new product; its positive button starts ProductDetailActivity.
        assertEquals("Товар со штрихкодом 2000000000017 не найден. Добавить новый товар?",
                ReplacementServer.pressDialogButton(AlertDialog.BUTTON_POSITIVE).toString());
        ShadowActivity.IntentForResult add = shadowOf(unknown).getNextStartedActivityForResult();
        assertEquals(ProductDetailActivity.class.getName(), add.intent.getComponent().getClassName());
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, add.intent).setup().get();
        // Pressing "Добавить" with an empty name only shows a toast and leaves the detail screen
        // open, which is why it must not be finishing.
        ReplacementServer.clickText(detail, "Добавить");
        assertEquals("Введите название товара", ShadowToast.getTextOfLatestToast());
        assertTrue(!detail.isFinishing());
        ((EditText) detail.findViewById(R.id.et_product_name)).setText("Квас «Хлебный» 1 л");
        ReplacementServer.clickText(detail, "Добавить");
        // Results are passed inside out: the detail screen answers the picker, then the picker
        // answers the main activity with the new product.
        answer(detail, unknown, add);
        answer(unknown, activity, request);
        backToProducts(activity, "Квас «Хлебный» 1 л");
        // The first two products stay listed after the third is added.
        assertTrue(ReplacementServer.screenText(activity).contains("Кефир «Домик» 0,9 л"));
        assertTrue(ReplacementServer.screenText(activity).contains("Вода «Родник» 0,5 л"));
    }

    @Test
    public void formulaQuestionCountsAnsweredProducts() throws Exception {
        MainActivity activity = ReplacementServer.openMissionOnExecution("m3");
        ReplacementServer.clickText(activity, "Бонус за ассортимент");
        ReplacementServer.clickText(activity, "Расчёт бонуса");
        // With no product answered yet, the formula shows 0.
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Рассчитано по формуле: 0"));
        assertTrue(ReplacementServer.screenText(activity).contains("Рассчитано по формуле: 0"));
        activity.onBackPressed();

        ReplacementServer.clickText(activity, "Найдите товары в каталоге");
        ShadowActivity.IntentForResult request = openPicker(activity);
        ProductPickerActivity picker = Robolectric.buildActivity(ProductPickerActivity.class, request.intent).setup().get();
        ((EditText) picker.findViewById(R.id.et_goods_name)).setText("сок");
        ReplacementServer.clickText(picker, "Сок «Сад» яблочный 1 л");
        answer(picker, activity, request);
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Цена товара, ₽"));
        // Entering a price answers the picked product, which is what the formula counts.
        PosAndPromoTest.inputNear(activity, "Цена товара, ₽").setText("120");
        // The first back leaves the product's questions for the product list, checked by the
        // product's name; the second back leaves that list for the task list, where "Расчёт
        // бонуса" can be clicked again.
        activity.onBackPressed();
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Сок «Сад» яблочный 1 л"));
        activity.onBackPressed();

        // one answered product: the first interval's reward, 10
        ReplacementServer.clickText(activity, "Расчёт бонуса");
        ReplacementServer.idleUntil(() -> ReplacementServer.screenText(activity).contains("Рассчитано по формуле: 1"));
        // The screen shows the count of answered products, 1, while the stored answer of m3-q5 is
        // the reward, "10".
        assertTrue(ReplacementServer.screenText(activity), ReplacementServer.screenText(activity).contains("Рассчитано по формуле: 1"));
        assertEquals("10", BlockTasksTest.question("m3-q5").getTextAnswer());
    }
}
