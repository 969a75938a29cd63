/*
 * Checks that a mission parsed from server JSON is written to the persistent storage and read back
 * with its blocks, tasks and questions, and that parsing a later answer without one block removes
 * it. The test parses into the storage that DataManager.INSTANCE holds, reads the result through
 * the same storage, and then parses a second time with the same mission id.
 */
package ru.brilalin.audit.datamanager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.brilalin.audit.datamanager.persistent.PersistentStorage;
import ru.brilalin.audit.models.mission.Mission;
import ru.brilalin.audit.models.mission.MissionBlock;
import ru.brilalin.audit.models.mission.Question;
import ru.brilalin.audit.models.mission.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PersistentStorageTest {

    /**
     * The text uses unquoted keys and single quotes, which org.json's JSONObject accepts. Block b2
     * has an empty task list, and only question q2 carries a range (1 to 9).
     */
    private static final String MISSION_JSON = "{id: 'm1', name: 'Проверка магазина', price: 500, status: 0,"
            + " blocks: [{identifier: 'b1', index: 0, primary: true, descriptionShort: 'Вход',"
            + "   tasks: [{identifier: 't1', index: 0, type: 1, name: 'Анкета',"
            + "     questionary: [{identifier: 'q1', index: 0, questionType: 0, question: 'Вывеска есть?'},"
            + "                   {identifier: 'q2', index: 1, questionType: 1, question: 'Сколько касс?', minValue: 1, maxValue: 9}]}]},"
            + "  {identifier: 'b2', index: 1, primary: false, descriptionShort: 'Зал', tasks: []}]}";

    @Test
    public void missionWithBlocksTasksAndQuestionsIsStoredAndReadBack() throws Exception {
        PersistentStorage storage = DataManager.INSTANCE.getPersistentStorage();
        Mission.parseFromJson(new JSONObject(MISSION_JSON), true, storage);

        Mission stored = storage.getMission("m1");
        assertEquals("Проверка магазина", stored.getTitle());
        List<MissionBlock> blocks = new ArrayList<>(stored.getMissionBlocks());
        assertEquals(2, blocks.size());
        // The read-back order of blocks is not assumed, so b1 is picked by its identifier.
        MissionBlock entrance = blocks.get(0).getIdentifier().equals("b1") ? blocks.get(0) : blocks.get(1);
        List<Task> tasks = new ArrayList<>(entrance.getTasks());
        assertEquals(1, tasks.size());
        assertEquals("Анкета", tasks.get(0).getName());
        List<Question> questions = tasks.get(0).getQuestions();
        assertEquals(2, questions.size());
        // The question order is not assumed either, so q2 is found by identifier before its text
        // and range are checked.
        Question count = questions.get(0).getIdentifier().equals("q2") ? questions.get(0) : questions.get(1);
        assertEquals("Сколько касс?", count.getQuestion());
        // The JSON key maxValue comes back through getNumberMax.
        assertEquals(Integer.valueOf(9), count.getNumberMax());

        // a second answer from the server without b2 drops that block from the database
        Mission.parseFromJson(new JSONObject(MISSION_JSON.replaceFirst(",\\s*\\{identifier: 'b2'[^}]*\\}", "")), true, storage);
        // The regex removes b2 from its leading comma up to the first closing brace. This works
        // because b2's empty tasks array holds no brace, so the outer "]}" stays intact.
        assertEquals(1, storage.getMission("m1").getMissionBlocks().size());
        // An id that was never stored gives null, not an exception.
        assertNull(storage.getMission("unknown"));
    }
}
