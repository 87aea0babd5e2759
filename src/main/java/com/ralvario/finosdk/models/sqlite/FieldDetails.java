/*
 * Plain data holder with eleven String fields, each with a getter and setter that do no checks, so
 * any field may be null. FieldDetailsDao maps it: DaoMaster creates and drops its table, and
 * DaoSession builds its DAO from a cloned config.
 */
package com.ralvario.finosdk.models.sqlite;

/**
 * Entity handled by FieldDetailsDao.
 */
public class FieldDetails {

    /**
     * The fields are named only by position. Their order matches the parameter order of the
     * eleven-argument constructor.
     */
    private String firstColumn;
    private String secondColumn;
    private String thirdColumn;
    private String fourthColumn;
    private String fifthColumn;
    private String sixthColumn;
    private String seventhColumn;
    private String eighthColumn;
    private String ninthColumn;
    private String tenthColumn;
    private String eleventhColumn;

    /**
     * Leaves every field null, for callers that fill in values through the setters.
     */
    public FieldDetails() {
    }

    /**
     * Arguments are taken purely by position and all share the String type, so swapping two still
     * compiles and stores the values in the wrong fields.
     */
    public FieldDetails(String firstColumn, String secondColumn, String thirdColumn, String fourthColumn, String fifthColumn, String sixthColumn, String seventhColumn, String eighthColumn, String ninthColumn, String tenthColumn, String eleventhColumn) {
        this.firstColumn = firstColumn;
        this.secondColumn = secondColumn;
        this.thirdColumn = thirdColumn;
        this.fourthColumn = fourthColumn;
        this.fifthColumn = fifthColumn;
        this.sixthColumn = sixthColumn;
        this.seventhColumn = seventhColumn;
        this.eighthColumn = eighthColumn;
        this.ninthColumn = ninthColumn;
        this.tenthColumn = tenthColumn;
        this.eleventhColumn = eleventhColumn;
    }

    public String getFirstColumn() {
        return firstColumn;
    }

    public void setFirstColumn(String firstColumn) {
        this.firstColumn = firstColumn;
    }

    public String getSecondColumn() {
        return secondColumn;
    }

    public void setSecondColumn(String secondColumn) {
        this.secondColumn = secondColumn;
    }

    public String getThirdColumn() {
        return thirdColumn;
    }

    public void setThirdColumn(String thirdColumn) {
        this.thirdColumn = thirdColumn;
    }

    public String getFourthColumn() {
        return fourthColumn;
    }

    public void setFourthColumn(String fourthColumn) {
        this.fourthColumn = fourthColumn;
    }

    public String getFifthColumn() {
        return fifthColumn;
    }

    public void setFifthColumn(String fifthColumn) {
        this.fifthColumn = fifthColumn;
    }

    public String getSixthColumn() {
        return sixthColumn;
    }

    public void setSixthColumn(String sixthColumn) {
        this.sixthColumn = sixthColumn;
    }

    public String getSeventhColumn() {
        return seventhColumn;
    }

    public void setSeventhColumn(String seventhColumn) {
        this.seventhColumn = seventhColumn;
    }

    public String getEighthColumn() {
        return eighthColumn;
    }

    public void setEighthColumn(String eighthColumn) {
        this.eighthColumn = eighthColumn;
    }

    public String getNinthColumn() {
        return ninthColumn;
    }

    public void setNinthColumn(String ninthColumn) {
        this.ninthColumn = ninthColumn;
    }

    public String getTenthColumn() {
        return tenthColumn;
    }

    public void setTenthColumn(String tenthColumn) {
        this.tenthColumn = tenthColumn;
    }

    public String getEleventhColumn() {
        return eleventhColumn;
    }

    public void setEleventhColumn(String eleventhColumn) {
        this.eleventhColumn = eleventhColumn;
    }

}
