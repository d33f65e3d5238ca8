/*
 * Serializable holder for a named program made of a speed array and a slope array.
 */
package com.android.dk.simple.bean;

import java.io.Serializable;

public class ProgramModeBean implements Serializable {

    private String name;
    private int[] slopes;
    private int[] speeds;

    /**
     * Arguments come in the order speeds, slopes, name; the arrays are stored by reference, not
     * copied, so later changes by the caller show through the getters, which return the same
     * instances.
     */
    public ProgramModeBean(int[] speeds, int[] slopes, String name) {
        this.name = name;
        this.slopes = slopes;
        this.speeds = speeds;
    }

    public String getName() {
        return name;
    }

    public int[] getSlopes() {
        return slopes;
    }

    public int[] getSpeeds() {
        return speeds;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlopes(int[] slopes) {
        this.slopes = slopes;
    }

    public void setSpeeds(int[] speeds) {
        this.speeds = speeds;
    }
}
