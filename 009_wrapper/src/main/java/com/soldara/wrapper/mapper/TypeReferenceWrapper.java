/*
 * Captures a subclass's generic type argument at construction and exposes it as a Jackson
 * TypeReference.
 */
package com.soldara.wrapper.mapper;

import com.fasterxml.jackson.core.type.TypeReference;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeReferenceWrapper<T> extends TypeReferenceProxy<T> {

    private final TypeReference<T> typeReference;

    public TypeReferenceWrapper() {
        // Take the type argument from a parameterized subclass, falling back to Object
        Type type;
        // new TypeReferenceWrapper<List<String>>(){} yields List<String>. A plain new
        // TypeReferenceWrapper<>() has no argument here and yields Object.
        Type superClass = getClass().getGenericSuperclass();

        if (superClass instanceof ParameterizedType) {
            type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
        } else {
            type = Object.class;
        }

        // getType is overridden so the reference reports the captured type, not its own unresolved
        // T.
        typeReference = new TypeReference<T>() {
            @Override
            public Type getType() {
                return type;
            }
        };
    }

    public TypeReference<T> getTypeReference() {
        return this.typeReference;
    }
}
