/*
 * Value object for a sprint read from the agile plugin. It sorts by state and then by sequence, so
 * a sorted list shows active sprints, then future ones, then closed ones.
 */
package com.soldara.raven.gh;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Sprint2 implements Comparable {

    private final Long rapidViewId;

    private final Long sprintId;

    private final String name;

    private final SprintState state;

    private final Long sequence;

    public Sprint2( final Long rapidViewId, final Long sprintId, final String name, final SprintState state, final Long sequence ) {
        this.rapidViewId = rapidViewId;
        this.sprintId = sprintId;
        this.name = name;
        this.state = state;
        this.sequence = sequence;
    }

    /**
     * @return the comparison by state, or by sequence when the states are equal.
     */
    public int compareWith( @NotNull Sprint2 o ) {
        // Uses the enum's declaration order, where ACTIVE sorts before FUTURE and FUTURE before
        // CLOSED; an active sprint with sequence 9 therefore comes before a future sprint with
        // sequence 1.
        int cmp = state.compareTo( o.state );
        if( cmp != 0 )
            return cmp;

        // Two sprints in the same state that have no sequence compare equal; the assertion expects
        // the other sequence to be null as well.
        if( sequence == null ) {
            assert o.sequence == null;
            return 0;
        }
        else
            return Long.compare( sequence, o.sequence );
    }

    public boolean isClosed() {
        return state == SprintState.CLOSED;
    }

    @Override
    public String toString() {
        return "Sprint{" +
                "myRapidViewId=" + rapidViewId +
                ", mySprintId=" + sprintId +
                ", myName='" + name + '\'' +
                ", state=" + state +
                ", mySequence=" + sequence +
                '}';
    }

    public Long getSprintId() {
        return sprintId;
    }

    @Nullable
    public Long getRapidViewId() {
        return rapidViewId;
    }

    public String getName() {
        return name;
    }

    public SprintState getState() {
        return state;
    }

    public Long getSequence() {
        return sequence;
    }

    @Override
    public int compareTo( @NotNull final Object o ) {
        // Accepts only Sprint2 arguments; any other type fails the cast.
        return compareWith( ( Sprint2 ) o );
    }

    /**
     * The order matters.
     */
    public enum SprintState {

        /**
         * Reordering these constants changes how compareWith sorts sprints.
         */
        ACTIVE,

        FUTURE,

        CLOSED
    }
}
