/*
 * Contract for turning stored attachments into REST AttachmentBean views. Attachments are either
 * looked up by the owning test run, test step result or test step (or the step's bare id), or
 * converted from attachments already in hand.
 */
package com.soldara.raven.rest.api.attachment.beans;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.beans.AttachmentBean;
import com.soldara.raven.model.Attachment;
import com.soldara.raven.model.TestRun;
import com.soldara.raven.model.TestStep;
import com.soldara.raven.model.TestStepResult;

import java.util.List;
import java.util.Optional;

@RavenComponent
public interface AttachmentBeanFactory {

    List<AttachmentBean> getBeansForTestRun(TestRun testRun);

    List<AttachmentBean> getBeansForTestStepResult(TestStepResult testStepResult);

    List<AttachmentBean> getBeansForTestStep(TestStep testStep);

    List<AttachmentBean> getBeansForTestStepId(int testStepId);

    List<AttachmentBean> toBeans(List<Attachment> attachments);

    Optional<AttachmentBean> toBean(Attachment attachment);

}
