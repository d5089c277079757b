package com.soldara.raven.customfield.searchers.teststatus;

import com.soldara.raven.model.TestEnvironment;

import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * One indexed value of the test status field: "statusId|environment|group". The environment is
 * "-1" for the status over all environments, "" for the runs without environment, or the
 * environment name; the group is the version or Test Plan the status is for, "" for none. The
 * group comes last so that it may itself contain the separator.
 */
public final class ParsedStatusValue
{
    public static final String SEPARATOR = "|";
    /**
     * Taken from TestEnvironment.all(), so it stays equal to the id the indexer writes for the
     * overall status.
     */
    public static final String ALL_ENVIRONMENTS = TestEnvironment.all().getId();

    /**
     * The limit keeps further separators inside the group. For example "0|QA|1.0|rc" gives group
     * "1.0|rc".
     */
    private static final int PARTS = 3;

    private final String statusId;
    private final Environment environment;
    private final String group;

    private ParsedStatusValue(String statusId, Environment environment, String group)
    {
        this.statusId = statusId;
        this.environment = environment;
        this.group = group;
    }

    /**
     * The value of a status for the environment and group; a null group is no group.
     */
    public static ParsedStatusValue of(int statusId, TestEnvironment environment, String group)
    {
        // A null group is stored as "", which is the same string parse reads back for no group.
        return new ParsedStatusValue(String.valueOf(statusId), new Environment(environment.getId()),
                StringUtils.defaultString(group));
    }

    /**
     * Reads an indexed value; null when it is not one.
     */
    public static ParsedStatusValue parse(String value)
    {
        if (value == null)
        {
            return null;
        }
        // split takes a regex, so the separator is quoted.
        String[] parts = value.split(Pattern.quote(SEPARATOR), PARTS);
        // Both separators must be present and the status non-blank. "3|QA" and " |QA|" give null,
        // while "3||" is a status with empty environment and group.
        if (parts.length < PARTS || StringUtils.isBlank(parts[0]))
        {
            return null;
        }
        return new ParsedStatusValue(parts[0], new Environment(parts[1]), parts[2]);
    }

    public String getStatusId()
    {
        return statusId;
    }

    public Environment getEnvironment()
    {
        return environment;
    }

    public String getGroup()
    {
        return group;
    }

    public String toIndexValue()
    {
        return String.join(SEPARATOR, statusId, environment.getId(), group);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        // Equality and hashCode both follow the index string, so they agree.
        return toIndexValue().equals(((ParsedStatusValue) o).toIndexValue());
    }

    @Override
    public int hashCode()
    {
        return toIndexValue().hashCode();
    }

    @Override
    public String toString()
    {
        return toIndexValue();
    }

    /**
     * The environment part of a value.
     */
    public static final class Environment
    {
        private final String id;

        private Environment(String id)
        {
            // null becomes "", which isEmpty reads as runs without environment.
            this.id = StringUtils.defaultString(id);
        }

        public String getId()
        {
            return id;
        }

        /**
         * The status over all environments.
         */
        public boolean isOverall()
        {
            return ALL_ENVIRONMENTS.equals(id);
        }

        /**
         * The status of the runs without environment.
         */
        public boolean isEmpty()
        {
            return id.isEmpty();
        }

        /**
         * The environment name; null for the status over all environments.
         */
        public String getName()
        {
            // Runs without environment give "", not null. Only the overall status gives null.
            return isOverall() ? null : id;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof Environment && Objects.equals(id, ((Environment) o).id);
        }

        @Override
        public int hashCode()
        {
            return id.hashCode();
        }
    }
}
