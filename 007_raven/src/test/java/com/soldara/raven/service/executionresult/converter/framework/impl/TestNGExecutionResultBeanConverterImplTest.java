package com.soldara.raven.service.executionresult.converter.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.service.executionresult.converter.impl.ExecutionResultBeanConverterServiceImpl;
import com.soldara.raven.service.executionresult.converter.impl.FileDeserializerImpl;
import com.soldara.raven.service.executionresult.converter.source.FileSource;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A TestNG report as the import runs it: read by the deserializer, then turned into test runs.
 */
public class TestNGExecutionResultBeanConverterImplTest {

    private Locale locale;

    private final TestNGExecutionResultBeanConverterImpl converter = new TestNGExecutionResultBeanConverterImpl(
            null, ConverterFixtures.NATIVE_STATUSES, null, ConverterFixtures.NO_TEST_FOUND);

    @Before
    public void englishNumbers() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private List<TestRunBean> importReport() throws Exception {
        return new ExecutionResultBeanConverterServiceImpl(new FileDeserializerImpl(), null, null, null, null, null,
                converter, null).convertTestNgFile("CALC",
                new FileSource(new File(getClass().getResource("/reports/testng.xml").toURI()))).getTests();
    }

    @Test
    public void importsTestNgReportWithoutConfigurationMethods() throws Exception {
        List<TestRunBean> runs = importReport();
        assertEquals(2, runs.size());
        TestRunBean adds = runs.get(0);
        assertNull(adds.getTestKey());
        assertEquals("a.CalcTest.adds", adds.getTestInfo().getDefinition());
        assertEquals("PASS", adds.getStatus());
        assertEquals("adds", adds.getTestInfo().getSummary());
        assertEquals("CALC", adds.getTestInfo().getProjectKey());
        ContextResultBean result = adds.getResults().get(0);
        assertEquals("S - T(1,2)", result.getName());
        // The report gives a duration of 5, in milliseconds: 5 ms is 5_000_000 ns.
        assertEquals(Long.valueOf(5_000_000L), result.getDuration());
        // Start and finish are kept as UTC instants in ISO form.
        assertEquals("2024-01-02T10:00:00Z", adds.getStart());
        assertEquals("2024-01-02T10:00:01Z", adds.getFinish());
        // the groups a method is in are its labels
        assertEquals(Set.of("smoke"), adds.getTestInfo().getLabels());
        // a failure logs the full stack trace; attributes set requirements and summary
        TestRunBean divides = runs.get(1);
        assertEquals("FAIL", divides.getStatus());
        ContextResultBean failed = divides.getResults().get(0);
        assertEquals("ArithmeticException: by zero", failed.getLog());
        // 1_500_000 ns is 1.5 ms.
        assertEquals(Long.valueOf(1_500_000L), failed.getDuration());
        assertNull(failed.getStartedAt());
        assertEquals("Divide numbers", divides.getTestInfo().getSummary());
        // The keys are sorted so the check does not depend on the order they come in.
        assertEquals("[CALC-1, CALC-2]", new TreeSet<>(divides.getTestInfo().getRequirementKeys()).toString());
    }
}
