/*
 * Recreates parameter mementos, each a NAME with an optional VALUE, from backup rows. Each old id
 * is mapped to the new memento id under newMementoKey, which DatasetParamMementoIterationImporter
 * reads. Rows without ID or NAME are logged and dropped. Rows whose mapping already points at an
 * existing memento are skipped, so re-running the import does not duplicate them.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.parameterizedtests.ParamMemento;
import com.soldara.raven.parameterizedtest.dataset.bean.DatasetParameter;
import com.soldara.raven.repository.parameterizedtests.ParamMementoRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = ParamMemento.class)
@RavenComponent
public class DatasetParamMementoImporter extends AbstractEntityImport {

    private static final Logger logger = LoggerFactory.getLogger(DatasetParamMementoImporter.class);
    private final ParamMementoRepository paramMementoRepository;
    /**
     * Package-visible mapping key built from the memento table name.
     */
    static final String newMementoKey = "com.soldara.plugins.xray" + TableNameSingleton.getInstance().getTableName(ParamMemento.class) + "-param-memento";

    public DatasetParamMementoImporter(ParamMementoRepository paramMementoRepository) {
        super(ParamMemento.class);
        this.paramMementoRepository = paramMementoRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> attributes)
        throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }
        Long id = ClassUtil.safeCast(attributes.get("ID"), Long.class).orElse(null);
        String name = ClassUtil.safeCast(attributes.get("NAME"), String.class).orElse(null);
        // VALUE is not required; a null value goes unchanged into the new DatasetParameter.
        String value = ClassUtil.safeCast(attributes.get("VALUE"), String.class).orElse(null);

        if (id == null || name == null) {
            logger.error("Incorrect entry: {}, {}", id, name);
            return;
        }
        if (isAlreadyImported(id)) {
            return;
        }
        // The mapping is saved only when the repository returns the created memento. An empty
        // result leaves the old id unmapped, so later iteration links to it are skipped.
        paramMementoRepository.create(new DatasetParameter(name, value, -1))
            .map(ParamMemento::getID)
            .ifPresent(newId -> saveMapping(newMementoKey, id, newId));
    }

    private boolean isAlreadyImported(Long id) {
        // A mapping that points at a memento which no longer exists counts as not imported, so the
        // row is created again.
        final Optional<Long> oNewId = findMappedId(newMementoKey, id);
        return oNewId.isPresent() && paramMementoRepository.exists(oNewId.get());
    }

}
