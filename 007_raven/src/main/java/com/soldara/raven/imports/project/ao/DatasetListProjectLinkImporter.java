/*
 * Links imported parameter lists to the project being imported. Each row gives an id, an old
 * project id and an old list id. Rows missing any of these are logged and dropped, and rows for
 * other projects are ignored. The old list id goes through the mapping that DatasetParamListImport
 * saves under newParamListKey, and the list is loaded to confirm it still exists. The old project
 * id goes through the project mapper before the link is written, so a row only links once its list
 * row has been imported.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.parameterizedtests.ListProjectLinkDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListDBBean;
import com.soldara.raven.repository.parameterizedtests.ParamTestListLinkRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = ListProjectLinkDBBean.class)
@RavenComponent
public class DatasetListProjectLinkImporter extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(DatasetListProjectLinkImporter.class);
    private final ParamTestListRepository paramTestListRepository;
    private final ParamTestListLinkRepository paramTestListLinkRepository;

    public DatasetListProjectLinkImporter(ParamTestListRepository paramTestListRepository,
        ParamTestListLinkRepository paramTestListLinkRepository) {
        super(ListProjectLinkDBBean.class);
        this.paramTestListRepository = paramTestListRepository;
        this.paramTestListLinkRepository = paramTestListLinkRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> attributes)
        throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }

        Number id = ClassUtil.safeCast(attributes.get("ID"), Number.class).orElse(null);
        // PROJECT_ID is read as Long rather than Number so that the equals check against
        // Long.valueOf below compares a Long with a Long.
        Long projectId = ClassUtil.safeCast(attributes.get("PROJECT_ID"), Long.class).orElse(null);
        Number listId = ClassUtil.safeCast(attributes.get("LIST_ID"), Number.class).orElse(null);

        if (id == null || projectId == null || listId == null) {
            logger.error("Incorrect entry: {}, {}, {}.", id, projectId, listId);
            return;
        }

        // Only links of the project being imported are handled
        if(!projectId.equals(Long.valueOf(projectContext.getProject().getId()))) {
            return;
        }

        // The saved mapping gives a Long new id, which is narrowed to int for findById. A missing
        // mapping and a deleted list both end in the error below.
        Optional<ParamTestListDBBean> paramTestListDBBean = findMappedId(DatasetParamListImport.newParamListKey,
            listId.longValue()).map(Long::intValue)
            .flatMap(paramTestListRepository::findById);
        if (!paramTestListDBBean.isPresent()) {
            logger.error("Unable to find parameter list with ID {}.", listId);
            return;
        }
        // Long.parseLong throws NumberFormatException if the mapper yields null or a non-numeric
        // id.
        String mappedProjectId = mapperContext.getProjectMapper().getMappedId(projectId.toString());
        paramTestListLinkRepository.linkToProject(Long.parseLong(mappedProjectId), paramTestListDBBean.get().getID());
    }
}
