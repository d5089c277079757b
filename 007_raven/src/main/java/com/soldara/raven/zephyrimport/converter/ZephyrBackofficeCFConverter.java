package com.soldara.raven.zephyrimport.converter;

import com.atlassian.activeobjects.tx.Transactional;
import com.soldara.raven.RavenComponent;
import com.soldara.raven.imports.external.project.ProgressState;
import com.soldara.raven.zephyrimport.ZephyrProjectSource;
import com.soldara.raven.zephyrimport.bean.ImportResult;

import javax.annotation.Nonnull;

/**
 * Each conversion runs inside an Active Objects transaction because of the annotation on this
 * interface.
 */
@Transactional
@RavenComponent
public interface ZephyrBackofficeCFConverter
{

    /**
     * Convert Zephyr Custom Fields of projects to Raven Custom Fields
     *
     * @param zephyrProjectSource {@link ZephyrProjectSource} with data from Zephyr to be imported.
     * @return {@link ImportResult}
     */
    @Nonnull ImportResult convert(@Nonnull ZephyrProjectSource zephyrProjectSource, ProgressState progressState);
}
