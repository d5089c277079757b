/*
 * Empty abstract base type with no members, so it can only be used through subclasses.
 */
package com.soldara.wrapper.mapper;

public abstract class JsonNodeProxy {}
