package com.soldara.raven.preferences.beans;

/**
 * The scope of a requirement's test coverage panel: its type, the version or test plan, the environment.
 */
public class RequirementTestCoveragePreferences
{
    /**
     * There are no setters, so a changed scope needs a new object.
     */
    private String type;
    private String strategyValue;
    private String environment;

    /**
     * Leaves all three values null.
     */
    public RequirementTestCoveragePreferences()
    {
    }

    /**
     * Three String arguments in a row (type, strategy value, environment), so a swap still
     * compiles.
     */
    public RequirementTestCoveragePreferences(String type, String strategyValue, String environment)
    {
        this.type = type;
        this.strategyValue = strategyValue;
        this.environment = environment;
    }

    public String getType()
    {
        return type;
    }

    public String getStrategyValue()
    {
        return strategyValue;
    }

    public String getEnvironment()
    {
        return environment;
    }
}
