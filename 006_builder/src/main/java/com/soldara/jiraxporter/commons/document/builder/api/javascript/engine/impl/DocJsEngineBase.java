/*
 * Base for the engine wrappers. The constructor runs a script that redefines engine and context,
 * deletes __noSuchProperty__, replaces quit, exit, print, echo, readFully, readLine, load and
 * loadWithNewGlobal with no-op functions and nulls the $ globals, then runs the subclass prefix.
 * The first eval fetches the engine-scope bindings and removes those function names. Every later
 * eval reuses the same bindings, so globals defined by one script stay visible to the next.
 */
package com.soldara.jiraxporter.commons.document.builder.api.javascript.engine.impl;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public abstract class DocJsEngineBase {

    private static final String BLOCK_ACCESS_TO_ENGINE = "Object.defineProperty(this, 'engine', {});"
            + "Object.defineProperty(this, 'context', {});"
            + "delete this.__noSuchProperty__;";
    private static final String BLOCK_EXIT_FUNCTIONS = "var quit=function(){};var exit=function(){};";
    private static final String BLOCK_PRINT_FUNCTIONS = "var print=function(){};var echo = function(){};";
    private static final String BLOCK_READ_FUNCTIONS = "var readFully=function(){};var readLine=function(){};";
    private static final String BLOCK_LOAD_FUNCTIONS = "var load=function(){};var loadWithNewGlobal=function(){};";
    private static final String BLOCK_GLOBAL_OBJECTS = "var $ARG=null;var $ENV=null;var $EXEC=null;"
            + "var $OPTIONS=null;var $OUT=null;var $ERR=null;var $EXIT=null;";

    private final ScriptEngine scriptEngine;
    private Bindings bindings;

    private final String protectedJavascript = BLOCK_ACCESS_TO_ENGINE
            + BLOCK_EXIT_FUNCTIONS
            + BLOCK_PRINT_FUNCTIONS
            + BLOCK_READ_FUNCTIONS
            + BLOCK_LOAD_FUNCTIONS
            + BLOCK_GLOBAL_OBJECTS;

    private boolean isInitialized;

    public DocJsEngineBase(ScriptEngine scriptEngine) throws ScriptException {
        this.scriptEngine = scriptEngine;
        this.scriptEngine.eval(this.protectScript());
        // Bindings are read lazily, after the protection script and prefix have already run.
        isInitialized = false;
    }

    protected void initializeBindings() {
        if (!isInitialized) {
            this.bindings = this.scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
            this.bindings.remove("quit");
            this.bindings.remove("exit");
            this.bindings.remove("load");
            this.bindings.remove("loadWithNewGlobal");
            this.bindings.remove("print");
            this.bindings.remove("echo");
            this.bindings.remove("readFully");
            this.bindings.remove("readLine");
            isInitialized = true;
        }
    }

    protected Object eval(String script) throws ScriptException {
        if (!isInitialized) {
            initializeBindings();
        }
        String expression = script;
        // The replaceAll pattern is a regex, so the leading dot matches the character before
        // toFixed. For example, "5.toFixed(2)" becomes "5 .toFixed(2)", which JavaScript parses as
        // a method call on 5 instead of a malformed decimal.
        if (script.contains(".toFixed")) {
            expression = script.replaceAll(".toFixed", " .toFixed");
        }
        // Evaluating against the shared bindings keeps the effects of one script alive for the
        // next.
        return scriptEngine.eval(expression, this.bindings);
    }

    private String protectScript() {
        return protectedJavascript + getScriptPrefix();
    }

    protected abstract String getScriptPrefix();

    /**
     * Exposes the wrapped engine directly, outside the eval path and its toFixed rewrite.
     */
    public ScriptEngine getScriptEngine() {
        return this.scriptEngine;
    }
}
