/*
 * Lists the products picked for one goods-questionnaire task, lets the user add a product through
 * the picker activity, reopen a product's questionnaire, or swipe a row to delete its answers. On
 * each resume the task is fetched asynchronously, and GetTaskCallback hands it to setTask, which
 * pushes its picked products through updateUI into the swipe adapter, the counter text and the add
 * button. A picker result arrives in onActivityResult. A barcode that already has answers in
 * another goods-questionnaire task of the mission is rejected; otherwise the code creates the
 * product with copies of the task's questions, or asks whether to resume editing. The answer to
 * that question comes back through the confirm and cancel callbacks, with selectedProductId as the
 * shared state between them.
 */
package ru.brilalin.audit.fragments.mission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.seppius.i18n.plurals.PluralResources;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import ru.brilalin.audit.R;
import ru.brilalin.audit.components.AuditApplication;
import ru.brilalin.audit.components.ProductPickerActivity;
import ru.brilalin.audit.datamanager.networking.callback.FragmentRequestCallback;
import ru.brilalin.audit.fragments.barcode.MessageDialogFragment;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.mission.MissionBlock;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;
import ru.brilalin.audit.models.product.TaskProduct;
import ru.gk.commoncomponents.fragments.ConfirmDialogFragment;

public class ProductsQuestionnaireFragment extends MissionStatusCheckerFragment {
    /**
     * Request code put into the confirm dialog's arguments; onConfirmButtonClicked and
     * onCancelButtonClicked act only when they receive this code.
     */
    protected static final int REQUEST_CODE_EDIT_PRODUCT = 31;

    private static final String KEY_TASK_IDENTIFIER = "KEY_TASK_IDENTIFIER";
    /**
     * onActivityResult handles only results that carry this code together with RESULT_OK.
     */
    private static final int REQUEST_PRODUCT_PICKER = 100;

    protected ProductsAdapter adapter;
    /**
     * Set by newInstance and restored in onCreate from saved state. It is passed to the picker,
     * the data manager and each product questionnaire fragment.
     */
    private String taskIdentifier;
    /**
     * Stays null until GetTaskCallback delivers the task; updateUI and the info menu item do
     * nothing or stay hidden while it is null.
     */
    private Task task;
    /**
     * The same list reference is given to the adapter, and the item click listener indexes into it
     * by row position.
     */
    private List<TaskProduct> products;
    /**
     * Zero means no edit is pending. It is set inside the posted runnable of
     * showConfirmEditingDialog and reset to zero by both the confirm and cancel callbacks.
     */
    private long selectedProductId = 0; // Идентификатор товара, который хотим отредактировать

    // View elements
    private View contentFrame;
    /**
     * Hidden in onActivityCreated and shown again only by updateProductsCounterUI.
     */
    private TextView completedTaskCounterTextView;
    private ListView listView;
    /**
     * Inflated with the list as parent so it gets list layout params, but it is not attached here;
     * onActivityCreated adds it as the list footer.
     */
    private View listFooterView;
    private View btnAddProduct;

