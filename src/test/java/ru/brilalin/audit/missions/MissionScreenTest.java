package ru.brilalin.audit.missions;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brilalin.audit.R;
import ru.brilalin.audit.ReplacementServer;
import ru.brilalin.audit.components.MainActivity;
import ru.brilalin.audit.models.mission.MissionBlock;
import ru.brilalin.audit.presentation.mission.fragment.MissionFragment;
import server.AuditServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The mission screen opened from the list, its header and blocks. A class of its own, so a
 * JVM of its own: mission lists left by other test methods refetch on every fix, and their stores
 * would overlap this screen's.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionScreenTest {

    @Test
    public void missionScreenShowsHeaderAndBlocks() throws Exception {
        AuditServer server = ReplacementServer.start();
        try {
            ReplacementServer.signIn(server, "+79990002233");
            MainActivity activity = ReplacementServer.startAt(55.75, 37.62);
            MissionFragment mission = ReplacementServer.openMission(activity, ReplacementServer.openMissionList(activity),
                    "Аудит магазина «Продукты у Кремля»");
            RecyclerView rows = mission.requireView().findViewById(R.id.list_recycler);
            ReplacementServer.await(() -> rows.getAdapter().getItemCount() == 3 // the header and two blocks
                    && ReplacementServer.screenText(activity).contains("Взять задание"));
            String header = ReplacementServer.screenText(activity);
            assertTrue(header, header.contains("Продукты у Кремля, Москва, Тверская ул., 7\n"));
            assertTrue(header, header.contains("Взять задание"));
            List<String> blocks = new ArrayList<>();
            for (Object row : mission.getAdapter().getData()) {
                if (row instanceof MissionBlock) blocks.add(((MissionBlock) row).getTitle());
            }
            assertEquals(Arrays.asList("Анкета магазина", "Промо-стойка"), blocks);
        } finally {
            server.stop();
        }
    }
}
