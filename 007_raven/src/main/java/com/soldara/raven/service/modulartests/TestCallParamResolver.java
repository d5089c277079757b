package com.soldara.raven.service.modulartests;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.modulartests.TestCallMemento;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import java.util.List;

/**
 * Resolves the parameters of called tests.
 */
@RavenComponent
public interface TestCallParamResolver {
    List<DatasetParameter> resolveParams(TestCallMemento testCallMemento, List<DatasetParameter> mementoParams);
}
