/*
 * Restores the values selected for each parameter. A row needs ID, PARAM_ID, RANK, a TYPE matching
 * a ParamType, and at least one of OPTION_ID or VALUE. The parameter is found through
 * DatasetParamImporter's mapping. An OPTION_ID, when present, is translated through the mapping
 * under ParamTestListOptImport.parameterListOptMapperName and loaded. Depending on TYPE, either
 * the resolved option or the raw value is then added to the parameter at the row's rank.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.parameterizedtests.ParamDBBean;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.model.parameterizedtests.SelectedValueDBBean;
import com.soldara.raven.parameterizedtest.dataset.bean.ParamType;
import com.soldara.raven.repository.parameterizedtests.ParamRepository;
import com.soldara.raven.repository.parameterizedtests.ParamTestListOptRepository;
import com.soldara.raven.util.ClassUtil;
import com.soldara.raven.util.EnumUtils;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = SelectedValueDBBean.class)
@RavenComponent
public class DatasetSelectedValueImport extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(DatasetSelectedValueImport.class);

    private final ParamRepository paramRepository;
    private final ParamTestListOptRepository paramTestListOptRepository;

    public DatasetSelectedValueImport(ParamRepository paramRepository,
            ParamTestListOptRepository paramTestListOptRepository) {
        super(SelectedValueDBBean.class);
        this.paramRepository = paramRepository;
        this.paramTestListOptRepository = paramTestListOptRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> attributes)
        throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }

        Long id = ClassUtil.safeCast(attributes.get("ID"), Long.class).orElse(null);
        Long paramId = ClassUtil.safeCast(attributes.get("PARAM_ID"), Long.class).orElse(null);
        Number rank = ClassUtil.safeCast(attributes.get("RANK"), Number.class).orElse(null);
        String type = ClassUtil.safeCast(attributes.get("TYPE"), String.class).orElse(null);
        String value = ClassUtil.safeCast(attributes.get("VALUE"), String.class).orElse(null);
        Long optionId = ClassUtil.safeCast(attributes.get("OPTION_ID"), Long.class).orElse(null);

        // TYPE is parsed before the check so that an unknown TYPE is rejected with the same log
        // line as a missing field.
        final Optional<ParamType> paramTypeOpt = EnumUtils.safeValueOfIgnoreCase(ParamType.class, type);
        // Either an option reference or a literal value is enough; a row with both null has
        // nothing to store.
        if (id == null
                || paramId == null
                || rank == null
                || !paramTypeOpt.isPresent()
                || (optionId == null && value == null)) {
            logger.error("Incorrect entry: {}, {}, {}, {}, {}, {}", id, paramId, rank, type, optionId, value);
            return;
        }

        Optional<ParamDBBean> paramDBBean = findMappedId(DatasetParamImporter.newParameterKey, paramId)
            .map(Long::intValue)
            .flatMap(paramRepository::findById);
        if (!paramDBBean.isPresent()) {
            logger.error("Unable to find parameter with ID {}.", paramId);
            return;
        }

        // This is empty when OPTION_ID is absent or unmapped, or when the mapped option is not
        // found.
        final Optional<ParamTestListOptDBBean> paramListOptDBBean = Optional.ofNullable(optionId)
            .flatMap(oId -> findMappedId(ParamTestListOptImport.parameterListOptMapperName, oId))
            .flatMap(paramTestListOptRepository::findById);

        // Example: a LIST row whose OPTION_ID resolves stores the option. A LIST row whose option
        // does not resolve falls to the next branch and stores VALUE, which may be null if only
        // OPTION_ID was given. A TEXT row always stores VALUE.
        if (paramTypeOpt.get() == ParamType.LIST && paramListOptDBBean.isPresent()) {
            paramRepository.addSelectedOption(paramDBBean.get(), rank.intValue(), paramListOptDBBean.get());
        } else if (paramTypeOpt.get() == ParamType.TEXT || paramTypeOpt.get() == ParamType.LIST) {
            paramRepository.addSelectedValue(paramDBBean.get(), rank.intValue(), value);
        } else {
            // Any other type is logged, and nothing is stored.
            logger.error("Can't migrate ParamType: {}", paramTypeOpt.get().name());
        }
    }

}
