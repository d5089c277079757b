/*
 * Copies TestRunCfMemento rows, each a named, typed, ranked field attached to a test run, into the
 * target instance during project import. handleEntity requires all seven columns and translates
 * the old test run id and field id through mappings that TestRunImport and FieldImport stored
 * earlier. It then loads the new test run, parses the field type and builds the memento through
 * createMemento. Each created memento's new id is stored under fieldMapperName, which
 * TestRunCfValueImport reads, so this table has to be handled before the value table.
 */
package com.soldara.raven.imports.project.ao;

import com.atlassian.jira.exception.ParseException;
import com.atlassian.jira.imports.project.handler.AbortImportException;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.beans.TestRunCfMementoBean;
import com.soldara.raven.imports.project.helper.TableNameSingleton;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.customfields.CustomFieldType2;
import com.soldara.raven.model.customfields.Field;
import com.soldara.raven.model.customfields.TestRunCfMemento;
import com.soldara.raven.repository.TestRunCfMementoRepository;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestRunCfMemento.class)
@RavenComponent
public class TestRunCfMementoImport extends AbstractEntityImport {
    private static final Logger log = LoggerFactory.getLogger(TestRunCfMementoImport.class);

    /**
     * Although it carries the Field table name, this mapper holds old memento ID to new memento ID
     * pairs, and TestRunCfValueImport looks values up through it.
     */
    static final String fieldMapperName = "com.soldara.plugins.xray"
            + TableNameSingleton.getInstance().getTableName(Field.class) + "-test-run-cf-memento";

    private final TestRunCfMementoRepository mementoRepository;
    private final TestRunRepository testRunRepository;

    public TestRunCfMementoImport(TestRunCfMementoRepository mementoRepository, TestRunRepository testRunRepository) {
        super(TestRunCfMemento.class);
        this.mementoRepository = mementoRepository;
        this.testRunRepository = testRunRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues) throws ParseException, AbortImportException {
        if (!handlesEntity(entityName)) {
            return;
        }

        Long id = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        String fieldId = ClassUtil.safeCast(entityValues.get("FIELD_ID"), String.class).orElse(null);
        String name = ClassUtil.safeCast(entityValues.get("NAME"), String.class).orElse(null);
        String type = ClassUtil.safeCast(entityValues.get("TYPE"), String.class).orElse(null);
        Long rank = ClassUtil.safeCast(entityValues.get("RANK"), Long.class).orElse(null);
        Boolean required = ClassUtil.safeCast(entityValues.get("REQUIRED"), Boolean.class).orElse(null);
        Long testRunId = ClassUtil.safeCast(entityValues.get("TEST_RUN_ID"), Long.class).orElse(null);

        // Every column is required; a single null, such as a missing RANK, logs the whole row and
        // skips it.
        if (Stream.of(id, fieldId, name, type, rank, required, testRunId).anyMatch(Objects::isNull)) {
            log.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}", id, fieldId, name, type, rank, required, testRunId);
            return;
        }

        // A run missing from the mapping was not created in this import, so the row is only logged
        // at debug level.
        Optional<Long> mappedTestRunId = findMappedId(TestRunImport.testRunMapperKey, testRunId);

        if(!mappedTestRunId.isPresent()) {
            log.debug("TestRun CF memento with backup id={} and with testRunId={} will not be created because the Test Run was no created in the current project import",
                    id, testRunId);
            return;
        }

        // FIELD_ID is text and is parsed as a long for the lookup; a non-numeric value makes
        // Long.parseLong throw NumberFormatException out of handleEntity.
        Optional<Long> mappedFieldId = findMappedId(FieldImport.fieldKey, Long.parseLong(fieldId));

        if(!mappedFieldId.isPresent()) {
            log.debug("TestRun CF memento with backup id={} and with fieldId={}, will not be created because the Field was no created in the current project import",
                    id, fieldId);
            return;
        }

        // The mapped Long is narrowed to int for getById, and a null result is logged as an error.
        Optional<TestRun> testRun = Optional.ofNullable(testRunRepository.getById(mappedTestRunId.get().intValue()));
        if(!testRun.isPresent()) {
            log.error("Invalid test run {}.", mappedTestRunId.get());
            return;
        }

        // The stored TYPE text has to convert through CustomFieldType2.fromValue; otherwise the
        // row is logged and dropped.
        Optional<CustomFieldType2> fieldType = CustomFieldType2.fromValue(type).optional();
        if(!fieldType.isPresent()) {
            log.error("Invalid field type {}.", type);
            return;
        }

        // The new field id goes back to text for the bean, so FIELD_ID "17" mapped to 23 is stored
        // as "23"; the id mapping is only written when create returns a memento.
        createMemento(mappedFieldId.get().toString(), name, fieldType.get(), rank, required, testRun.get())
                .ifPresent(m -> storeMappedId(fieldMapperName, id, m.getID()));
    }

    /**
     * Returns the repository's Optional unchanged, so an empty result means the caller stores no
     * mapping.
     */
    private Optional<TestRunCfMemento> createMemento(String fieldId, String name, CustomFieldType2 type, Long rank, Boolean required, TestRun testRun) {
        TestRunCfMementoBean memento = TestRunCfMementoBean.builder()
                .withFieldId(fieldId)
                .withRank(rank)
                .withRequired(required)
                .withType(type)
                .withName(name)
                .withTestRun(testRun)
                .build();

        return mementoRepository.create(memento);
    }
}
