package com.soldara.raven;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Associates the annotated type with a target class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RavenTargetClass{
	/**
	 * Raw Class type, so any class may be given as the target.
	 */
	Class targetClass() default Object.class;

	Class value() default Object.class;
}
