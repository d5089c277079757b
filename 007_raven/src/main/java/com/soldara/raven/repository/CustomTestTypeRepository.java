package com.soldara.raven.repository;

import com.soldara.raven.RavenComponent;
import com.soldara.raven.model.customtesttype.CustomTestType;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The kind (steps, Gherkin, unstructured) of each option of the test type field.
 */
@RavenComponent
public interface CustomTestTypeRepository {

    CustomTestType create(long optionId, String kind);

    /**
     * A null id gives empty.
     */
    Optional<CustomTestType> findById(Long id);

    Optional<CustomTestType> findByOptionId(long optionId);

    /**
     * A null or empty set gives an empty list.
     */
    List<CustomTestType> findByOptionIds(Set<Long> optionIds);

    List<CustomTestType> findByKind(String kind);

    /**
     * Removes every row of the option.
     */
    void deleteByOptionId(Long optionId);
}
