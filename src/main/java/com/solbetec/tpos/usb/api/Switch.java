/*
 * Turns an external module on or off by writing a three-byte command to a sysfs power-control
 * file. Callers pass getModulePowerOn or getModulePowerOff to modulePowerSwitch.
 */
package com.solbetec.tpos.usb.api;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Switch  {

    private final byte[] modulePowerOn = new byte[]{0x31, 0x0, 0x0};
    private final byte[] modulePowerOff = new byte[]{0x30, 0x0, 0x0};

    public Switch() {
    }

    /**
     * Does nothing if the file is absent. I/O errors are printed and swallowed, so the caller gets
     * no sign of failure.
     */
    public void modulePowerSwitch(byte[] modulePower) {
        try {
            File switchFile = new File("/sys/bus/platform/drivers/extpwr/extpwr_val");
            if (switchFile.exists()) {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(switchFile));
                try {
                    out.write(modulePower);
                    out.flush();
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the field array itself, so a caller that changes it changes every later command.
     */
    public byte[] getModulePowerOff() {
        return modulePowerOff;
    }

    public byte[] getModulePowerOn() {
        return modulePowerOn;
    }
}
