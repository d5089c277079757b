package com.soldara.raven.service.document.generator.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a list of validators over a bean and gathers every error they report, so that the caller
 * can show all of them at once.
 *
 * @param <T> the type of the bean checked
 */
public final class ValidatorBuilder<T> {

    private final List<Validator<? super T>> validators;

    private ValidatorBuilder(List<? extends Validator<? super T>> validators) {
        // The validators are copied, so changing the caller's list afterwards does not change what
        // runs.
        this.validators = new ArrayList<>(validators);
    }

    public static <T> ValidatorBuilder<T> of(List<? extends Validator<? super T>> validators) {
        return new ValidatorBuilder<>(validators);
    }

    /**
     * Every validator runs even after one fails. With no validators the result is valid. An
     * exception from a validator stops the run and nothing is returned.
     */
    public ValidationResult validate(T bean) {
        List<String> errors = new ArrayList<>();
        for (Validator<? super T> validator : validators) {
            validator.validate(bean).ifPresent(errors::add);
        }
        return new ValidationResult(errors);
    }
}
