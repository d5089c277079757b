/*
 * Turns each parameter row of a backup into a new parameter and records its old-to-new id mapping.
 * Required attributes are read and null-checked, and TYPE and PARAM_ENTITY_TYPE are matched to
 * enums ignoring case. The owning entity key is then resolved, and a definition is built and
 * passed to the ParamType constant, which creates the stored parameter through ParamTypeManager.
 * Every failure skips the row without a mapping; all but an unresolved entity key are logged.
 * DatasetParamListLinkImporter and DatasetSelectedValueImport read the mapping saved under
 * newParameterKey, so their rows only resolve after the parameter row has been handled.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetEntityType;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetKey;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParam;
import com.soldara.raven.parameterizedtest.dataset.bean.IssueLinkHelper;
import com.soldara.raven.parameterizedtest.dataset.bean.ListParamBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamDefinition;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.service.ParamTypeManager;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.EnumUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = ParamDBBean.class)
@RavenComponent
public class DatasetParamImporter extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(DatasetParamImporter.class);
    private final ParamTypeManager paramTypeManager;
    /**
     * Mapping key for parameters. It is package-visible so the link and selected-value importers
     * can look up new ids, and it embeds the table name of ParamDBBean, computed once when the
     * class loads.
     */
    static final String newParameterKey = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(ParamDBBean.class) + "-new-parameter";

    public DatasetParamImporter(ParamTypeManager paramTypeManager) {
        super(ParamDBBean.class);
        this.paramTypeManager = paramTypeManager;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> attributes)
        throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }
        Number id = ClassUtil.safeCast(attributes.get("ID"), Number.class).orElse(null);
        String name = ClassUtil.safeCast(attributes.get("NAME"), String.class).orElse(null);
        String type = ClassUtil.safeCast(attributes.get("TYPE"), String.class).orElse(null);
        Number rank = ClassUtil.safeCast(attributes.get("RANK"), Number.class).orElse(null);
        Boolean isCombinatorial = ClassUtil.safeCast(attributes.get("IS_COMBINATORIAL"), Boolean.class).orElse(null);
        String paramEntityType = ClassUtil.safeCast(attributes.get("PARAM_ENTITY_TYPE"), String.class).orElse(null);
        Long entityId = ClassUtil.safeCast(attributes.get("ENTITY_ID"), Long.class).orElse(null);
        // SUB_ENTITY_ID is optional and is not part of the null check below; it is passed on,
        // possibly null, to resolveEntityKey.
        Long subEntityId = ClassUtil.safeCast(attributes.get("SUB_ENTITY_ID"), Long.class).orElse(null);
        if (id == null || name == null || type == null || rank == null || isCombinatorial == null || paramEntityType == null || entityId == null) {
            logger.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}", id, name, type, rank, isCombinatorial, paramEntityType, entityId);
            return;
        }
        Optional<ParamType> paramType = EnumUtils.safeValueOfIgnoreCase(ParamType.class, type);
        Optional<DatasetEntityType> entityType = EnumUtils.safeValueOfIgnoreCase(DatasetEntityType.class, paramEntityType);
        if (!paramType.isPresent() || !entityType.isPresent()) {
            logger.error("No values for enum found: {}, {}", type, paramEntityType);
            return;
        }
        // entityType was checked present just above, so orElse(null) never yields null here.
        final Optional<DatasetKey> entityKey = resolveEntityKey(entityId, entityType.orElse(null), subEntityId);
        if (!entityKey.isPresent()) {
            return;
        }

        Optional<IssueLinkHelper> linkHelper = toLinkHelper(paramType.get());
        if (!linkHelper.isPresent()) {
            logger.error("Unexpected value for paramType: {}", type);
            return;
        }
        // RANK is narrowed to int, so a value outside the int range wraps.
        DatasetParam datasetParam = DatasetParam
            .create(new ParamDefinition(name, rank.intValue(), isCombinatorial, linkHelper.get()), entityKey.get());
        Optional<? extends ParamDBBean> paramDBBean = paramType.get().createParam(paramTypeManager, datasetParam);
        if (!paramDBBean.isPresent()) {
            logger.error("unable to create Dataset Parameter: {}", datasetParam);
            return;
        }

        // The mapping is saved only after creation succeeds, pairing the old row id with the new
        // parameter's id.
        saveMapping(newParameterKey, id, paramDBBean.get().getID());
    }

    /**
     * The type information a parameter of the type starts with. A list parameter gets its list
     * when its list link row is imported.
     */
    private Optional<IssueLinkHelper> toLinkHelper(final ParamType paramType) {
        // LIST starts as a ListParamBean with a null list and an empty option collection.
        if (paramType == ParamType.LIST) {
            return Optional.of(new ListParamBean(null, Collections.emptyList()));
        }
        // Every other type wraps the enum in a plain IssueLinkHelper. The ofNullable guard yields
        // empty only for a null argument, which the one caller above never passes.
        return Optional.ofNullable(paramType).map(IssueLinkHelper::new);
    }

}
