package com.soldara.raven.customfield.bean;

import com.soldara.raven.DoNotObfuscate;

import org.apache.commons.lang3.StringUtils;

/**
 * The requirement status for one version (or test plan) with the number of tests in each status, as shown
 * by the requirement status custom field.
 */
@DoNotObfuscate
public class RequirementStatusBean {

    private final String version;
    private final String status;
    private final String label;
    private final String color;
    private final int ok;
    private final int nok;
    private final int notRun;
    private final int unknown;

    /**
     * The status is the name of the requirement status constant, and the label and color belong to
     * it. The four counts are numbers of tests.
     */
    public RequirementStatusBean(String version, String status, String label, String color, int ok, int nok, int notRun, int unknown) {
        this.version = version;
        this.status = status;
        this.label = label;
        this.color = color;
        this.ok = ok;
        this.nok = nok;
        this.notRun = notRun;
        this.unknown = unknown;
    }

    public String getVersion() {
        return version;
    }

    /** The name of the requirement status constant. */
    public String getStatus() {
        return status;
    }

    public String getLabel() {
        return label;
    }

    public String getColor() {
        return color;
    }

    public int getOk() {
        return ok;
    }

    public int getNok() {
        return nok;
    }

    public int getNotRun() {
        return notRun;
    }

    public int getUnknown() {
        return unknown;
    }

    /** "version: label", or the label alone when there is no version. */
    @Override
    public String toString() {
        // isEmpty covers both null and "", so a bean without a version shows only its label. For
        // example, version "1.0" with label "OK" gives "1.0: OK".
        return StringUtils.isEmpty(version) ? label : version + ": " + label;
    }
}
