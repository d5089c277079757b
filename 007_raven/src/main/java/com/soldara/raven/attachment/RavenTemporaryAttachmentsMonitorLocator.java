/*
 * Supplies the session's temporary-attachments monitor; passing true allows creating one when
 * missing.
 */
package com.soldara.raven.attachment;

import com.soldara.raven.RavenComponent;

@RavenComponent
public interface RavenTemporaryAttachmentsMonitorLocator {

    RavenTemporaryAttachmentsMonitor getMonitor(boolean isInCreatePhase);
}
