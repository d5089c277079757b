/*
 * Parses and checks boolean text. There is a strict parser that accepts true, false, 1 and 0, and
 * a lenient one that accepts only true or false and falls back to a default.
 */
package com.soldara.raven.util;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class BooleanUtils {

    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String TRUE_NUM = "1";
    public static final String FALSE_NUM = "0";

    public static boolean parseBoolean(String in){

        if (in == null) {
            throw new IllegalArgumentException("null input");
        }
        // Trimming and lower-casing make " TRUE " count as "true".
        final String clean = in.trim().toLowerCase();


        if (!(clean.equals(TRUE) || clean.equals(FALSE) || clean.equals(TRUE_NUM) || clean.equals(FALSE_NUM))) {
            throw new IllegalArgumentException("null input");
        }

        return clean.equals(TRUE) || clean.equals(TRUE_NUM);
    }

    /**
     * Unlike the strict parser, "1" and "0" here return defaultValue, and so do null and empty
     * input.
     */
    public static boolean parseBoolean(String in, boolean defaultValue){

        if (StringUtils.isEmpty(in)) {
            return defaultValue;
        }
        final String clean = in.trim().toLowerCase();

        if (!(clean.equals(TRUE) || clean.equals(FALSE))) {
            return defaultValue;
        }

        return clean.equals(TRUE);
    }


    /**
     * Null or unrecognised text makes the strict parser throw, which maps to false.
     */
    public static boolean isValidBoolean(String in){
        try {
            BooleanUtils.parseBoolean(in);
            return true;
        }catch (IllegalArgumentException exception){
            return false;
        }
    }

    public static boolean isBoolean(String in){

        if (StringUtils.isEmpty(in)) {
            return  false;
        }

       return isValidBoolean(in) || in.equals(FALSE_NUM) || in.equals(TRUE_NUM);

    }

    /**
     * Turns any accepted form into canonical text; " 1 " gives "true" and "FALSE" gives "false".
     */
    public static Optional<String> convertToBooleanString(String in){

        if(isBoolean(in)){
            return Optional.of(String.valueOf(BooleanUtils.parseBoolean(in)));
        }

        return Optional.empty();

    }



}
