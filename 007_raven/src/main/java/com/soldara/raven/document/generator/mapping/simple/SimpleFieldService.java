package com.soldara.raven.document.generator.mapping.simple;

import com.soldara.raven.document.generator.mapping.MappingField;

/**
 * Interface for an implementation for the {@code {@link SimpleFieldService}} :
 *
 * @see SimpleFieldServiceImpl
 */
public interface SimpleFieldService {
   /**
    * Checks if a {@link MappingField} is a simple field see
    * {@link SimpleFieldServiceImpl#isSimpleField(MappingField)}
    *
    * @param field the {@link MappingField} that we want to check if is a simple field
    * @return {@code true} if the {@link MappingField} is a simple field , {@code false} otherwise
    */
   boolean isSimpleField(MappingField field);
}
