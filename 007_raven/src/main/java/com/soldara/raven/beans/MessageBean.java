package com.soldara.raven.beans;

public class MessageBean {
    private String title;
    private String body;
    private MessageSeverity severity;

    public MessageBean(String title, String body, MessageSeverity severity) {
        this.title = title;
        this.body = body;
        this.severity = severity;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public MessageSeverity getSeverity() {
        return severity;
    }

    /**
     * The two-argument form defaults to ERROR.
     */
    public MessageBean(String title, String body) {
        this(title, body, MessageSeverity.ERROR);
    }

    /**
     * Declared from most to least severe.
     */
    public enum MessageSeverity {
        ERROR, WARNING, INFO
    }
}
