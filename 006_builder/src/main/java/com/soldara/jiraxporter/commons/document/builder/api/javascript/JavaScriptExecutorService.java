/*
 * Evaluates JavaScript text on a cached thread pool with a five-second limit and returns the
 * result as a string. The first call picks the engine: GraalVM is tried first, and Nashorn is used
 * if GraalVM cannot be built or fails a trivial test expression. The chosen engine is then reused,
 * so script state can carry over between calls. Interruption, script errors and timeouts are
 * logged and give an empty string.
 */
package com.soldara.jiraxporter.commons.document.builder.api.javascript;

import com.soldara.jiraxporter.commons.document.builder.api.javascript.engine.DocJsEngine;
import com.soldara.jiraxporter.commons.document.builder.api.javascript.engine.impl.DocGraalVmEngine;
import com.soldara.jiraxporter.commons.document.builder.api.javascript.engine.impl.DocNashornEngine;
import com.soldara.jiraxporter.commons.document.builder.api.mapping.utils.XporterBuilderUtils;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaScriptExecutorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JavaScriptExecutorService.class);

    private final ExecutorService executorService = Executors.newCachedThreadPool();

    private DocJsEngine docJsEngine;

    public String executeJavascript(String javascript) {
        LOGGER.info("Execute Javascript: {}", javascript);
        if (docJsEngine == null) {
            initializeEngine();
        }
        // Starting from "" means every caught failure below returns the empty string.
        Object result = "";
        Callable<Object> callable = () -> docJsEngine.eval(XporterBuilderUtils.correctQuotes(javascript));

        Future<Object> f = executorService.submit(callable);
        try {
            result = f.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.debug("Error executing javascript", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOGGER.debug("Error executing javascript", e);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the pool thread still running the script, and the caller
            // returns at once.
            f.cancel(true);
            LOGGER.debug("Javascript execution cancelled due to timeout", e);
        }
        // A null evaluation result also becomes "".
        return Objects.nonNull(result) ? result.toString() : "";
    }

    private void initializeEngine() {
        LOGGER.info("Initializing the JavaScript Engine.");
        try {
            docJsEngine = new DocGraalVmEngine();
            // Any exception from building or test-evaluating GraalVM, checked or not, switches to
            // Nashorn.
            docJsEngine.eval("1==1");
            LOGGER.info("GraalVM Engine will be used as JavaScript Engine.");
        } catch (Exception e) {
            try {
                docJsEngine = new DocNashornEngine();
                docJsEngine.eval("1==1");
            } catch (ScriptException ex) {
                LOGGER.error("Unable to load the script engine.");
                // If Nashorn also fails, this unchecked exception leaves executeJavascript to the
                // caller.
                throw new RuntimeException(ex);
            }
            LOGGER.info("Nashorn Engine will be used as JavaScript Engine.");
        }
    }

    public void shutdownExecuterService() {
        // After this, further submit calls throw RejectedExecutionException, which
        // executeJavascript does not catch.
        executorService.shutdownNow();
    }
}
