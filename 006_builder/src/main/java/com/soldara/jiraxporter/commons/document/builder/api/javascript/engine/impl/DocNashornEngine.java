/*
 * Wraps a Nashorn engine whose class filter exposes no Java class to scripts and adds no script
 * prefix. Its eval turns every failure into a logged message and an empty string.
 */
package com.soldara.jiraxporter.commons.document.builder.api.javascript.engine.impl;

import com.soldara.jiraxporter.commons.document.builder.api.javascript.engine.DocJsEngine;

import java.util.Objects;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocNashornEngine extends DocJsEngineBase implements DocJsEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocNashornEngine.class);

    public DocNashornEngine() throws ScriptException {
        super(new NashornScriptEngineFactory().getScriptEngine(new ClassFilter() {
            @Override
            public boolean exposeToScripts(String s) {

                // Reject everything
                return false;
            }
        }));
    }

    @Override
    protected String getScriptPrefix() {
        // An empty prefix means only the base protection script runs at construction.
        return "";
    }

    @Override
    public Object eval(String script) {
        Object result = null;
        try {
            result = super.eval(script);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return Objects.nonNull(result) ? result.toString() : "";
    }

}
