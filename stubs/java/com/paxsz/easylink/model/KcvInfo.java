package com.paxsz.easylink.model;

/**
 * Stand-in for the PAX EasyLink SDK's key check value options (served by no registry). Mode 0,
 * the only one this project uses, writes the key without comparing a check value.
 */
public class KcvInfo {

    private int checkMode;

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public int getCheckMode() {
        return checkMode;
    }
}
