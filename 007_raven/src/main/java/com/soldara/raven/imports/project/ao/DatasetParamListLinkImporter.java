/*
 * Restores the links between parameters and parameter lists. Each row gives an old parameter id
 * and an old list id. Both are translated through the mappings saved by DatasetParamImporter and
 * DatasetParamListImport, and each new id is loaded to confirm the entity exists before the link
 * is created. Missing attributes are logged. An unresolved parameter or list drops the row without
 * a log entry, so these rows only link after both referenced rows have been imported.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamListLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.repository.parameterizedtests.ParamListLinkRepository;
import com.soldara.raven.repository.parameterizedtests.ParamRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = ParamListLinkDBBean.class)
@RavenComponent
public class DatasetParamListLinkImporter extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(DatasetParamListLinkImporter.class);

    private final ParamTestListRepository paramTestListRepository;
    private final ParamRepository paramRepository;
    private final ParamListLinkRepository paramListLinkRepository;

    public DatasetParamListLinkImporter(ParamTestListRepository paramTestListRepository,
            ParamRepository paramRepository,
            ParamListLinkRepository paramListLinkRepository) {
        super(ParamListLinkDBBean.class);
        this.paramTestListRepository = paramTestListRepository;
        this.paramRepository = paramRepository;
        this.paramListLinkRepository = paramListLinkRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> attributes)
        throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }

        Number paramId = ClassUtil.safeCast(attributes.get("PARAM_ID"), Number.class).orElse(null);
        Number paramTestListId = ClassUtil.safeCast(attributes.get("PARAM_TEST_LIST_ID"), Number.class).orElse(null);

        if (paramId == null || paramTestListId == null) {
            logger.error("Incorrect entry: {}, {}", paramId, paramTestListId);
            return;
        }

        // The old id goes to a new id through the parameter mapping and is narrowed to int for
        // findById. An empty result covers both a missing mapping and a deleted parameter.
        Optional<ParamDBBean> paramDBBean = findMappedId(DatasetParamImporter.newParameterKey, paramId.longValue())
            .map(Long::intValue)
            .flatMap(paramRepository::findById);

        if (!paramDBBean.isPresent()) {
            return;
        }

        // The same two-step lookup is applied to the list, using the list mapping key.
        Optional<ParamTestListDBBean> parameterTestListDBBean = findMappedId(DatasetParamListImport.newParamListKey,
            paramTestListId.longValue()).map(Long::intValue)
            .flatMap(paramTestListRepository::findById);
        if (!parameterTestListDBBean.isPresent()) {
            return;
        }

        // The ids come from the loaded beans, so a link is only created between entities found in
        // the repositories.
        paramListLinkRepository.createLink(paramDBBean.get().getID(), parameterTestListDBBean.get().getID());
    }

}
