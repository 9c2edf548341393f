/*
 * Records one failed race attempt: the tag, the error reduced to its string form, and the creation
 * time in epoch milliseconds, stamped when the object is built.
 */
package com.dradario.network.race.base;

/**
 * One failed attempt of a race: who failed, why, and when.
 */
public class RaceFailure {
    private final String tag;
    private final String error;
    private final long time = System.currentTimeMillis();

    public RaceFailure(String tag, Throwable error) {
        this.tag = tag;
        // A null error is kept as the text "null".
        this.error = String.valueOf(error);
    }

    public String getTag() {
        return tag;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "RaceFailure{tag=" + tag + ", error=" + error + ", time=" + time + '}';
    }
}
