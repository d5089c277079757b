/*
 * Wraps a GraalJS script engine in Nashorn-compatible mode with IO, host access and host class
 * lookup disabled, limited to ECMAScript 2015 syntax. It supplies a script prefix that the base
 * class runs once at construction.
 */
package com.soldara.jiraxporter.commons.document.builder.api.javascript.engine.impl;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;
import com.soldara.jiraxporter.commons.document.builder.api.javascript.engine.DocJsEngine;

import javax.script.ScriptException;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;

public class DocGraalVmEngine extends DocJsEngineBase implements DocJsEngine {

    /**
     * Adds contains and equals to String.prototype only when they are missing, so
     * "abc".contains("b") is true and "1".equals(1) is false under strict equality. It also
     * defines executeExpression, which evaluates its argument.
     */
    private static final String CONST_JS_PREFIX =
            "if (!String.prototype.contains) {" +
                    "    String.prototype.contains = function(element) {" +
                    "        return this.indexOf(element) !== -1;" +
                    "    };" +
                    "}" +
                    "if (!String.prototype.equals){" +
                    "    String.prototype.equals = function(element) {" +
                    "        return this.valueOf() === element;" +
                    "    }" +
                    "}" + "function executeExpression(expr) {" +
                    "     var result = eval(expr);" +
                    "    return result;" +
                    "}";

    public DocGraalVmEngine() throws ScriptException {
        // Turning off engine.WarnInterpreterOnly suppresses the warning GraalJS prints when it
        // runs without a JIT compiler.
        super(GraalJSScriptEngine.create(Engine.newBuilder()
                .option("engine.WarnInterpreterOnly", "false")
                .build(), Context.newBuilder("js")
                .allowIO(false)
                .allowExperimentalOptions(true)
                .option("js.nashorn-compat", "true")
                .allowHostAccess(HostAccess.NONE)
                .allowHostClassLookup(className -> false)
                .option("js.ecmascript-version", "2015")));
    }

    @Override
    protected String getScriptPrefix() {
        return CONST_JS_PREFIX;
    }

    @Override
    public Object eval(String plainJsText) throws ScriptException {
        // Re-exposes the protected base eval as the public DocJsEngine method.
        return super.eval(plainJsText);
    }

}
