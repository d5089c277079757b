package com.soldara.raven.service.executionresult.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.atlassian.jira.startup.InMemoryI18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.soldara.raven.beans.execution.ExecutionResultBean;
import com.soldara.raven.exception.ExtensionException;
import com.soldara.raven.rest.api.v1.imports.beans.ImportRequest;
import com.soldara.raven.service.executionresult.BeanValidatorService;
import com.soldara.raven.service.executionresult.ExecutionFramework;
import com.soldara.raven.service.executionresult.converter.impl.ExecutionResultBeanConverterServiceImpl;
import com.soldara.raven.service.executionresult.converter.impl.FileDeserializerImpl;
import com.soldara.raven.service.impl.result.ImportExecutionResult;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

/**
 * The import of execution results refuses, before anything is created, what it cannot read.
 */
public class ImportExecutionResultsServiceImplTest {

    /**
     * With no texts loaded, the i18n helper gives the key back as the message, so the tests
     * compare against the key itself.
     */
    private static final String UNREADABLE = "import-exec-results.error.erros-deserializing-file";

    /** Only reading is here: creating the execution, tests and runs needs the host and its database. */
    private final ImportExecutionResultsServiceImpl service = new ImportExecutionResultsServiceImpl(
            new ExecutionResultBeanConverterServiceImpl(new FileDeserializerImpl(), null, null, null, null, null, null,
                    null),
            null, null, null, null, null, null, null, null, new InMemoryI18nHelper(Locale.ENGLISH, new Properties()),
            null, null);

    /**
     * No optional capability is switched on, so only the basic reading rules apply.
     */
    private final EnumSet<BeanValidatorService.Capability> options = EnumSet.noneOf(BeanValidatorService.Capability.class);

    @Test
    public void refusesAnUploadWhoseExtensionTheFrameworkDoesNotRead() {
        // The proxy answers only getName, with "results.json"; every other method gives null. The
        // test can only pass if the name alone decides the refusal.
        FilePart upload = (FilePart) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FilePart.class},
                (proxy, method, args) -> "getName".equals(method.getName()) ? "results.json" : null);
        try {
            service.importResultsFromPart(upload, new ImportRequest(), ExecutionFramework.JUNIT, options);
            fail("a JSON file is no JUnit report");
        } catch (ExtensionException e) {
            // The exact wording is pinned, with the supported extensions of the framework listed
            // in brackets.
            assertEquals("Invalid extension for JUNIT framework. Supported extension(s): [xml]", e.getMessage());
        }
    }

    @Test
    public void refusesAFileThatNoFrameworkOfItsFormatReads() throws Exception {
        File broken = new File(getClass().getResource("/reports/broken.xml").toURI());
        // The same unreadable report is refused under "junit" and under "mstest", with one message
        // and no other errors.
        ImportExecutionResult result = service.importResultsFromFile("junit", broken, new ImportRequest(), options);
        assertEquals("[" + UNREADABLE + "]", result.getErrorCollection().getErrorMessages().toString());
        ImportExecutionResult unknown = service.importResultsFromFile("mstest", broken, new ImportRequest(), options);
        assertEquals("[" + UNREADABLE + "]", unknown.getErrorCollection().getErrorMessages().toString());
    }

    @Test
    public void stopsAtTheErrorsMetWhileReading() {
        // An error already on the read bean ends the import before anything is created. It comes
        // back word for word as the result's only message.
        ExecutionResultBean read = new ExecutionResultBean();
        read.addError("Test CALC-1 was given twice");
        ImportExecutionResult result = service.importResultBean(read, new ImportRequest(), options);
        assertEquals("[Test CALC-1 was given twice]", result.getErrorCollection().getErrorMessages().toString());
    }
}
