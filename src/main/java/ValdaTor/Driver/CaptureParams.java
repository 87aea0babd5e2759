/*
 * Plain mutable holder for capture settings, exposing byte and short fields with no behaviour;
 * every field starts at zero, length through Java's default rather than an initializer.
 */
package ValdaTor.Driver;

public class CaptureParams
{
    public byte mode           = 0;
    public byte type           = 0;
    public short width         = 0;
    public byte level          = 0;
    public byte format         = 0;
    public byte quality        = 0;
    public byte rotation       = 0;
    public short threshold     = 0;
    public short offset        = 0;
    public short length;
    public byte depth          = 0;
    public byte channels          = 0;
    public byte stride         = 0;
    public byte padding        = 0;

}
