/*
 * Imports parameter list options, either as standalone options with no list or as options of a
 * list already mapped by DatasetParamListImport. When the option belongs to a list, an existing
 * option with the same value is reused instead of creating a duplicate. Every created or reused
 * option is recorded in parameterListOptMapperName, keyed by the backup option id. That same
 * mapper lets a row be skipped when it was already imported and its target option still exists.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.parameterizedtests.ParamTestListOptDBBean;
import com.soldara.raven.repository.parameterizedtests.ParamTestListOptRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = ParamTestListOptDBBean.class)
@RavenComponent
public class ParamTestListOptImport extends AbstractEntityImport {
    private static final Logger LOG = LoggerFactory.getLogger(ParamTestListOptImport.class);

    /**
     * Built once at class load from a fixed prefix plus the bean's table name; package-visible so
     * other imports can resolve option ids through it.
     */
    static final String parameterListOptMapperName = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(ParamTestListOptDBBean.class) + "-new-parameter-list-opt";

    private final ParamTestListOptRepository paramTestListOptRepository;

    public ParamTestListOptImport(ParamTestListOptRepository paramTestListOptRepository) {
        super(ParamTestListOptDBBean.class);
        this.paramTestListOptRepository = paramTestListOptRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }

        Long backUpOptId = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        String value = ClassUtil.safeCast(entityValues.get("VALUE"), String.class).orElse(null);
        Number rank = ClassUtil.safeCast(entityValues.get("RANK"), Number.class).orElse(null);
        // LIST_ID is optional and is not part of the validation below; when it is missing, the
        // option is created without a list.
        Number backUpListId = ClassUtil.safeCast(entityValues.get("LIST_ID"), Number.class).orElse(null);


        if (backUpOptId == null || value == null || rank == null) {
            LOG.error("Incorrect entry: {}, {}, {}", backUpOptId, value, rank);
            return;
        }

        // A row is skipped only when a mapping exists and the mapped option is still in the
        // repository; a mapping to a deleted option lets the row be imported and remapped.
        if (isAlreadyImported(backUpOptId)) return;

        // The backup list id is translated through DatasetParamListImport's new-list mapping; the
        // result is null when LIST_ID is absent or the list was not mapped.
        Integer existingListId = Optional.ofNullable(backUpListId)
                .flatMap(id -> findMappedId(DatasetParamListImport.newParamListKey, Long.valueOf(id.longValue())))
                .map(Long::intValue)
                .orElse(null);

        if (existingListId != null) {
            mapToExistingOrNewOpt(backUpOptId, value, existingListId);
        } else {
            createParamTestListOpt(backUpOptId, value, rank);
        }
    }

    /**
     * A standalone option keeps the backup rank and gets a null list id.
     */
    private void createParamTestListOpt(Long backUpOptId, String value, Number rank) {
        ParamTestListOptDBBean paramTestListOpt = paramTestListOptRepository.create(value,
                rank.intValue(),
                null);
        addMapping(parameterListOptMapperName, backUpOptId, Long.valueOf(paramTestListOpt.getID()));
    }

    /**
     * Matches on exact value, and the first match wins. A new option gets the current option count
     * as its rank, so it goes last: a list with 3 options gives it rank 3. The backup rank is not
     * used on this path.
     */
    private void mapToExistingOrNewOpt(long backUpOptId, String value, int existingListId) {
        List<ParamTestListOptDBBean> existingOpts = paramTestListOptRepository.findByListId(existingListId);
        Optional<ParamTestListOptDBBean> paramTestListOpt = existingOpts.stream()
                .filter(opt -> value.equals(opt.getValue()))
                .findFirst();
        if (!paramTestListOpt.isPresent()) {
            ParamTestListOptDBBean listOpt = paramTestListOptRepository.create(value,
                    existingOpts.size(),
                    existingListId);
            addMapping(parameterListOptMapperName,
                    backUpOptId,
                    Long.valueOf(listOpt.getID()));
        } else {
            addMapping(parameterListOptMapperName,
                    backUpOptId,
                    Long.valueOf(paramTestListOpt.get().getID()));
        }
    }

    /**
     * The mapped id is narrowed to int and widened back to long before the repository lookup.
     */
    private boolean isAlreadyImported(Long backUpOptId) {
        Optional<Long> importedOption = findMappedId(parameterListOptMapperName, backUpOptId);
        return importedOption.isPresent() &&
                paramTestListOptRepository.findById((long) importedOption.get().intValue()).isPresent();
    }
}
