package com.soldara.raven.beans;

/**
 * Only the builder sets the fields; the no-argument constructor leaves uuid, action and attachment
 * all null.
 */
public class TestStepAttachmentBean {
    private String uuid;
    private AttachmentAction action;
    private AttachmentBean attachment;

    public TestStepAttachmentBean() {
    }

    public String getUuid() {
        return uuid;
    }

    public AttachmentAction getAction() {
        return action;
    }

    public AttachmentBean getAttachment() {
        return attachment;
    }

    public enum AttachmentAction {
        GET, CREATE, DELETE
    }

    /**
     * Fills one bean in place. build returns that same instance every time, so a with call made
     * after build changes a bean already handed out.
     */
    public static class TestStepAttachmentBeanBuilder {
        private final TestStepAttachmentBean bean = new TestStepAttachmentBean();

        public TestStepAttachmentBeanBuilder withUuid(String uuid) {
            bean.uuid = uuid;
            return this;
        }

        public TestStepAttachmentBeanBuilder withAction(AttachmentAction action) {
            bean.action = action;
            return this;
        }

        public TestStepAttachmentBeanBuilder withAttachment(AttachmentBean attachment) {
            bean.attachment = attachment;
            return this;
        }

        public TestStepAttachmentBean build() {
            return bean;
        }
    }
}
