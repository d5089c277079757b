/*
 * Call-test action kinds; the single constant, CALL_STEP, has the display name "Call Step".
 */
package com.soldara.raven.event.analytics;

public enum CallTestEventType
{
    CALL_STEP("Call Step");
    
    private final String name;
    
    CallTestEventType(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }
}
