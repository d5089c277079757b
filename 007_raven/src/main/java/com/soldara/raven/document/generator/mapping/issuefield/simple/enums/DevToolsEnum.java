/*
 * Names the development-tool sub-values (commits, branches, pull requests, builds, reviews) by
 * lookup string; getByName compares each constant's string with equals, so lowercase "commits"
 * finds nothing and returns empty.
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum DevToolsEnum {

    COMMITS("Commits"),
    BRANCHES("Branches"),
    PULL_REQUESTS("PullRequests"),
    BUILDS("Builds"),
    REVIEWS("Reviews");

    private String name;

    DevToolsEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<DevToolsEnum> getByName(String name) {
        return Arrays
                .stream(DevToolsEnum.values())
                .filter(dte -> dte.getName().equals(name))
                .findFirst();
    }

}
