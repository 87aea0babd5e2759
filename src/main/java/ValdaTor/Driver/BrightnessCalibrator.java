/*
 * Both the package-private constructor and refresh have empty bodies, so calling them has no
 * effect.
 */
package ValdaTor.Driver;

public class BrightnessCalibrator {
    BrightnessCalibrator(int i) {}

    public void refresh() {}
}