    /**
     * Values are passed through setters, not an arguments bundle, so only taskIdentifier is
     * carried across recreation, by onSaveInstanceState and onCreate.
     */
    public static ProductsQuestionnaireFragment newInstance(@NonNull String missionIdentifier, String taskIdentifier,
                                                            int missionStatus) {
        ProductsQuestionnaireFragment fragment = new ProductsQuestionnaireFragment();
        fragment.setMissionIdentifier(missionIdentifier);
        fragment.setTaskIdentifier(taskIdentifier);
        fragment.setDisplayFlags(missionIdentifier, missionStatus);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the system would not invoke onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        // On a fresh start the identifier set by newInstance is kept; after recreation it comes
        // back from the bundle.
        if (savedInstanceState != null) {
            this.taskIdentifier = savedInstanceState.getString(KEY_TASK_IDENTIFIER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_products_questionnaire, container, false);
        this.contentFrame = contentView.findViewById(ru.brilalin.R.id.content_frame);
        this.completedTaskCounterTextView = contentView.findViewById(R.id.completed_task_counter_text);
        this.listView = contentView.findViewById(android.R.id.list);
        this.listFooterView = inflater.inflate(R.layout.fragment_products_questionnaire_footer, listView, false);
        this.btnAddProduct = listFooterView.findViewById(R.id.btn_add_product);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts hidden so no stale count shows before the task has loaded.
        this.completedTaskCounterTextView.setVisibility(View.GONE);

        // The footer is added before setAdapter, which older Android versions require. Passing
        // false makes it unselectable, so taps on it never reach productItemClickListener.
        this.listView.addFooterView(listFooterView, null, false);

        // products is usually still null here. getCount treats null as an empty list, and updateUI
        // later swaps in the loaded list.
        this.adapter = new ProductsAdapter(getActivity(), products);
        // Single mode lets only one row stay swiped open; opening another row closes the previous
        // one.
        this.adapter.setMode(Attributes.Mode.Single);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(productItemClickListener);

        this.btnAddProduct.setOnClickListener(btnAddProductClickListener);

        // Recomputes the info item's visibility in onPrepareOptionsMenu.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On first creation the task is not loaded yet, so updateUI returns early and the real
        // refresh happens when the fetch callback calls setTask.
        updateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRODUCT_PICKER && resultCode == Activity.RESULT_OK) {
            // The picker returns the task id it was started with, along with the chosen product's
            // barcode and name.
            String taskIdentifier = data.getStringExtra("KEY_TASK_ID");
            String productBarcode = data.getStringExtra("KEY_PRODUCT_BARCODE");
            String productName = data.getStringExtra("KEY_PRODUCT_NAME");

            // Checks across the whole mission that the chosen barcode is not already answered in
            // another task.
            Mission mission = getDataManager().getMission(getCurrentMissionId());
            if (mission != null) {
                for (MissionBlock missionBlock : mission.getMissionBlocks()) {
                    if (missionBlock.getTasks() != null) {
                        try {
                            // Reloads the lazy task collection from storage so the check sees the
                            // current database state.
                            missionBlock.getTasks().refreshCollection();
                            for (Task currentTask : missionBlock.getTasks()) {
                                // Проверяем выбранный продукт на уникальность
                                if (currentTask.getType() == Task.TYPE_GOODS_QUESTIONNAIRE && !currentTask.getIdentifier().equals(taskIdentifier)) {
                                    TaskProduct taskProduct = getDataManager().getPersistentStorage()
                                            .getTaskProduct(productBarcode, currentTask.getIdentifier());
                                    // A product row without questions does not block the pick.
                                    // Product-group tasks leave such rows behind, because their
                                    // delete action removes only the questions.
                                    if (taskProduct != null && taskProduct.getQuestions() != null
                                            && taskProduct.getQuestions().size() > 0) {
                                        // Товар уже был выбран в другой задаче и для него есть вопросы
                                        showProductAlreadyPickedInAnotherTaskDialog(taskProduct);
                                        // Returning here drops the whole result: no product or
                                        // questions are created.
                                        return;
                                    }
                                }
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Defaults to 0 when the extra is missing; the id is read only in the product-group
            // branch below.
            long productId = data.getLongExtra("KEY_PRODUCT_ID", 0);

            if (taskIdentifier != null) {
                Task task = getDataManager().getTask(taskIdentifier);
                if (task != null) {
                    // Tasks without a mandatory product group match the pick by barcode. Tasks
                    // with a group match it by product id against the group's products.
                    if (!task.hasProductsGroup()) {
                        TaskProduct taskProduct = null;
                        // Искать выбранный продукт по штрихкоду в БД нужно только если у задачи нет обязательной группы
                        // На случай, если ранее пользователь уже выбрал этот продукт для этой заадчи
                        if (productBarcode != null) {
                            taskProduct = getDataManager().getPersistentStorage()
                                    .getTaskProduct(productBarcode, taskIdentifier);
                        }
                        // Without an existing row, both barcode and name are needed to create a
                        // product; otherwise the result is ignored.
                        if (taskProduct == null && (productBarcode == null || productName == null)) {
                            // нет штрихкода или названия товара
                            return;
                        }
                        if (taskProduct == null) {
                            // Продукт еще не создавали, нужно создать
                            List<TaskProduct> products = task.getProducts();
                            // The new index is one past the last product's index. For example, if
                            // the last product has index 4, the new product gets 5. A null or
                            // empty list gives 0. The code uses the last element, not the largest
                            // index.
                            int index = 0;
                            if (products != null && products.size() > 0) {
                                TaskProduct lastProduct = products.get(products.size() - 1);
                                index = lastProduct.getIndex() + 1;
                            }
                            taskProduct = TaskProduct.createProduct(task, index, productBarcode, productName);

                            // The product is saved first, and addQuestionsForProduct then builds
                            // its question identifiers from taskProduct.getIdentifier().
                            getDataManager().getPersistentStorage().createOrUpdateTaskProduct(taskProduct);
                            addQuestionsForProduct(taskProduct);
                            showProductQuestionnaire(taskProduct.getIdentifier());
                        } else {
                            // Показать диалоговое окно с предложением возобновить редактирование ответов по этому продукту
                            // Если пользователей ответил "Да", то потом откроется экран с ответами на вопросы,
                            // а если ответил "Нет", то потом выберется другой товар
                            showConfirmEditingDialog(taskProduct);
                        }
                    } else {
                        // Проверяем был ли уже выбран продукт в задаче
                        if (productId != 0) {
                            // Picked products are those already in the list. A match means the
                            // product was chosen before, so the user is offered to edit it.
                            TaskProduct taskProduct = IterableUtils.find(task.getPickedProducts(), new Predicate<TaskProduct>() {
                                @Override
                                public boolean evaluate(TaskProduct taskProduct) {
                                    return taskProduct.getIdentifier() == productId;
                                }
                            });
                            if (taskProduct != null) {
                                // Если продукт уже выбран, то показать диалоговое окно с предложением его отредактировать
                                showConfirmEditingDialog(taskProduct);
                            } else {
                                // Если продукт встречается в обязательной группе, то добавить вопросы ему и открыть окно c вопросами по продукту
                                taskProduct = IterableUtils.find(task.getProducts(), new Predicate<TaskProduct>() {
                                    @Override
                                    public boolean evaluate(TaskProduct taskProduct) {
                                        return taskProduct.getIdentifier() == productId;
                                    }
                                });

                                // A product from the group that is not yet picked gets its
                                // questions and opens directly. An id found in neither list is
                                // ignored.
                                if (taskProduct != null) {
                                    addQuestionsForProduct(taskProduct);
                                    showProductQuestionnaire(taskProduct.getIdentifier());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so returning from a product questionnaire shows updated
        // statuses and counts.
        fetchTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
        hideProgressBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TASK_IDENTIFIER, taskIdentifier);
    }

    @Override
    public void showProgressBar() {
        super.showProgressBar();
        // contentFrame is null before onCreateView. While loading, the content is hidden but keeps
        // its layout space.
        if (this.contentFrame != null) {
            this.contentFrame.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();
        if (this.contentFrame != null) {
            this.contentFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String fragmentTitle() {
        return AuditApplication.Companion.getInstance().getResources().getString(R.string.screen_title_fill_goods_questionnaire);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_products_questionnaire, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem actionInfo = menu.findItem(R.id.action_product_questionnaire_info);
        if (actionInfo != null) {
            // Shown only once the task has loaded and has at least one of its two descriptions.
            actionInfo.setVisible(this.task != null && (task.getFullDescription() != null || task.getShortDescription() != null));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_product_questionnaire_info) {
            // Stays null when the task has no info photos.
            ArrayList photos = null;
            if (task != null) {
                if (task.getTaskInfoPhotos() != null) {
                    photos = new ArrayList<>(Arrays.asList(task.getTaskInfoPhotos()));
                }
                // The full description is preferred, and the short one is used when the full one
                // is null.
                showInfoPopupDialog(task.getFullDescription() != null ? task.getFullDescription() : task.getShortDescription(), photos);
            }
            // The click is reported as handled even when the task is not loaded yet.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfirmButtonClicked(int requestCode) {
        super.onConfirmButtonClicked(requestCode);
        if (requestCode == REQUEST_CODE_EDIT_PRODUCT) {
            // Opens the questionnaire for the product remembered in showConfirmEditingDialog, then
            // clears it so a later confirmation cannot reopen it.
            if (selectedProductId != 0) {
                showProductQuestionnaire(selectedProductId);
                selectedProductId = 0;
            }
        }
    }

    @Override
    public void onCancelButtonClicked(int requestCode) {
        super.onConfirmButtonClicked(requestCode);
        // When the user answers "No", the pending product is dropped and the picker opens again so
        // another product can be chosen.
        if (requestCode == REQUEST_CODE_EDIT_PRODUCT) {
            selectedProductId = 0;
            showProductPicker(taskIdentifier);
        }
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
        super.onConfirmButtonClicked(requestCode);
    }

    public void setTaskIdentifier(String taskIdentifier) {
        this.taskIdentifier = taskIdentifier;
    }

    /**
     * Only the task's picked products are listed. A null task leaves the previous list and UI
     * untouched.
     */
    private void setTask(Task task) {
        this.task = task;
        if (this.task != null) {
            setProducts(task.getPickedProducts());
        }
    }

    private void setProducts(List<TaskProduct> products) {
        this.products = products;
        updateUI();
    }

    @Override
    protected void updateUI() {
        // Skips the refresh while the fragment is detached or the task has not loaded yet.
        if (getActivity() == null || this.task == null) {
            return;
        }
        if (this.adapter != null) {
            // The adapter gets the same list reference, so row positions match the indices used by
            // the click listener.
            this.adapter.setItems(this.products);
            this.adapter.notifyDataSetChanged();
        }
        this.btnAddProduct.setEnabled(isEditingEnabled);
        // The add button's enabled state follows the editing flag. The button is hidden once the
        // mission status is STATUS_RESPONDED or higher.
        this.btnAddProduct.setVisibility(getMissionStatus() >= Mission.STATUS_RESPONDED ? View.GONE : View.VISIBLE);
        updateProductsCounterUI(products);
        getActivity().supportInvalidateOptionsMenu();
    }

    private void updateProductsCounterUI(List<TaskProduct> products) {
        if (getActivity() == null || products == null) {
            return;
        }
        // If PluralResources cannot be built, it stays null and the counter is hidden below.
        PluralResources pluralResources = null;
        try {
            pluralResources = new PluralResources(AuditApplication.Companion.getInstance().getResources());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // The counter shows only while editing is enabled and at least one product is picked.
        if (!isEditingEnabled || pluralResources == null || products.size() <= 0) {
            this.completedTaskCounterTextView.setVisibility(View.GONE);
        } else {
            this.completedTaskCounterTextView.setVisibility(View.VISIBLE);
            // Every picked product counts. For example, 3 products select the plural form for 3
            // and put 3 into the format.
            int completedProductsCount = products.size();
            this.completedTaskCounterTextView.setText(pluralResources.getQuantityString(R.plurals.fragment_products_questionnaire_picked_products_count_format,
                    completedProductsCount, completedProductsCount));
        }
        // Если меняли значение, то возможно нужно показывать всплывающую кнопку
        checkMissionStatusAndShowPopupButtonIfNeeded();
    }

    /**
     * Stamps the answer time, saves the product, then copies each question of the fragment's task
     * into a new question linked to the product. The task field must already be set by a completed
     * fetch. Identifiers combine the product id and position: for product 42, the third question
     * gets "42_2".
     */
    private void addQuestionsForProduct(TaskProduct taskProduct) {
        taskProduct.setAnswerTime(new Date());
        getDataManager().updateProduct(taskProduct);
        List<Question> questions = task.getQuestions();
        int index = 0;
        for (Question question : questions) {
            String identifier = String.valueOf(taskProduct.getIdentifier()).concat("_").concat(String.valueOf(index));
            Question q = new Question(question, identifier, index);
            q.setProduct(taskProduct);
            getDataManager().getPersistentStorage().createOrUpdateQuestion(q);
            index++;
        }
    }

    private void showProductAlreadyPickedInAnotherTaskDialog(final TaskProduct taskProduct) {
        // A Handler created on the main thread posts the dialog to a later message, instead of
        // running the fragment transaction inside the current callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                MessageDialogFragment
                        .newInstance(null,
                                getString(R.string.fragment_products_questionnaire_product_already_picked_in_another_task_format,
                                        taskProduct.getName(), taskProduct.getBarcode()), null)
                        .show(getChildFragmentManager(), null);
            }
        });
    }

    private void showConfirmEditingDialog(final TaskProduct taskProduct) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                // These arguments hold the text, the button labels and the request code that the
                // confirm and cancel callbacks check.
                args.putString("key_dialog_text",
                        getString(R.string.fragment_products_questionnaire_product_already_picked_format,
                                taskProduct.getName(), taskProduct.getBarcode()));
                args.putString("key_positive_button_text", getString(R.string.question_yes));
                args.putString("key_negative_button_text", getString(R.string.question_no));
                args.putInt("key_dialog_request_code", REQUEST_CODE_EDIT_PRODUCT);
                ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                dialog.setArguments(args);
                // selectedProductId is set in the same runnable, right after show is called, so it
                // is in place before the user can answer.
                dialog.show(getChildFragmentManager(), null);
                // Сохраняем id продукта, который предлагекм отредактировать
                selectedProductId = taskProduct.getIdentifier();
            }
        });
    }

    private void showProductPicker(@NonNull String taskIdentifier) {
        Intent intent = new Intent(getActivity(), ProductPickerActivity.class);
        // The picker gets the task id and sends it back as KEY_TASK_ID together with the product
        // extras.
        intent.putExtra("KEY_TASK_ID", taskIdentifier);
        startActivityForResult(intent, REQUEST_PRODUCT_PICKER);
    }

    private void fetchTask() {
        // The spinner shown here is hidden by GetTaskCallback whether the fetch succeeds or fails.
        showProgressBar();
        GetTaskCallback callback = new GetTaskCallback(this);
        getDataManager().getTask(this.taskIdentifier, callback);
    }

    private void showProductQuestionnaire(long productId) {
        // Replaces this screen's content with the questionnaire for one product, passing along the
        // mission id, task id and mission status.
        ProductQuestionnaireFragment newFragment = ProductQuestionnaireFragment.newInstance(getCurrentMissionId(), this.taskIdentifier,
                productId, getMissionStatus());
        getActivityDelegate().displayContentFragment(newFragment);
    }

    private View.OnClickListener btnAddProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showProductPicker(taskIdentifier);
        }
    };

    private AdapterView.OnItemClickListener productItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            // Because the footer is unselectable, a row position maps directly to an index in
            // products. The bounds check covers a list that is missing or has changed.
            if (products != null && i >= 0 && i < products.size()) {
                TaskProduct taskProduct = products.get(i);
                showProductQuestionnaire(taskProduct.getIdentifier());
            }
        }
    };

    /**
     * Binds each picked product to a swipeable row. The row's delete button is wired only while
     * editing is enabled.
     */
    protected class ProductsAdapter extends BaseSwipeAdapter {

        protected LayoutInflater layoutInflater;
        protected List<TaskProduct> items;

        public ProductsAdapter(Context context, List<TaskProduct> products) {
            this.layoutInflater = LayoutInflater.from(context);
            this.items = products;
        }

        public void setItems(List<TaskProduct> items) {
            this.items = items;
        }

        @Override
        public View generateView(int i, ViewGroup viewGroup) {
            // BaseSwipeAdapter calls generateView for new rows and fillValues to bind data,
            // including to reused rows.
            return this.layoutInflater.inflate(R.layout.list_item_goods_questionnaire_product, viewGroup, false);
        }

        @Override
        public void fillValues(int i, View view) {
            TaskProduct product = items.get(i);
            ((TextView) view.findViewById(R.id.tv_product_name)).setText(product.getName());
            ((TextView) view.findViewById(R.id.tv_product_barcode)).setText(product.getBarcode());

            ImageView imageView = view.findViewById(R.id.status_image_view);
            // The status icon needs both the completion-status flag and the editing flag.
            if (!isShowCompletionStatus || !isEditingEnabled) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                // A status of 1 shows the not-finished indicator, 2 shows the finished indicator,
                // and any other value hides the icon.
                switch (product.getCompletionStatus()) {
                    case 1:
                        imageView.setImageResource(R.drawable.ic_status_indicator_not_finished);
                        break;
                    case 2:
                        imageView.setImageResource(R.drawable.ic_status_indicator);
                        break;
                    default:
                        imageView.setVisibility(View.GONE);
                        break;
                }
            }

            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // With editing disabled the row cannot be swiped, so the delete button stays
            // unreachable.
            swipeLayout.setSwipeEnabled(isEditingEnabled);

            if (isEditingEnabled) {
                View btnDelete = swipeLayout.findViewById(R.id.btn_delete);
                // The product is stored as the button's tag so the single shared listener knows
                // which row was tapped.
                btnDelete.setTag(product);
                btnDelete.setOnClickListener(btnDeleteProductQuestionsClickListener);
            }
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, which covers the adapter being created before the task
            // has loaded.
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells BaseSwipeAdapter which view inside each row is the SwipeLayout.
            return R.id.swipe_layout;
        }
    }

    private View.OnClickListener btnDeleteProductQuestionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TaskProduct product = (TaskProduct) v.getTag();
            if (product != null) {
                // Swiped rows are closed before the data changes, so no row stays open over a
                // different product after the refresh.
                adapter.closeAllItems();
                getDataManager().getPersistentStorage().deleteProductQuestions(product.getIdentifier());

                // In tasks with a mandatory group, the product row stays so it can be picked again
                // and get fresh questions.
                if (!task.hasProductsGroup()) {
                    // Если в задаче нет обязательной группы товаров, то можно удалить сам продукт
                    getDataManager().getPersistentStorage().deleteTaskProduct(product.getIdentifier());
                }

                // The list is rebuilt by refetching the task, not by removing the row locally.
                fetchTask();
            }
        }
    };

    /**
     * A static class holds no implicit reference to the fragment; the fragment is reached only
     * through the base class's getReferent.
     */
    private static class GetTaskCallback extends FragmentRequestCallback<Task, ProductsQuestionnaireFragment> {

        public GetTaskCallback(ProductsQuestionnaireFragment referent) {
            super(referent);
        }

        @Override
        public void done(Task task, Exception e) {
            // The progress bar is hidden before the result is checked, so it goes away on both
            // success and error.
            getReferent().hideProgressBar();
            if (e == null) {
                getReferent().setTask(task);
            } else {
                // On failure the task and list stay as they were, and only the error message is
                // shown.
                getReferent().showInfoMessage(e.getLocalizedMessage());
            }
        }
    }
}
