/*
 * Runtime-retained method annotation carrying an integer timeout, which defaults to the shared
 * DEFAULT_TIMEOUT constant of 1000 when no value is given.
 */
package com.soldara.raven;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Attaches a timeout value to a method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RuntimeMethodTimeout {
    int DEFAULT_TIMEOUT = 1000;

    int timeout() default DEFAULT_TIMEOUT;
}
