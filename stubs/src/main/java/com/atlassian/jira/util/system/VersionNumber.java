// Stand-in for the Jira host API (com.atlassian.jira.util).
package com.atlassian.jira.util.system;

public class VersionNumber implements Comparable<VersionNumber> {
    private final int[] numbers;

    public VersionNumber(String version) {
        String[] parts = version.split("[.-]");
        int[] parsed = new int[parts.length];
        int count = 0;
        for (String part : parts) {
            if (!part.matches("\\d+")) {
                break;
            }
            parsed[count++] = Integer.parseInt(part);
        }
        numbers = java.util.Arrays.copyOf(parsed, count);
    }

    public boolean isGreaterThanOrEquals(VersionNumber other) {
        return compareTo(other) >= 0;
    }

    public boolean isLessThan(VersionNumber other) {
        return compareTo(other) < 0;
    }

    public int compareTo(VersionNumber other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int a = i < numbers.length ? numbers[i] : 0;
            int b = i < other.numbers.length ? other.numbers[i] : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }
}
