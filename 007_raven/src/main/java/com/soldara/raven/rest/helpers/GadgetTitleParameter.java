/*
 * Maps a gadget request parameter name to one of two title kinds. Each kind pairs a lookup in
 * GadgetTitleService with a choice of which incoming id, test plan or version, that lookup
 * receives. fromName resolves the constant, selectValue picks the id, and lookupFunction applies
 * it to the service to give an optional title.
 */
package com.soldara.raven.rest.helpers;

import com.soldara.raven.gadget.beans.service.GadgetTitleService;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public enum GadgetTitleParameter {
    VERSION(Collections.singleton("version"), GadgetTitleService::findVersionTitle) {
        @Override
        public String selectValue(String testPlanId, String versionId) {
            return versionId;
        }
    },
    TEST_PLAN(Stream.of("testPlan", "testPlanKey").collect(Collectors.toSet()), GadgetTitleService::findTestPlanTitle) {
        @Override
        public String selectValue(String testPlanId, String versionId) {
            return testPlanId;
        }
    };

    private final Set<String> names;

    public final BiFunction<GadgetTitleService, String, Optional<String>> lookupFunction;

    GadgetTitleParameter(Set<String> names,
                         BiFunction<GadgetTitleService, String, Optional<String>> lookupFunction) {
        this.names = names;
        this.lookupFunction = lookupFunction;
    }

    /**
     * Accepts "version", "testPlan" or "testPlanKey", matched case-sensitively. Any other name,
     * including null, throws IllegalArgumentException.
     */
    public static GadgetTitleParameter fromName(String name) {
        return Stream.of(GadgetTitleParameter.values())
            .filter(parameter -> parameter.names.contains(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Invalid enum value: " + name));
    }

    public abstract String selectValue(String testPlanId, String versionId);

    /**
     * Turns a version id such as 42 into "42" and passes null through as null.
     */
    @Nullable
    public static String parseVersionId(@Nullable final Long versionId) {
        return versionId == null ? null : versionId.toString();
    }

}
