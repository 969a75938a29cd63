package ru.brilalin.audit.presentation;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import ru.brilalin.audit.R;
import ru.brilalin.audit.models.Transaction;
import ru.brilalin.audit.presentation.wallet.transaction.TransactionListFragment;

import static org.junit.Assert.assertEquals;

/**
 * The list screens' building blocks through the wallet's transaction tab: Moxy injects its
 * presenter and replays view commands given while the screen was stopped, and the list's
 * LoadingViewGroup switches between content, stub and loading.
 */
@RunWith(RobolectricTestRunner.class)
public class ListBuildingBlocksTest {

    private static Transaction transaction(int id, int amount) throws Exception {
        return Transaction.parseFromJson(new JSONObject("{id: " + id + ", amount: " + amount
                + ", type: 0, status: 3, dateStart: 1700000000000, dateEnd: 1700000000000, missionsName: 'Оплата задания'}"), false, null);
    }

    private static View loadingChild(FragmentActivity activity, int index) {
        return ((android.view.ViewGroup) activity.findViewById(R.id.list_container_loading)).getChildAt(index);
    }

    @Test
    public void transactionTabShowsRowsStubAndReplayedLoading() throws Exception {
        TransactionListFragment fragment = new TransactionListFragment();
        // rows handed over before the tab has a view are shown once it has one
        fragment.fillData(Arrays.asList(transaction(1, 500), transaction(2, 250)));
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(R.id.list_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, loadingChild(activity, 0).getVisibility());

        fragment.fillData(Collections.<Transaction>emptyList());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, loadingChild(activity, 0).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(com.redmadrobot.view.R.id.lvg_stub).getVisibility());

        // a command given while the screen is stopped reaches it when it is back
        controller.pause().stop();
        fragment.presenter.getViewState().setLocalLoadingVisible(true);
        assertEquals(View.GONE, activity.findViewById(com.redmadrobot.view.R.id.lvg_loading).getVisibility());
        controller.start().resume();
        assertEquals(View.VISIBLE, activity.findViewById(com.redmadrobot.view.R.id.lvg_loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(com.redmadrobot.view.R.id.lvg_stub).getVisibility());
    }
}
