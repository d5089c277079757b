package com.soldara.raven.beans.modulartests;

import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Test call beans and resolved parameters, each looked up by test call memento id.
 */
public class TestCallMementoInfo {
    private final Map<Long, TestCallBean> testCallBeansByMementoId = new HashMap<>();
    private final Map<Long, List<DatasetParameter>> paramsByMementoId = new HashMap<>();

    /**
     * Keys of any Number type are widened to long so that lookups by long id find them; two keys
     * with the same long value keep whichever was put last.
     */
    public TestCallMementoInfo(Map<? extends Number, TestCallBean> testCallBeansByMementoId,
                               Map<? extends Number, List<DatasetParameter>> paramsByMementoId) {
        testCallBeansByMementoId.forEach((id, bean) -> this.testCallBeansByMementoId.put(id.longValue(), bean));
        paramsByMementoId.forEach((id, params) -> this.paramsByMementoId.put(id.longValue(), params));
    }

    public static TestCallMementoInfo empty() {
        return new TestCallMementoInfo(Collections.<Long, TestCallBean>emptyMap(), Collections.<Long, List<DatasetParameter>>emptyMap());
    }

    public Optional<TestCallBean> getTestCallBeanForMemento(long testCallMementoId) {
        return Optional.ofNullable(testCallBeansByMementoId.get(testCallMementoId));
    }

    /**
     * Returns null, not an empty list, for a memento id that has no entry.
     */
    public List<DatasetParameter> getResolvedTestCallMementoParameters(long testCallMementoId) {
        return paramsByMementoId.get(testCallMementoId);
    }
}
