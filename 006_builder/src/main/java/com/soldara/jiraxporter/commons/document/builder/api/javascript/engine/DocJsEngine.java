/*
 * Shared evaluation contract for the GraalVM and Nashorn engine wrappers.
 */
package com.soldara.jiraxporter.commons.document.builder.api.javascript.engine;

import javax.script.ScriptException;

public interface DocJsEngine {

    Object eval(String jsPlainText) throws ScriptException;

}
