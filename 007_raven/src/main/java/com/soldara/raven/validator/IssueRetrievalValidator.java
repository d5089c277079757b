/*
 * Retrieves Test issues by id as TestBean2 beans, either several at once or one for a given user.
 */
package com.soldara.raven.validator;

import com.atlassian.jira.user.ApplicationUser;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.rest.internal.testrepository.beans.test.TestBean2;

import java.util.List;
import java.util.Optional;

@RavenComponent
public interface IssueRetrievalValidator {
  List<TestBean2> retrieveTests(List<Long> ids);
  Optional<TestBean2> retrieveTest(Long id, ApplicationUser user);
}
