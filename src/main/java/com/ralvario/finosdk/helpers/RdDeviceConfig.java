package com.ralvario.finosdk.helpers;

import android.content.Context;

/**
 * Builds the UIDAI PidOptions XML handed to an RD service app as PID_OPTIONS when a fingerprint
 * is captured. One finger is asked for, FMR, XML format, PID version 2.0. The Evolute scanner is
 * reached over Bluetooth, so its options name the paired scanner; Morpho and Mantra are USB
 * scanners and need no connection parameters.
 */
public class RdDeviceConfig {

    private static final String TIMEOUT_MS = "10000";

    private final String btName;
    private final String btAddress;
    private String deviceMode = "1";

    public RdDeviceConfig(Context context, String btName, String btAddress) {
        this.btName = btName == null ? "" : btName;
        this.btAddress = btAddress == null ? "" : btAddress;
    }

    /**
     * "1" or "2", passed to the RD service in the custom options.
     */
    public void setDeviceMode(String deviceMode) {
        this.deviceMode = deviceMode;
    }

    /**
     * @param preProduction true asks for the UIDAI pre-production environment ("PP"), false for
     *                      production ("P")
     */
    public String buildEvoluteOptions(boolean preProduction) {
        return build(preProduction, param("ConnectionType", "BT") + param("BTName", btName)
                + param("BTAddress", btAddress) + param("DeviceMode", deviceMode));
    }

    public String buildMorphoOptions(boolean preProduction) {
        return build(preProduction, param("DeviceMode", deviceMode));
    }

    public String buildMantraOptions(boolean preProduction) {
        return build(preProduction, param("DeviceMode", deviceMode));
    }

    private String build(boolean preProduction, String customParams) {
        return "<?xml version=\"1.0\"?>"
                + "<PidOptions ver=\"1.0\">"
                + "<Opts fCount=\"1\" fType=\"0\" iCount=\"0\" pCount=\"0\" format=\"0\" pidVer=\"2.0\""
                + " timeout=\"" + TIMEOUT_MS + "\" env=\"" + (preProduction ? "PP" : "P") + "\""
                + " posh=\"UNKNOWN\" wadh=\"\"/>"
                + "<CustOpts>" + customParams + "</CustOpts>"
                + "</PidOptions>";
    }

    private static String param(String name, String value) {
        return "<Param name=\"" + name + "\" value=\"" + escape(value) + "\"/>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
