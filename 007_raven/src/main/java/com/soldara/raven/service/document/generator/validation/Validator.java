package com.soldara.raven.service.document.generator.validation;

import java.util.Optional;

/**
 * One check of a request bean.
 *
 * @param <T> the type of the bean checked
 */
@FunctionalInterface
public interface Validator<T> {

    /**
     * @param bean the bean to check
     * @return the translated error message when the bean fails the check, empty when it passes
     */
    Optional<String> validate(T bean);
}
