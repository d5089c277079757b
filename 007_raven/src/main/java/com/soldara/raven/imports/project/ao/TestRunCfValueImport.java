/*
 * Copies test run custom field values into the target instance and attaches each one to the
 * memento that TestRunCfMementoImport created and recorded under its fieldMapperName. Values whose
 * memento was not created in this import are skipped with a debug log.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.model.customfields.TestRunCfValue;
import com.soldara.raven.repository.TestRunCfMementoRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestRunCfValue.class)
@RavenComponent
public class TestRunCfValueImport extends AbstractEntityImport {

    private static final Logger log = LoggerFactory.getLogger(TestRunCfValueImport.class);

    private final TestRunCfMementoRepository mementoRepository;

    public TestRunCfValueImport(TestRunCfMementoRepository mementoRepository) {
        super(TestRunCfValue.class);
        this.mementoRepository = mementoRepository;
    }

    @Override
    public void handleEntity(String tableName, Map<String, Object> values) throws ParseException, AbortImportException {
        if (!handlesEntity(tableName)) {
            return;
        }

        Long id = ClassUtil.safeCast(values.get("ID"), Long.class).orElse(null);
        Long mementoId = ClassUtil.safeCast(values.get("TEST_RUN_CF_MEMENTO_ID"), Long.class).orElse(null);
        String value = ClassUtil.safeCast(values.get("VALUE"), String.class).orElse(null);

        // Only ID and TEST_RUN_CF_MEMENTO_ID are required; a null VALUE is passed on to
        // createValue as it is.
        if (Stream.of(id, mementoId).anyMatch(Objects::isNull)) {
            log.error("Incorrect entry: {}, {}, {}", id, mementoId, value);
            return;
        }

        // The old memento id is translated here, so a value is only kept if its memento row was
        // handled earlier in the same import.
        Optional<Long> mappedMementoId = findMappedId(TestRunCfMementoImport.fieldMapperName, mementoId);
        if(!mappedMementoId.isPresent()) {
            log.debug("Test Run CF Value with backup id={} and testRunCFMementoId={} will not be created because Test Run CF Memento was not created in the current import",
                    id, mementoId);
            return;
        }

        // The new memento id is narrowed to int, and no mapping is stored for the value's own ID.
        mementoRepository.createValue(mappedMementoId.get().intValue(), value);
    }
}
