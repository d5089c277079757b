package com.soldara.raven.rest.api.beans.testrun;

/**
 * Interface to export the type and rank of the testruns we need inforation about
 */
public interface RankedType {
    /**
     * This function returns the rank of the testrun
     * @return Returns a integer value with the rank
     */
     public int getRank();

    /**
     * This function returns the type of the testrun
     * @return Returns a String value with the type
     */
     public String getType();
}
