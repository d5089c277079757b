/*
 * Spring condition that lets a bean be registered only when ArchivePlatform reports issue
 * archiving as supported; the context and annotation metadata are not consulted.
 */
package com.soldara.raven.javaspringconfig.conditions;

import com.soldara.raven.archiving.platform.ArchivePlatform;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class JiraIssueArchivePlatformVersion implements Condition
{

    @Override
    public boolean matches(ConditionContext ctx, AnnotatedTypeMetadata metadata)
    {
        return ArchivePlatform.isIssueArchivingSupported();
    }
}
