package com.soldara.wrapper;

import java.util.List;
import java.util.Optional;

/**
 * Checks a cron expression; empty when it is valid, otherwise the messages saying why not.
 */
public interface CronValidator {

    /**
     * Check isPresent, not the list: an empty Optional means the expression is valid.
     */
    Optional<List<String>> validate(String cronExpression);
}
