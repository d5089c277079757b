/*
 * Writes exported validation results onto imported test runs, one row per handleEntity call. The
 * exported run ID goes through TestRunImport's mapping, the STATUS code becomes a
 * ValidationStatus, and DATA becomes a FailingReason. A row is skipped with a debug log if any of
 * these steps gives nothing, and only a fully resolved row reaches updateResult.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.beans.testruninitalisation.TestCallValidationResult;
import com.soldara.raven.model.TestRunValidationResult;
import com.soldara.raven.repository.TestRunValidationResultsRepository;
import com.soldara.raven.repository.TestRunValidationResultsRepositoryImpl;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestRunValidationResult.class)
@RavenComponent
public class TestRunValidationResultImport extends AbstractEntityImport {

    private static final Logger LOG = LoggerFactory.getLogger(TestRunValidationResultImport.class);

    private final TestRunValidationResultsRepository validationResultsRepository;

    public TestRunValidationResultImport(TestRunValidationResultsRepository validationResultsRepository) {
        super(TestRunValidationResult.class);
        this.validationResultsRepository = validationResultsRepository;
    }

    public void handleEntity(String entityName, Map<String, Object> values) {
        if (!this.handlesEntity(entityName)) return;

        // All four columns are required; safeCast turns a missing or wrongly typed value into
        // null, and such a row is rejected below.
        Long id = ClassUtil.safeCast(values.get("ID"), Long.class).orElse(null);
        Long testRunId = ClassUtil.safeCast(values.get("TEST_RUN_ID"), Long.class).orElse(null);
        Long status = ClassUtil.safeCast(values.get("STATUS"), Long.class).orElse(null);
        String data = ClassUtil.safeCast(values.get("DATA"), String.class).orElse(null);

        if (id == null || testRunId == null || status == null || data == null) {
            LOG.error("Incorrect entry: {}, {}, {}, {}", id, testRunId, status, data);
            return;
        }

        // testRunMapperKey also covers runs that already existed, so these get validation results,
        // unlike in TestRunResultImport.
        Optional<Long> testRunMapping = findMapping(TestRunImport.testRunMapperKey, testRunId);

        if(!testRunMapping.isPresent()) {
            LOG.debug("TestRun {} was not created in the current project import", testRunId);
            return;
        }

        // valueOf returns empty for an unknown code, and that row is skipped.
        Optional<TestRunValidationResultsRepositoryImpl.ValidationStatus> validationStatus =
                TestRunValidationResultsRepositoryImpl.ValidationStatus.valueOf(status.intValue());

        if (!validationStatus.isPresent()) {
            LOG.debug("TestRunValidationStatus {} is incorrect", status);
            return;
        }

        // DATA must be digits only: "12" is parsed and looked up, while "-1", "" or "1a" fail
        // isDigits and give empty.
        Optional<TestCallValidationResult.FailingReason> failingReason = Optional.of(data).filter(NumberUtils::isDigits)
                .map(Integer::parseInt).flatMap(TestCallValidationResult.FailingReason::valueOf);

        if (!failingReason.isPresent()) {
            LOG.debug("Failing reason {} is incorrect", data);
            return;
        }

        // The failing reason is stored as the string form of its numeric value, not as the DATA
        // text.
        validationResultsRepository.updateResult(
                testRunMapping.get().intValue(), validationStatus.get(), String.valueOf(failingReason.get().getValue())
        );
    }

}
