package com.soldara.raven.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dotted version number such as "0.23.3", compared part by part as numbers; a missing part counts as 0. The
 * leading digits of a part count ("5-beta" is 5), a part without digits counts as 0.
 */
public final class Version implements Comparable<Version>
{
    private final List<Integer> parts;

    public Version(String version)
    {
        // Null gives no parts, which equals "0". "" and an empty part such as in "1..2" count as
        // 0.
        List<Integer> values = new ArrayList<>();
        if (version != null) {
            for (String part : version.trim().split("\\.")) {
                values.add(leadingNumber(part));
            }
        }
        this.parts = Collections.unmodifiableList(values);
    }

    public Version(int... parts)
    {
        List<Integer> values = new ArrayList<>();
        for (int part : parts) {
            values.add(part);
        }
        this.parts = Collections.unmodifiableList(values);
    }

    @Override
    public int compareTo(Version other)
    {
        // Compares up to the longer version, so "1.10" is above "1.9" and "1.0" equals "1".
        int length = Math.max(parts.size(), other.parts.size());
        for (int i = 0; i < length; i++) {
            int result = Integer.compare(part(i), other.part(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        // Trailing zeros are skipped, so "1" and "1.0" hash alike, as equals requires.
        int hash = 0;
        int last = parts.size();
        while (last > 0 && parts.get(last - 1) == 0) {
            last--;
        }
        for (int i = 0; i < last; i++) {
            hash = 31 * hash + parts.get(i);
        }
        return hash;
    }

    private int part(int index)
    {
        return index < parts.size() ? parts.get(index) : 0;
    }

    private static int leadingNumber(String part)
    {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException e) {
            // A part too large for an int counts as the largest value, so it still sorts above the
            // others.
            return Integer.MAX_VALUE;
        }
    }
}
