/*
 * Contract for getting one page's beamer configuration and for evicting a cached entry keyed by
 * user key and page.
 */
package com.soldara.raven.beamer;

import io.atlassian.fugue.Pair;
import com.soldara.raven.RavenComponent;

@RavenComponent
public interface BeamerCacheService {

    BeamerXrayDto getBeamerConfiguration(BeamerXrayPageEnum beamerXrayPageEnum);

    void removeCacheForUserIdAndPageEnum(Pair<String, BeamerXrayPageEnum> pair);

}
