package com.soldara.raven.appmigration.model;

/**
 * The test definition a migrated test run was executed with.
 */
public class MigrationTestMemento {

    private final Integer id;
    private final String cucumberType;
    private final String cucumberSteps;
    private final String genericPath;
    private final String type;

    private MigrationTestMemento(Integer id, String cucumberType, String cucumberSteps, String genericPath, String type) {
        this.id = id;
        this.cucumberType = cucumberType;
        this.cucumberSteps = cucumberSteps;
        this.genericPath = genericPath;
        this.type = type;
    }

    /**
     * The only way to create one. Values are kept as given, and id may be null.
     */
    public static MigrationTestMemento of(Integer id, String cucumberType, String cucumberSteps, String genericPath, String type) {
        return new MigrationTestMemento(id, cucumberType, cucumberSteps, genericPath, type);
    }

    public Integer getId() {
        return id;
    }

    public String getCucumberType() {
        return cucumberType;
    }

    public String getCucumberSteps() {
        return cucumberSteps;
    }

    public String getGenericPath() {
        return genericPath;
    }

    public String getType() {
        return type;
    }
}
