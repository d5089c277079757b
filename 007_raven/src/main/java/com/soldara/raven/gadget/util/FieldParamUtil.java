/*
 * Declares the lookup of a version's display name from an ID or a name.
 */
package com.soldara.raven.gadget.util;

import com.soldara.raven.RavenComponent;

import javax.annotation.Nullable;

@RavenComponent
public interface FieldParamUtil {
    @Nullable
    public String resolveVersionName(@Nullable String versionNameOrID);
}
