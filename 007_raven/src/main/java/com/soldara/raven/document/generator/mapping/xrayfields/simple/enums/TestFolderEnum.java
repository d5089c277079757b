package com.soldara.raven.document.generator.mapping.xrayfields.simple.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * The fields of the test repository folder of a Test that a template can name, as in "Folder.Name".
 */
public enum TestFolderEnum {

    FOLDER_PATH("Path"),
    FOLDER_NAME("Name");

    private final String name;

    TestFolderEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Case-sensitive lookup by name; empty when nothing matches.
     */
    public static Optional<TestFolderEnum> getByName(String name) {
        // Null or unknown names give empty. Renaming a constant's name changes which template
        // fields match.
        return Arrays.stream(TestFolderEnum.values()).filter(e -> e.getName().equals(name)).findFirst();
    }
}
