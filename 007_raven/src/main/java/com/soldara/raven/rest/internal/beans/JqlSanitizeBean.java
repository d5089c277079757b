/*
 * Carries the result of a JQL sanitization through the REST layer as the JQL text, a message and a
 * State. The three static factories each fix one state. All fields are final, so an instance never
 * changes after it is created.
 */
package com.soldara.raven.rest.internal.beans;

import com.soldara.raven.DoNotObfuscate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This bean encapsulate the JQL Sanitization result
 * 
 */
@XmlRootElement
@DoNotObfuscate
public class JqlSanitizeBean {

    @XmlElement
    private final String jql;

    @XmlElement
    private final String message;

    @XmlElement
    private final State state;

    public final static JqlSanitizeBean error(String jql, String message) {
        return new JqlSanitizeBean(jql, message, State.ERROR);
    }

    public final static JqlSanitizeBean ok(String jql) {
        // An empty string rather than null, so an OK result still has a message value.
        return new JqlSanitizeBean(jql, "", State.OK);
    }

    public final static JqlSanitizeBean sanitized(String jql, String message) {
        return new JqlSanitizeBean(jql, message, State.SANITIZED);
    }

    public JqlSanitizeBean(String jql, String message, State state) {
        this.jql = jql;
        this.message = message;
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public String getJql() {
        return jql;
    }

    public State getState() {
        return state;
    }

    enum State {
        OK, SANITIZED, ERROR
    }

}
