// Stand-in for the Jira host API (com.atlassian.jira.web).
package com.atlassian.jira.web.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter whose value goes to the action's view.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionViewData {
    String key() default "";
}
