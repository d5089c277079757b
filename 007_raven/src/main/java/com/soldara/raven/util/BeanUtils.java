/*
 * Converts execution results into display beans. It formats nanosecond durations as milliseconds,
 * picks elements of one type in rank order, and copies an example result and its steps into beans,
 * turning numeric statuses into names through the status manager.
 */
package com.soldara.raven.util;

import com.soldara.raven.beans.execution.ExampleBean;
import com.soldara.raven.beans.execution.ExampleStepBean;
import com.soldara.raven.model.TestExampleResult;
import com.soldara.raven.model.CucumberModel;
import com.soldara.raven.rest.api.beans.testrun.RankedType;
import com.soldara.raven.statuses.TestStatusManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public final class BeanUtils {

    private BeanUtils() {
        //NOP
    }

    /**
     * A duration of zero means none was recorded and is shown as "-".
     */
    private static final long NOT_DEFINED = 0L;
    private static final String DEFAULT = "-";

    /**
     * Divides by one million; 1234567 nanoseconds gives "1.235 ms", and US symbols keep the
     * decimal point a dot whatever the server locale.
     */
    public static String toFormattedMilliseconds(long nanos) {

        if (nanos != NOT_DEFINED) {
            return new DecimalFormat("#0.000 ms",new DecimalFormatSymbols(Locale.US)).format(((double)nanos)/1000000);
        }
        return DEFAULT;
    }

    /**
     * Matches the enum constant's name against each element's type string exactly, then sorts the
     * matches by ascending rank into a new list.
     */
    @Nonnull
    public static <E extends RankedType> List<E> collect(@Nonnull List<E> list, @Nonnull CucumberModel.ElementType2 type){
       return list.stream()
                .filter(el->type.name().equals(el.getType()))
                .sorted(Comparator.comparing(RankedType::getRank))
                .collect(Collectors.toList());
    }

    public static ExampleBean map(@Nonnull TestExampleResult result, @Nonnull TestStatusManager statusManager){
        ExampleBean example = new ExampleBean();
        example.setDuration(result.getDuration());
        example.setRank(result.getTestExampleRank());
        // Each status code is resolved through the status manager, and its display name is stored.
        example.setStatus(statusManager.getStatus(result.getStatus()).getName());

        // Steps are set only when the result has at least one step; otherwise the bean's steps are
        // left untouched.
        if(org.apache.commons.lang3.ArrayUtils.isNotEmpty(result.getTestExampleSteps())){
            example.setSteps(
                    Arrays.stream(result.getTestExampleSteps()).map(step->{
                                ExampleStepBean testExampleStep = new ExampleStepBean();
                                testExampleStep.setDuration(step.getDuration());
                                testExampleStep.setStatus(statusManager.getStatus(step.getStatus()).getName());
                                testExampleStep.setRank(step.getRank());
                                testExampleStep.setErrorMessage(step.getLogError());
                                testExampleStep.setKeyword(step.getKeyword());
                                testExampleStep.setType(step.getType());
                                testExampleStep.setName(step.getName());
                                return testExampleStep;
                            }
                    ).collect(Collectors.toList())
            );
        }

        return example;
    }
}
