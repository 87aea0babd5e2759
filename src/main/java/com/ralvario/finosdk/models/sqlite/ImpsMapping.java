/*
 * One row of IMPS_MAPPING: a bank name with its IFSC codes, NBIN values and status flags. Every
 * field uses a boxed type, so a SQL NULL comes back as a Java null rather than 0 or false.
 * ImpsMappingDao writes fields to columns and reads them back in the constructor's parameter
 * order, indices 0 to 10.
 */
package com.ralvario.finosdk.models.sqlite;

/**
 * Entity mapped to table "IMPS_MAPPING".
 */
public class ImpsMapping {

    private String ifsc;
    /**
     * Integer statuses keep their stored number unchanged. Boolean fields such as isActive are
     * stored as 0 or 1.
     */
    private Integer impsStatus;
    private Integer defaultIfscStatus;
    private String bankName;
    /**
     * Getters return the boxed value, and unboxing a null Boolean or Integer throws
     * NullPointerException.
     */
    private Boolean isActive;
    private Integer verifyStatus;
    private String defaultIifscCode;
    private Boolean aepsStatus;
    private Integer nbin;
    private Boolean nbinStatus;
    private Integer impsNbin;

    public ImpsMapping() {
    }

    /**
     * The parameter order equals the column order in ImpsMappingDao, and readEntity passes values
     * in exactly this order.
     */
    public ImpsMapping(String ifsc, Integer impsStatus, Integer defaultIfscStatus, String bankName, Boolean isActive, Integer verifyStatus, String defaultIifscCode, Boolean aepsStatus, Integer nbin, Boolean nbinStatus, Integer impsNbin) {
        this.ifsc = ifsc;
        this.impsStatus = impsStatus;
        this.defaultIfscStatus = defaultIfscStatus;
        this.bankName = bankName;
        this.isActive = isActive;
        this.verifyStatus = verifyStatus;
        this.defaultIifscCode = defaultIifscCode;
        this.aepsStatus = aepsStatus;
        this.nbin = nbin;
        this.nbinStatus = nbinStatus;
        this.impsNbin = impsNbin;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public Integer getImpsStatus() {
        return impsStatus;
    }

    public void setImpsStatus(Integer impsStatus) {
        this.impsStatus = impsStatus;
    }

    public Integer getDefaultIfscStatus() {
        return defaultIfscStatus;
    }

    public void setDefaultIfscStatus(Integer defaultIfscStatus) {
        this.defaultIfscStatus = defaultIfscStatus;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Integer getVerifyStatus() {
        return verifyStatus;
    }

    public void setVerifyStatus(Integer verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public String getDefaultIifscCode() {
        return defaultIifscCode;
    }

    public void setDefaultIifscCode(String defaultIifscCode) {
        this.defaultIifscCode = defaultIifscCode;
    }

    public Boolean getAepsStatus() {
        return aepsStatus;
    }

    public void setAepsStatus(Boolean aepsStatus) {
        this.aepsStatus = aepsStatus;
    }

    public Integer getNbin() {
        return nbin;
    }

    public void setNbin(Integer nbin) {
        this.nbin = nbin;
    }

    public Boolean getNbinStatus() {
        return nbinStatus;
    }

    public void setNbinStatus(Boolean nbinStatus) {
        this.nbinStatus = nbinStatus;
    }

    public Integer getImpsNbin() {
        return impsNbin;
    }

    public void setImpsNbin(Integer impsNbin) {
        this.impsNbin = impsNbin;
    }

}
