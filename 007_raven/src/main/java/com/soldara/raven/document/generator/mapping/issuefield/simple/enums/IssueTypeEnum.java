/*
 * Names the issue-type sub-values by lookup string, held in a final field. getByName does a
 * linear, case-sensitive scan, so "IconUrl" does not match ICON_URL, whose string is "IconURL".
 */
package com.soldara.raven.document.generator.mapping.issuefield.simple.enums;

import java.util.Arrays;
import java.util.Optional;

public enum IssueTypeEnum {

    ID("Id"),
    NAME("Name"),
    NAME_TRANSLATED("NameTranslated"),
    DESCRIPTION("Description"),
    DESCRIPTION_TRANSLATED("DescriptionTranslated"),
    TYPE("Type"),
    ICON_URL("IconURL");

    private final String name;

    IssueTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public static Optional<IssueTypeEnum> getByName(String name) {
        return Arrays
                .stream(IssueTypeEnum.values())
                .filter(ite -> ite.getName().equals(name))
                .findFirst();
    }

}
