package com.soldara.raven.service.executionresult.converter.framework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soldara.raven.beans.execution.ContextResultBean;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.beans.execution.TestRunBean;
import com.soldara.raven.service.executionresult.converter.ExecutionResultBeanConverterService;
import com.soldara.raven.service.executionresult.converter.impl.ExecutionResultBeanConverterServiceImpl;
import com.soldara.raven.service.executionresult.converter.impl.FileDeserializerImpl;
import com.soldara.raven.service.executionresult.converter.source.ReportSource;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An xUnit report as the import runs it: read by the deserializer, then turned into test runs.
 */
public class XUnitExecutionResultConverterImplTest {

    private Locale locale;

    private final XUnitExecutionResultConverterImpl converter = new XUnitExecutionResultConverterImpl(
            ConverterFixtures.NO_TEST_FOUND, null, null, ConverterFixtures.NATIVE_STATUSES);

    /**
     * Only the xUnit converter is given. The service's other converters are null and are not
     * reached by the xUnit import.
     */
    private final ExecutionResultBeanConverterService service = new ExecutionResultBeanConverterServiceImpl(
            new FileDeserializerImpl(), null, null, null, null, null, null, converter);

    @Before
    public void englishNumbers() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static ReportSource report(String name) {
        return new ReportSource() {
            @Override
            public Optional<InputStream> getInputStream() {
                // With ofNullable, a missing resource gives an empty Optional rather than a null
                // stream.
                return Optional.ofNullable(XUnitExecutionResultConverterImplTest.class.getResourceAsStream("/reports/" + name));
            }

            @Override
            public String getFileName() {
                return name;
            }
        };
    }

    @Test
    public void importsXUnitReportAsOneRunPerTestMethod() {
        ExecutionResultBean result = service.convertXUnitFile("CALC", report("xunit.xml"));

        assertEquals(2, result.getTests().size());
        TestRunBean adds = result.getTests().get(0);
        assertEquals("Adds", adds.getTestInfo().getSummary());
        assertEquals("Ns.CalcTests.Adds", adds.getTestInfo().getDefinition());
        assertEquals("CALC", adds.getTestInfo().getProjectKey());
        // one passing and one failing data row: the run fails
        assertEquals("FAIL", adds.getStatus());
        // Rows follow the order of the report, and the second one is the failing row.
        ContextResultBean secondRow = adds.getResults().get(1);
        assertEquals("Calc collection Adds(x: 2)", secondRow.getName());
        assertEquals("expected 3 at Adds", secondRow.getLog());
        // 500_000_000 ns is 0.5 s.
        assertEquals(Long.valueOf(500_000_000L), secondRow.getDuration());
        // A passing row carries no log.
        assertNull(adds.getResults().get(0).getLog());
        // a skipped test is to do, with its output as log and no duration
        TestRunBean divides = result.getTests().get(1);
        assertEquals("TODO", divides.getStatus());
        assertEquals("not yet", divides.getResults().get(0).getLog());
        assertNull(divides.getResults().get(0).getDuration());
    }

    @Test
    public void keepsRequirementsAndLabelsOfTraits() {
        // The report is read without the service so the assembly can be changed before it is
        // converted.
        com.soldara.raven.beans.xunit.AssemblyBean assembly =
                new FileDeserializerImpl().readXUnitAssemblies(report("xunit.xml")).get(0);
        // only the second row, which carries the traits
        assembly.getCollections().get(0).getTests().remove(0);
        // With the first row removed, the run is built from the trait-carrying row alone, which
        // gives one requirement key and two labels.
        TestRunBean adds = converter.convert("CALC", Arrays.asList(assembly)).getTests().get(0);
        assertEquals("[CALC-1]", adds.getTestInfo().getRequirementKeys().toString());
        assertEquals(2, adds.getTestInfo().getLabels().size());
    }
}
