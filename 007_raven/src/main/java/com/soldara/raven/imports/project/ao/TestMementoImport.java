/*
 * Attaches a test memento, holding a test's type, key, summary and type-specific details, to an
 * imported test run. The target run is found by looking up the memento's old ID under
 * TestRunImport.oldMementoMapperKey, so that mapping must exist before these rows are handled. The
 * legacy TYPE string selects the TestMementoBean constructor that is used.
 */
package com.soldara.raven.imports.project.ao;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.RavenTargetClass;
import com.soldara.raven.beans.TestMementoBean;
import com.soldara.raven.model.ScenarioType;
import com.soldara.raven.model.TestMemento;
import com.soldara.raven.model.TestType;
import com.soldara.raven.repository.TestRunRepository;
import com.soldara.raven.util.ClassUtil;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RavenTargetClass(targetClass = TestMemento.class)
@RavenComponent
public class TestMementoImport extends AbstractAoEntityImport
{
    private static final Logger log = LoggerFactory.getLogger(TestMementoImport.class);

    private final TestRunRepository testRunRepository;

    public TestMementoImport(TestRunRepository testRunRepository) {
        super(TestMemento.class);
        this.testRunRepository = testRunRepository;
    }

    @Override
    public void handleEntity(String entityName, Map<String, Object> entityValues)
    {
        if (!handlesEntity(entityName)) return;

        final String CUCUMBER_STEPS = ClassUtil.safeCast(entityValues.get("CUCUMBER_STEPS"), String.class).orElse(null);
        final String CUCUMBER_TYPE = ClassUtil.safeCast(entityValues.get("CUCUMBER_TYPE"), String.class).orElse(null);
        final String GENERIC_PATH = ClassUtil.safeCast(entityValues.get("GENERIC_PATH"), String.class).orElse(null);
        final Long ID = ClassUtil.safeCast(entityValues.get("ID"), Long.class).orElse(null);
        final String KEY = ClassUtil.safeCast(entityValues.get("KEY"), String.class).orElse(null);
        final String SUMMARY = ClassUtil.safeCast(entityValues.get("SUMMARY"), String.class).orElse(null);
        final String TYPE = ClassUtil.safeCast(entityValues.get("TYPE"), String.class).orElse(null);

        // ID, KEY and TYPE are required; CUCUMBER_STEPS, CUCUMBER_TYPE, GENERIC_PATH and SUMMARY
        // may be null and are passed on as they are.
        if (ID == null || KEY == null || TYPE == null)
        {
            log.error("Incorrect entry: {}, {}, {}, {}, {}, {}, {}", CUCUMBER_STEPS, CUCUMBER_TYPE, GENERIC_PATH, ID, KEY, SUMMARY, TYPE);
            return;
        }

        final TestType kind = TestType.getKindByLegacyName(TYPE);

        // The value found is a test run id, not a memento id: the run is what receives the
        // memento.
        Optional<Long> id = findNewId(TestRunImport.oldMementoMapperKey, ID);

        // This return comes before the switch, so an unmapped row of an unsupported type is
        // dropped quietly instead of throwing.
        if (!id.isPresent()) return;

        final TestMementoBean testMementoBean;

        // MANUAL keeps type, key and summary. CUCUMBER adds the scenario type and steps. GENERIC,
        // OTHER and NONE pass the kind and the generic path, and any other kind throws
        // NotImplementedException.
        switch (kind)
        {
            case MANUAL:
                testMementoBean = new TestMementoBean(TYPE, KEY, SUMMARY);
                break;
            case CUCUMBER:
                testMementoBean = new TestMementoBean(TYPE, KEY, SUMMARY, toScenarioType(CUCUMBER_TYPE), CUCUMBER_STEPS);
                break;
            case GENERIC:
            case OTHER:
            case NONE:
                testMementoBean = new TestMementoBean(TYPE, kind, KEY, SUMMARY, GENERIC_PATH);
                break;
            default:
                throw new NotImplementedException("Unsupported import for test memento of type " + kind.name());
        }

        testRunRepository.addTestMemento(id.get().intValue(), testMementoBean);
    }

    /**
     * Matches the two exact strings first and hands any other value, null included, to
     * ScenarioType.forName.
     */
    private ScenarioType toScenarioType(String scenario)
    {
        if (StringUtils.equals("SCENARIO_OUTLINE", scenario))
        {
            return ScenarioType.SCENARIO_OUTLINE;
        } else if (StringUtils.equals("SCENARIO", scenario))
        {
            return ScenarioType.SCENARIO;
        } else
        {
            return ScenarioType.forName(scenario);
        }
    }
}
