package com.soldara.raven.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.soldara.raven.customfield.service.RavenCustomFieldValueProvider;
import com.soldara.raven.model.TestType;
import com.soldara.raven.model.testversion.TestVersion;

import java.util.Optional;

/**
 * Responsible for checking if a Pre-condition can be associated to a specific Test.
 *
 * This class has logic to determine if a pre-condition can be associated to a test based on the type of both.<br/>
 * We have to more properties in each case:
 * <ul>
 * <li>Type IDs (could be NONE)</li>
 * <li>Raw Custom Field options (might be null)</li>
 * </ul>
 *
 */
public class TestPreConditionTypeMatcher {

    /**
     * Checks if both Issue types match (meaning the pre-condition can be associated to the test).
     *
     * @param preCondition Pre-condition Issue
     * @param test Test Issue
     * @return Return true if pre-condition and test types match.
     *         Note: If the type is OTHER, that both options (Select List) values match (assume same options).
     *         Note: If one of the Issues doesn't have type specified, its type will default to NONE
     */
    public static boolean typeMatches(final Issue preCondition, final Issue test) {
        // Throws if the provider component cannot be found instead of answering false.
        RavenCustomFieldValueProvider valueProvider = ComponentAccessor.getOSGiComponentInstanceOfType(RavenCustomFieldValueProvider.class);
        if(valueProvider != null) {
            TestType preConditionTypeID = valueProvider.getPreconditionKind(preCondition);
            TestType testTypeID = valueProvider.getTestKind(test);
            Option preConditionCustomFieldOption = valueProvider.getPreconditionTypeOption(preCondition);
            Option testCustomFieldOption = valueProvider.getTestTypeOption(test);

            return compareTypes(preConditionTypeID, testTypeID, preConditionCustomFieldOption, testCustomFieldOption);
        } else {
            throw new IllegalStateException("Can't load RavenCustomFieldValueProvider component!");
        }
    }

    /**
     * Checks if the Test Version type matches the Issue type (meaning the pre-condition can be associated to the test).
     *
     * @param testVersion Test Version whose type is compared
     * @param test Test Issue
     * @return Return true if pre-condition and test types match.
     *         Note: If the type is OTHER, that both options (Select List) values match (assume same options).
     *         Note: If one of the Issues doesn't have type specified, its type will default to NONE
     */
    public static boolean testVersionTypeMatches(final TestVersion testVersion, final Issue test) {
        RavenCustomFieldValueProvider valueProvider = ComponentAccessor.getOSGiComponentInstanceOfType(RavenCustomFieldValueProvider.class);
        if( valueProvider != null ) {
            TestType testTypeID = valueProvider.getTestKind(test);
            // The test version stores the option id as a string; a non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            Option testVersionCustomFieldOption = Optional.ofNullable(testVersion.getTestType())
                .map(Long::valueOf)
                .flatMap(valueProvider::findOptionById)
                .orElse(null);

            // Without a resolvable option the type falls back to NONE, which still matches a test
            // whose type is NONE.
            TestType testVersionTypeId = Optional.ofNullable(testVersionCustomFieldOption)
                .map(Option::getOptionId)
                .map(TestType::forValue)
                .orElse(TestType.NONE);

            return compareTypes(testVersionTypeId, testTypeID, testVersionCustomFieldOption, valueProvider.getTestTypeOption(test));
        } else {
            throw new IllegalStateException("Can't load RavenCustomFieldValueProvider component!");
        }
    }

    /**
     * Types must be equal; for OTHER both options must also exist and have the same display value,
     * compared by value rather than by id.
     */
    private static boolean compareTypes(TestType objectTypeId1, TestType objectTypeId2, Option objectCustomFieldOption1, Option objectCustomFieldOption2) {
        if(objectTypeId1 == objectTypeId2) {
            if(objectTypeId1 == TestType.OTHER) {//Check if both Select List values match
                if(objectCustomFieldOption1 == null || objectCustomFieldOption2 == null
                        || !objectCustomFieldOption1.getValue().equals(objectCustomFieldOption2.getValue())) {
                    return false;//Either one of the custom-fields is not defined or not equal to each other
                }
            }
            return true;
        }

        return false;
    }
}
