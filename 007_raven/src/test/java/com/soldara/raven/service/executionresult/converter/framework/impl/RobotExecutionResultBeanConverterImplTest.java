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

import org.junit.Test;

/**
 * A Robot Framework report as the import runs it: read by the deserializer, then turned into test runs, one
 * result row per keyword.
 */
public class RobotExecutionResultBeanConverterImplTest {

    /**
     * The constructor takes a status manager twice, and both get the native statuses.
     */
    private final RobotExecutionResultBeanConverterImpl converter = new RobotExecutionResultBeanConverterImpl(
            ConverterFixtures.NATIVE_STATUSES, null, null, null, null, ConverterFixtures.NO_TEST_FOUND,
            ConverterFixtures.NATIVE_STATUSES);

    private List<TestRunBean> importReport() throws Exception {
        return new ExecutionResultBeanConverterServiceImpl(new FileDeserializerImpl(), null, null, null, null, converter,
                null, null).convertRobotFile("WEB",
                new FileSource(new File(getClass().getResource("/reports/robot.xml").toURI()))).getTests();
    }

    @Test
    public void importsRobotReportAsOneRunPerTestNamedBySuitePath() throws Exception {
        List<TestRunBean> runs = importReport();
        assertEquals(2, runs.size());
        TestRunBean login = runs.get(0);
        assertNull(login.getTestKey());
        // The definition joins the suite path and the test name with dots.
        assertEquals("Outer.Inner.Login", login.getTestInfo().getDefinition());
        assertEquals("Login", login.getTestInfo().getSummary());
        assertEquals("WEB", login.getTestInfo().getProjectKey());
        assertEquals("FAIL", login.getStatus());
        // The test's error message becomes the run's comment.
        assertEquals("Boom", login.getComment());
        assertEquals("PASS", runs.get(1).getStatus());
        // one row per keyword, indented by depth and timed in nanoseconds
        List<ContextResultBean> rows = login.getResults();
        assertEquals(3, rows.size());
        assertEquals("Open", rows.get(0).getName());
        // 1_500_000_000 ns is 1.5 s.
        assertEquals(Long.valueOf(1_500_000_000L), rows.get(0).getDuration());
        assertEquals("Check", rows.get(1).getName());
        // Compare sits one level below Check, so its name is indented by three spaces.
        assertEquals("   Compare", rows.get(2).getName());
        assertEquals("FAIL", rows.get(2).getStatus());
        assertEquals("wrong", rows.get(2).getLog());
    }
}
