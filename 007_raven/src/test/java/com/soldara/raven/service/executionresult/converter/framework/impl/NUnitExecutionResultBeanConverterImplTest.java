package com.soldara.raven.service.executionresult.converter.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.service.executionresult.converter.impl.ExecutionResultBeanConverterServiceImpl;
import com.soldara.raven.service.executionresult.converter.impl.FileDeserializerImpl;
import com.soldara.raven.service.executionresult.converter.source.FileSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * NUnit 2 and NUnit 3 reports as the import runs them: read by the deserializer, then turned into test runs.
 */
public class NUnitExecutionResultBeanConverterImplTest {

    private Locale locale;

    private final NUnitExecutionResultBeanConverterImpl converter = new NUnitExecutionResultBeanConverterImpl(
            null, ConverterFixtures.NATIVE_STATUSES, null, null, ConverterFixtures.NO_TEST_FOUND);

    @Before
    public void englishNumbersAndNoIssues() {
        // The default locale is saved and set to US so that numbers in the report read the same on
        // every machine. It is restored after each test.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // a host with no issues: every category is a label
        ComponentAccessor.register(IssueManager.class, (IssueManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IssueManager.class}, (proxy, method, args) -> null));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The report is read from the test resources and converted for project CALC through the same
     * service call the NUnit import uses.
     */
    private List<TestRunBean> importReport(String name) throws Exception {
        return new ExecutionResultBeanConverterServiceImpl(new FileDeserializerImpl(), null, null, null, converter, null,
                null, null).convertNUnitFile("CALC",
                new FileSource(new File(getClass().getResource("/reports/" + name).toURI()))).getTests();
    }

    @Test
    public void importsNUnit3ReportFromNestedSuites() throws Exception {
        List<TestRunBean> runs = importReport("nunit3.xml");
        assertEquals(2, runs.size());
        TestRunBean adds = runs.get(0);
        // No existing Test is found, so the run carries no test key.
        assertNull(adds.getTestKey());
        assertEquals("Ns.T.Adds", adds.getTestInfo().getDefinition());
        assertEquals("Adds", adds.getTestInfo().getSummary());
        assertEquals("FAIL", adds.getStatus());
        ContextResultBean result = adds.getResults().get(0);
        assertEquals("TestCase 1-1 - Adds", result.getName());
        assertEquals("boom at Adds", result.getLog());
        // Durations come out in nanoseconds: 100_000_000 is 0.1 s.
        assertEquals(Long.valueOf(100_000_000L), result.getDuration());
        // a skipped case is to do with its reason as log; the suite's categories are labels
        TestRunBean later = runs.get(1);
        assertEquals("TODO", later.getStatus());
        assertEquals("not now", later.getResults().get(0).getLog());
        assertEquals(Set.of("FAST"), later.getTestInfo().getLabels());
    }

    @Test
    public void importsNUnit2ReportByCaseNameAndTime() throws Exception {
        TestRunBean adds = importReport("nunit2.xml").get(0);
        assertNull(adds.getTestKey());
        assertEquals("Ns.T.Adds", adds.getTestInfo().getDefinition());
        assertEquals("PASS", adds.getStatus());
        // NUnit 2 cases are named by their full name, not by the case-number pattern used for
        // NUnit 3.
        assertEquals("TestCase Ns.T.Adds", adds.getResults().get(0).getName());
        assertEquals(Long.valueOf(100_000_000L), adds.getResults().get(0).getDuration());
    }
}
