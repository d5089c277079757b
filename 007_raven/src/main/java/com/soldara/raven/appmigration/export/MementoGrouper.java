package com.soldara.raven.appmigration.export;

import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepMemento;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.service.modulartests.TestCallMementoManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keys the step mementos of a run by their displayed step number, as the test steps are numbered:
 * top-level steps "1", "2", ..., and the steps of a called test under the number of the calling
 * step ("2.1", "2.2", "2.2.1"). The map is in step order.
 */
public class MementoGrouper {

    private final TestCallMementoManager testCallMementoManager;
    /**
     * This state belongs to one group call and is cleared at its start, so concurrent calls must
     * not share an instance.
     */
    private final Map<Long, String> callPrefixes = new HashMap<>();
    /**
     * Last number used per scope. Key 0 stands for the run's own steps.
     */
    private final Map<Long, Integer> counters = new HashMap<>();
    private final Map<String, TestStepMemento> keyed = new LinkedHashMap<>();

    public MementoGrouper(TestCallMementoManager testCallMementoManager) {
        this.testCallMementoManager = testCallMementoManager;
    }

    public LinkedHashMap<String, TestStepMemento> group(List<TestStepMemento> mementos) {
        callPrefixes.clear();
        counters.clear();
        keyed.clear();
        // Sorted by index so the numbers follow step order. The sort is stable, so equal indexes
        // keep their input order.
        mementos.stream()
                .sorted(Comparator.comparingInt(TestStepMemento::getIndex))
                .forEach(memento -> keyed.put(nextKey(memento.getTestCallMementoId()), memento));
        // A copy, so that the next call clearing keyed leaves the returned map intact.
        return new LinkedHashMap<>(keyed);
    }

    /**
     * The next step number in the scope of a call memento (null for the run's own steps).
     */
    private String nextKey(Long callMementoId) {
        String prefix = callMementoId == null ? "" : prefixOf(callMementoId) + ".";
        // The first step of a scope gets 1. With two top-level steps done, the next top-level step
        // gets 3.
        int number = counters.merge(callMementoId == null ? 0L : callMementoId, 1, Integer::sum);
        return prefix + number;
    }

    /**
     * The number of the step that made the call: the latest step of the calling scope whose test
     * call is the called one, or a new number in that scope when the calling step has no memento.
     */
    private String prefixOf(long callMementoId) {
        String prefix = callPrefixes.get(callMementoId);
        if (prefix != null) {
            return prefix;
        }
        TestCallMemento callMemento = testCallMementoManager.getTestCallMemento(callMementoId);
        Long ancestorId = callMemento.getAncestorTestCallMemId();
        Integer testCallId = callMemento.getTestCall() == null ? null : callMemento.getTestCall().getID();
        String caller = null;
        // There is no break, so the last match wins. Because keyed is in step order, that is the
        // latest calling step. A null ancestorId matches the run's own steps.
        for (Map.Entry<String, TestStepMemento> entry : keyed.entrySet()) {
            TestStepMemento memento = entry.getValue();
            TestStep step = memento.getTestStep();
            if (testCallId != null && step != null && step.getTestCall() != null
                    && testCallId == step.getTestCall().getID()
                    && Objects.equals(ancestorId, memento.getTestCallMementoId())) {
                caller = entry.getKey();
            }
        }
        // The calling step has no memento, so the call takes a number in the ancestor scope. After
        // top-level steps 1 and 2, the call becomes 3, its steps 3.1 and 3.2, and the next
        // top-level step 4.
        if (caller == null) {
            caller = nextKey(ancestorId);
        }
        // Cached so every step of the call shares one prefix and the fallback number is taken only
        // once.
        callPrefixes.put(callMementoId, caller);
        return caller;
    }
}
