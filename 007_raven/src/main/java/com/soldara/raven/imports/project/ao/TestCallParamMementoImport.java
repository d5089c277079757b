/*
 * Links an imported test call memento to an imported parameter memento, translating both old ids
 * through the mappings recorded by TestCallMementoImport and DatasetParamMementoImporter. Those
 * importers must therefore have handled their rows first. No mapping is recorded for the link row
 * itself.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.modulartests.TestCallParamMem;
import com.soldara.raven.repository.modulartests.TestCallMementoRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestCallParamMem.class)
@RavenComponent
public class TestCallParamMementoImport extends AbstractAoEntityImport
{
    private static final Logger log = LoggerFactory.getLogger(TestCallParamMementoImport.class);

    private final TestCallMementoRepository testCallMementoRepository;

    public TestCallParamMementoImport(TestCallMementoRepository testCallMementoRepository) {
        super(TestCallParamMem.class);
        this.testCallMementoRepository = testCallMementoRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues)
    {
        if (!handlesEntity(entityName)) return;

        Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        Long TEST_CALL_MEM_ID = ClassUtil.safeCast(entityValues.get("TEST_CALL_MEM_ID"), Long.class).orElse(null);
        Long PARAM_MEMENTO_ID = ClassUtil.safeCast(entityValues.get("PARAM_MEMENTO_ID"), Long.class).orElse(null);

        // All three columns are required; a missing or non-Long value makes the row an error, and
        // it is skipped.
        if (id == null || TEST_CALL_MEM_ID == null || PARAM_MEMENTO_ID == null)
        {
            log.error("Incorrect entry: {}, {}, {}", id, TEST_CALL_MEM_ID, PARAM_MEMENTO_ID);
            return;
        }

        // An unmapped memento here is logged at error level and the row is dropped, because the
        // link needs both ends.
        Optional<Long> testCallMemento = findNewId(TestCallMementoImport.tableName, TEST_CALL_MEM_ID);
        if (!testCallMemento.isPresent())
        {
            log.error("TestCallMemento not found on this import: {}", TEST_CALL_MEM_ID);
            return;
        }
        Optional<Long> testParamMemento = findNewId(DatasetParamMementoImporter.newMementoKey, PARAM_MEMENTO_ID);
        if (!testParamMemento.isPresent())
        {
            log.error("ParamMemento not found on this import: {}", PARAM_MEMENTO_ID);
            return;
        }

        // The link is made with the new ids only; the row's own old ID serves just for validation
        // and logging.
        testCallMementoRepository.addParamMemento(
                testCallMemento.get(),
                testParamMemento.get());
    }
}
