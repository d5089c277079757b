package com.soldara.raven.beans;

public class MessageBeanHiddenMessage extends MessageBean {
    private String hiddenContent;

    public String getHiddenContent() {
        return hiddenContent;
    }

    /**
     * No shorter form here; the severity must always be given.
     */
    public MessageBeanHiddenMessage(String title, String body, String hiddenContent, MessageSeverity severity) {
        super(title, body, severity);
        this.hiddenContent = hiddenContent;
    }
}
