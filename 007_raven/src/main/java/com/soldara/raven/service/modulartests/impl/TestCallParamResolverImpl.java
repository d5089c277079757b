/*
 * Resolves the dataset parameters a test call memento runs with by layering three sources:
 * parameters inherited from parent calls, the memento's own, and those passed in. Parameters are
 * matched by name. Where names clash, the memento's own win over its parents', and the call-level
 * result wins over the passed-in list.
 */
package com.soldara.raven.service.modulartests.impl;

import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.repository.modulartests.TestCallMementoRepository;
import com.soldara.raven.service.modulartests.TestCallParamResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class TestCallParamResolverImpl implements TestCallParamResolver {

    private final TestCallMementoRepository testCallMementoRepository;

    public TestCallParamResolverImpl(final TestCallMementoRepository testCallMementoRepository) {
        this.testCallMementoRepository = testCallMementoRepository;
    }

    @Override
    public List<DatasetParameter> resolveParams(final TestCallMemento testCallMemento, final List<DatasetParameter> mementoParams) {
        // The passed-in parameters form the lower layer and are overridden by the call's.
        final List<DatasetParameter> testCallMementoParams = getMementoParams(testCallMemento);
        return mergeParams(mementoParams, testCallMementoParams);
    }

    private List<DatasetParameter> getMementoParams(final TestCallMemento testCallMemento) {
        final List<DatasetParameter> testCallMementoParams = testCallMementoRepository.getParams(testCallMemento.getID());
        return collectParentParams(testCallMemento, testCallMementoParams);
    }

    /**
     * Among parents, the first one in the repository's order to supply a name keeps it. Example:
     * own [a], parent P1 [b, c] and P2 [b, d] collect [b from P1, c, d], which is reversed to [d,
     * c, b], and adding own gives [d, c, b, a].
     */
    private List<DatasetParameter> collectParentParams(final TestCallMemento testCallMemento, final List<DatasetParameter> params) {
        final List<DatasetParameter> allParams = new ArrayList<>();

        final Set<String> paramIdentifiers = params.stream()
                .map(DatasetParameter::getName)
                .collect(Collectors.toCollection(HashSet::new));

        final List<Long> parentCallIds = testCallMementoRepository.getParentCallIds(testCallMemento);
        if (CollectionUtils.isEmpty(parentCallIds)) {
            // Without parents, the memento's own list is returned as it is.
            return params;
        }

        for (final Long parentCallId : parentCallIds) {
            final List<DatasetParameter> parentParams = testCallMementoRepository.getParams(parentCallId);

            for (final DatasetParameter parentParam : parentParams) {
                if (paramIdentifiers.contains(parentParam.getName())) {
                    continue;
                }

                paramIdentifiers.add(parentParam.getName());
                allParams.add(parentParam);
            }

        }
        // Reversing puts the parameters of later parents first, and the memento's own always come
        // last.
        Collections.reverse(allParams);
        allParams.addAll(params);

        return allParams;
    }

    private List<DatasetParameter> mergeParams(final List<DatasetParameter> scriptParams, final List<DatasetParameter> methodParams) {
        // With no passed-in parameters, the call-level list is returned unchanged.
        if (CollectionUtils.isEmpty(scriptParams)) {
            return methodParams;
        }
        final List<DatasetParameter> mergedDatasetParameters = new ArrayList<>();
        final Set<String> methodParamIdentifiers = methodParams.stream().map(DatasetParameter::getName).collect(Collectors.toSet());
        // Passed-in parameters keep their order and come first, minus any name the call-level list
        // also defines; the call-level ones follow.
        scriptParams.stream().filter(scriptParam -> !methodParamIdentifiers.contains(scriptParam.getName())).forEach(mergedDatasetParameters::add);
        mergedDatasetParameters.addAll(methodParams);
        return mergedDatasetParameters;
    }
}
