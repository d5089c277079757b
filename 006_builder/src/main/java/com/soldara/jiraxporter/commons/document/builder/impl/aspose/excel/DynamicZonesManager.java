/*
 * Tracks rectangular zones within a sheet by their start (Xi, Yi) and end (Xf, Yf) corners and
 * their complete flag. Incomplete zones are found by their start column, and adding a zone
 * replaces the first incomplete zone with the same Xi. Containment checks look only at completed
 * zones.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel;

import com.aspose.cells.Range;
import com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.zone.DynamicZone;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicZonesManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicZonesManager.class);
    /**
     * Kept in insertion order; lookups return the first match found.
     */
    private List<DynamicZone> zones;

    public DynamicZonesManager() {
        this.zones = new ArrayList<DynamicZone>();
    }

    //TODO: Add method do search if current range (x,y) is inside an existing zone
    public boolean exists(Range range){

        return false;
    }

    /**
     * At most one zone is replaced per call: only the first incomplete zone whose Xi equals the
     * new zone's is removed, and Yi plays no part.
     */
    public void add(DynamicZone newZone) {

        DynamicZone zoneToupdate;

        LOGGER.debug("Adding zone: {}", newZone);

        zoneToupdate = get(newZone.getXi(), newZone.getYi());

        if(zoneToupdate != null){
            zones.remove(zoneToupdate);

        }

        zones.add(newZone);

        LOGGER.debug("Zone added.");

    }

    /**
     * Checks inclusive bounds against completed zones only. For a zone from (2,3) to (5,8), the
     * point (5,8) is inside and (6,3) is not.
     */
    public boolean inside(int x, int y) {

        boolean notBeforeStart;
        boolean notAfterEnd;

        LOGGER.debug("Inside: x: {}, y: {}", x, y);

        for(DynamicZone currZone : zones){

            notBeforeStart = (x>=currZone.getXi() && y>=currZone.getYi());
            notAfterEnd = (x <= currZone.getXf() && y <= currZone.getYf());

            if (currZone.isComplete() && notBeforeStart  && notAfterEnd)
                return true;

        }

        return false;

    }

    /**
     * Matches the first incomplete zone with the same start column and the same width xf - x; y
     * and yf are logged but not compared.
     */
    public DynamicZone get(int x, int y, int xf, int yf){

        LOGGER.debug("Getting zone:  x: {} ,y: {}",x,y);

        LOGGER.debug("Getting zone:  xf: {} ,yf: {} ",xf,yf);

        for(DynamicZone currZone : zones){

            if(!currZone.isComplete() && (currZone.getXi()==x) && ((currZone.getXf() - currZone.getXi()) == (xf - x))){

                return currZone;

            }


        }
        return null;
    }

    /**
     * Ignores y and returns the first incomplete zone whose start column equals x, or null.
     */
    public DynamicZone get(int x, int y){

        LOGGER.debug("Getting zone:  x: {} ,y: {}",x,y);

        for(DynamicZone currZone : zones){

            if(!currZone.isComplete() && (currZone.getXi()==x) ){

                return currZone;

            }


        }
        return null;
    }

    /**
     * Returns a new list, so callers can change it without affecting the manager; the zone objects
     * themselves are shared.
     */
    public List<DynamicZone> getZones() {
        return new ArrayList<DynamicZone>(zones);
    }
}
