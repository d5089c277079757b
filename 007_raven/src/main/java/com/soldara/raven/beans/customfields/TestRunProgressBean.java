package com.soldara.raven.beans.customfields;

public class TestRunProgressBean {
    private boolean dataDriven;
    private boolean undefined;
    private int total;
    private int finished;

    public TestRunProgressBean(boolean dataDriven, boolean undefined, int total, int finished) {
        this.dataDriven = dataDriven;
        this.undefined = undefined;
        this.total = total;
        this.finished = finished;
    }

    public boolean getDataDriven() {
        return dataDriven;
    }

    public boolean getUndefined() {
        return undefined;
    }

    public int getTotal() {
        return total;
    }

    public int getFinished() {
        return finished;
    }

    /**
     * Both counts are 0 here, so tell undefined progress apart from a run with nothing in it by
     * the undefined flag, not by total.
     */
    public static TestRunProgressBean createUndefinedProgress() {
        return new TestRunProgressBean(false, true, 0, 0);
    }

    /**
     * The pair's left is the total and its right the finished count; a null in either throws
     * NullPointerException on unboxing.
     */
    public static TestRunProgressBean createProgress(org.apache.commons.lang3.tuple.Pair<Integer, Integer> totalAndFinished) {
        return new TestRunProgressBean(false, false, totalAndFinished.getLeft(), totalAndFinished.getRight());
    }

    public static TestRunProgressBean createDataDriven(org.apache.commons.lang3.tuple.Pair<Integer, Integer> totalAndFinished) {
        return new TestRunProgressBean(true, false, totalAndFinished.getLeft(), totalAndFinished.getRight());
    }
}
