/*
 * Contract for actions that enable, disable and report a project setting.
 */
package com.soldara.raven.webwork;

public interface ProjectSettingEnabler {

    String doEnable();

    String doDisable();

    boolean isProjectSettingEnabled();

    void setProjectSettingEnabled(boolean enabled);
}
