/*
 * Reads one fixed-size fingerprint template block from a DeviceDriver through uploadData and
 * decodes it into a RawTemplate. It then converts that into a TemplateData, turning each grid
 * point's short-plus-byte pairs into floats and filling defaults for fields that older versions
 * lack. loadTemplate runs this on a scratch TemplateData and copies the result into the held
 * template only on success. fetchTemplate and getTemplate return the held template, and
 * getRawBytes returns the last raw buffer. The nested sizeOf helpers set both the buffer length
 * and the read offsets, so they must stay in step with the read order in readRawTemplate.
 */
package ValdaTor.Driver;

/**
 * Parses template data received from fingerprint device.
 */
public class TemplateParser {
    /**
     * Connected SGUsb fingerprint terminal driver.
     */
    private DeviceDriver sgusb;
    /**
     * Parsed template data.
     */
    private TemplateData template;

    /**
     * Copy of the 16-byte key passed to the constructor.
     */
    byte[] key;
    /**
     * Read raw data.
     */
    byte[] rawBytes;

    /**
     * Construct the parser.
     * 
     * @param sgusb
     *            connected SGUsb device driver
     */
    public TemplateParser(DeviceDriver sgusb, byte[] key) {
        // set attributes
        this.sgusb = sgusb;
        // Copies the first 16 bytes so later changes to the caller's array do not reach this
        // parser; a shorter key throws ArrayIndexOutOfBoundsException and bytes past 16 are
        // ignored.
        this.key = new byte[16];
        for (int i = 0; i < this.key.length; i++) {
            this.key[i] = key[i];
        }

        // create empty Template
        setTemplate(new TemplateData());
    }

    /**
     * Sets each value to short plus byte / 100, with integerPart feeding scaledX and fractionPart
     * feeding scaledY. Example: short 12 and byte 34 give 12.34, and byte -5 gives 11.95. The
     * target cells must already exist, which the TemplateData constructor ensures.
     */
    private void convertGrid(ScaledPoint[][] rawMinutiae,
            FloatPoint[][] scaledMinutiae) {
        
        for(int x = 0; x < 41; x++) {
            for(int y = 0; y < 31; y++) {
                scaledMinutiae[x][y].scaledX 
                    = (rawMinutiae[x][y].integerPart.shortValue
                    + (float)rawMinutiae[x][y].integerPart.byteValue / 100);

                scaledMinutiae[x][y].scaledY 
                    = (rawMinutiae[x][y].fractionPart.shortValue
                    + (float)rawMinutiae[x][y].fractionPart.byteValue / 100);
            }
        }
    }
    
    /**
     * Read a template from the device and, on success, copy it into the
     * current template.
     * 
     * @param paramResult
     *            optional parameter in which status is pushed (is used when
     *            provided only)
     * @return true if everything is ok
     */
    public boolean loadTemplate(boolean[] paramResult) {     
        // A scratch object keeps a failed read from overwriting the current template.
        TemplateData template = new TemplateData();
        
        boolean success = parseTemplate(template, paramResult);   
        
        if(success) {
            // These assignments share the scratch object's arrays and nested objects rather than
            // copying them; the scratch object is dropped afterwards, so only the held template
            // refers to them.
            getTemplate().version = template.version;
            getTemplate().dataLength = template.dataLength;
            getTemplate().header = template.header;
            getTemplate().codes = template.codes;
            getTemplate().minutiae = template.minutiae;
            getTemplate().image = template.image;
            getTemplate().width = template.width;
            getTemplate().height = template.height;
            getTemplate().lookupTable = template.lookupTable;
            getTemplate().qualityInfo = template.qualityInfo;
            getTemplate().extensionInfo = template.extensionInfo;
            getTemplate().checksum = template.checksum;
            getTemplate().extraLength = template.extraLength;
        }
        
        return success;
    }

    /**
     * Fills parseTarget even when the device read fails. In that case the values come from a fresh
     * RawTemplate with version 0, so the defaults branch runs and only the return value shows the
     * failure. paramResult is set to true on success and never written otherwise.
     */
    public boolean parseTemplate(TemplateData parseTarget, boolean[] paramResult) {
        boolean result = false;
        // load raw template first

        RawTemplate rawTemplate = new RawTemplate();        
        result = readRawTemplate(rawTemplate);

        //load version
        parseTarget.version = rawTemplate.version;
        parseTarget.dataLength = rawTemplate.length;

        //load header
        parseTarget.header.left = rawTemplate.header.left;
        parseTarget.header.top = rawTemplate.header.top;
        parseTarget.header.width = rawTemplate.header.width;
        parseTarget.header.height = rawTemplate.header.height;
        
        for(int i = 0; i < 16; i++) {
            parseTarget.codes[i] = rawTemplate.codes[i];
        }

        convertGrid(rawTemplate.rawMinutiae, parseTarget.minutiae);

        // Copies row references, so parseTarget's image rows become the raw template's row arrays;
        // both grids must have the same 150 rows.
        for(int i = 0; i < rawTemplate.rawImage.length; i++) {
            parseTarget.image[i] = rawTemplate.rawImage[i];
        }

        parseTarget.width = rawTemplate.rawWidth;
        parseTarget.height = rawTemplate.rawHeight;

        // The checksum is decoded only for version 3 and later, so older templates carry 0 here.
        parseTarget.checksum = rawTemplate.checksum;

        for(int i = 0; i < rawTemplate.rawLookup.length; i++) {
            parseTarget.lookupTable[i] = rawTemplate.rawLookup[i];
        }

        // Version 3 and later take every optional field from the block, and version 2 takes all
        // but extraLength, which is fixed at 8. Anything older gets quality values 6, 10 and 30,
        // an extension short of 0xFFC8 (-56 as a short) with byte 5, and extraLength 8.
        if(rawTemplate.version >= 3) {
            parseTarget.qualityInfo.part1 = rawTemplate.qualityInfo.part1;
            parseTarget.qualityInfo.part2 = rawTemplate.qualityInfo.part2;
            parseTarget.qualityInfo.part3 = rawTemplate.qualityInfo.part3;

            parseTarget.extensionInfo.shortValue 
                = rawTemplate.extensionInfo.shortValue;
            parseTarget.extensionInfo.byteValue 
                = rawTemplate.extensionInfo.byteValue;
            parseTarget.extraLength = rawTemplate.extraLength;
        } else if(rawTemplate.version >= 2) {
            parseTarget.qualityInfo.part1 = rawTemplate.qualityInfo.part1;
            parseTarget.qualityInfo.part2 = rawTemplate.qualityInfo.part2;
            parseTarget.qualityInfo.part3 = rawTemplate.qualityInfo.part3;

            parseTarget.extensionInfo.shortValue 
                = rawTemplate.extensionInfo.shortValue;
            parseTarget.extensionInfo.byteValue 
                = rawTemplate.extensionInfo.byteValue;
            parseTarget.extraLength = 8;
        } else {
            parseTarget.qualityInfo.part1 = 6;
            parseTarget.qualityInfo.part2 = 10;
            parseTarget.qualityInfo.part3 = 30;

            parseTarget.extensionInfo.shortValue = (short)0xFFC8;
            parseTarget.extensionInfo.byteValue = 0x05;
            parseTarget.extraLength = 8;
        }
        
        if (result && paramResult != null)
            paramResult[0] = true;
        
        return result;
    }

    /**
     * Allocates the full totalSize buffer, asks the driver to fill it, and walks a cursor through
     * it in the same field order totalSize adds. On any status other than ERROR_NONE rawTemplate
     * is left untouched and false is returned, though rawBytes already refers to the new buffer.
     * The version just read decides whether the trailing optional fields are decoded; the buffer
     * length stays the same for every version.
     */
    boolean readRawTemplate(RawTemplate rawTemplate) {
        boolean success = false;
        long res = DeviceDriver.ERROR_NONE;
        RawTemplate template = new RawTemplate();
        int templateDataLength = template.totalSize();
        int startIndex = 0;

        // read data bytes
        rawBytes = new byte[templateDataLength];
        if ((res = sgusb.uploadData(rawBytes, rawBytes.length, false)) == DeviceDriver.ERROR_NONE) {

            // multi-byte values are stored little-endian
            rawTemplate.version = ByteUtils.bytesToShort(new byte[] {
                    rawBytes[startIndex + 1],
                    rawBytes[startIndex] });
            startIndex += ByteUtils.FLAG_TWO;
            rawTemplate.length = ByteUtils.bytesToInt(new byte[] {
                    rawBytes[startIndex + 3],
                    rawBytes[startIndex + 2],
                    rawBytes[startIndex + 1],
                    rawBytes[startIndex] });
            startIndex += ByteUtils.FLAG_FOUR;
            // The four header shorts sit at cursor offsets 0-1, 2-3, 4-5 and 6-7; like every
            // multi-byte field here, each helper array lists the higher-offset byte first.
            rawTemplate.header.left = ByteUtils.bytesToShort(new byte[] {
                    rawBytes[startIndex + 1],
                    rawBytes[startIndex] });
            rawTemplate.header.top = ByteUtils.bytesToShort(new byte[] {
                    rawBytes[startIndex + 3],
                    rawBytes[startIndex + 2] });
            rawTemplate.header.width = ByteUtils.bytesToShort(new byte[] {
                    rawBytes[startIndex + 5],
                    rawBytes[startIndex + 4] });
            rawTemplate.header.height = ByteUtils.bytesToShort(new byte[] {
                    rawBytes[startIndex + 7],
                    rawBytes[startIndex + 6] });
            startIndex += ShortRect.sizeOf();

            // Code i occupies cursor offsets 2i and 2i+1; for example, code 3 sits at offsets 6
            // and 7.
            for (int i = 0; i < rawTemplate.codes.length; i++) {
                rawTemplate.codes[i] = ByteUtils.bytesToShort(new byte[] {
                        rawBytes[startIndex + 1 + i * 2],
                        rawBytes[startIndex + i * 2] });
            }
            startIndex += rawTemplate.codes.length * ByteUtils.FLAG_TWO;

            for (int m = 0; m < rawTemplate.rawMinutiae.length; m++) {
                for (int i = 0; i < rawTemplate.rawMinutiae[m].length; i++) {
                    // Each grid point takes 6 bytes: a short at offsets 0-1 and a byte at 2 for
                    // integerPart, then a short at 3-4 and a byte at 5 for fractionPart. The fixed
                    // advance of 6 must agree with ScaledPoint.sizeOf(), which totalSize uses.
                    rawTemplate.rawMinutiae[m][i].integerPart.shortValue 
                        = ByteUtils.bytesToShort(new byte[] {
                                rawBytes[startIndex + 1],
                                rawBytes[startIndex] });

                    rawTemplate.rawMinutiae[m][i].integerPart.byteValue 
                        = rawBytes[startIndex + 2];

                    rawTemplate.rawMinutiae[m][i].fractionPart.shortValue
                        = ByteUtils.bytesToShort(new byte[] {
                                rawBytes[startIndex + 4],
                                rawBytes[startIndex + 3] });
                    rawTemplate.rawMinutiae[m][i].fractionPart.byteValue 
                        = rawBytes[startIndex + 5];
                    startIndex += 6;
                }
            }

            // Image bytes are stored row after row: 150 rows of 100 bytes.
            for (int i = 0; i < rawTemplate.rawImage.length; i++) {
                for (int m = 0; m < rawTemplate.rawImage[i].length; m++) {
                    rawTemplate.rawImage[i][m] = rawBytes[startIndex];
                    startIndex++;
                }
            }

            rawTemplate.rawWidth = ByteUtils.bytesToShort(new byte[] {
                    rawBytes[startIndex + 1],
                    rawBytes[startIndex] });
            startIndex += ByteUtils.FLAG_TWO;
            rawTemplate.rawHeight = ByteUtils.bytesToShort(new byte[] {
                    rawBytes[startIndex + 1],
                    rawBytes[startIndex] });
            startIndex += ByteUtils.FLAG_TWO;

            for (int i = 0; i < rawTemplate.rawLookup.length; i++) {
                rawTemplate.rawLookup[i] = rawBytes[startIndex];
                startIndex++;
            }

            // The quality triplet and extension field follow the lookup table only for version 2
            // and later.
            if (rawTemplate.version >= 2) {
                rawTemplate.qualityInfo.part1 = rawBytes[startIndex];
                rawTemplate.qualityInfo.part2 = rawBytes[startIndex + 1];
                rawTemplate.qualityInfo.part3 = rawBytes[startIndex + 2];
                startIndex += ByteTriplet.sizeOf();

                rawTemplate.extensionInfo.shortValue = ByteUtils.bytesToShort(new byte[] {
                        rawBytes[startIndex + 1],
                        rawBytes[startIndex] });
                rawTemplate.extensionInfo.byteValue 
                    = rawBytes[startIndex + 2];

                startIndex += ExtraField.sizeOf();
            }

            // extraLength and then the checksum come last, only for version 3 and later.
            if (rawTemplate.version >= 3) {
                rawTemplate.extraLength = ByteUtils.bytesToShort(new byte[] {
                        rawBytes[startIndex + 1],
                        rawBytes[startIndex] });
                startIndex += ByteUtils.FLAG_TWO;

                rawTemplate.checksum = ByteUtils.bytesToShort(new byte[] {
                        rawBytes[startIndex + 1],
                        rawBytes[startIndex] });
                startIndex += ByteUtils.FLAG_TWO;                
            }
 
            success = true;
        }
        
        return success;
    }

    /**
     * Return the parsed template data.
     * 
     * @return parsed template data
     */
    public TemplateData fetchTemplate() {
        // get current template
        return getTemplate();
    }

    /**
     * Returns read raw bytes.
     * 
     * */
    public byte[] getRawBytes() {
        return rawBytes;
    }

    public TemplateData getTemplate() {
        return template;
    }

    public void setTemplate(TemplateData template) {
        this.template = template;
    }

    /**
     * Being an inner class, each instance belongs to a TemplateParser. The constructor creates
     * every FloatPoint so convertGrid can write into them, and sizes image and lookupTable to
     * match the raw layout.
     */
    public class TemplateData {
        short version; // 2 bytes
        int dataLength; // 4 bytes
        ShortRect header = new ShortRect();
        short[] codes = new short[16];
        FloatPoint[][] minutiae = new FloatPoint[41][31]; // 41 x 31 grid
        byte[][] image;
        short width;
        short height;
        byte[] lookupTable; // 256 bytes
        ByteTriplet qualityInfo; // 3 bytes
        ExtraField extensionInfo; // 3 bytes
        short extraLength; // 2 bytes
        short checksum; // 2 bytes

        public TemplateData() {
            for (int i = 0; i < minutiae.length; i++) {
                for (int m = 0; m < minutiae[i].length; m++) {
                    minutiae[i][m] = new FloatPoint();
                }
            }

            image = new byte[150][100];
            lookupTable = new byte[256];
            qualityInfo = new ByteTriplet();
            extensionInfo = new ExtraField();
        }
    }

    /**
     * Mirrors the block layout before conversion; its constructor creates every ScaledPoint and
     * sub-object so readRawTemplate can assign fields directly.
     */
    private class RawTemplate {
        short version; // 2 bytes
        int length; // 4 bytes
        ShortRect header = new ShortRect();
        short[] codes = new short[16];
        ScaledPoint[][] rawMinutiae = new ScaledPoint[41][31]; // 41 x 31 grid
        byte[][] rawImage;
        short rawWidth;
        short rawHeight;
        byte[] rawLookup; // 256 bytes
        ByteTriplet qualityInfo; // 3 bytes
        ExtraField extensionInfo; // 3 bytes
        short extraLength; // 2 bytes
        short checksum; // 2 bytes

        private RawTemplate() {
            for (int i = 0; i < rawMinutiae.length; i++) {
                for (int m = 0; m < rawMinutiae[i].length; m++) {
                    rawMinutiae[i][m] = new ScaledPoint();
                }
            }

            rawImage = new byte[150][100];
            rawLookup = new byte[256];
            qualityInfo = new ByteTriplet();
            extensionInfo = new ExtraField();
        }

        /**
         * Counts the version 2 and 3 optional fields too, so every template read requests this
         * full length whatever its version.
         */
        public int totalSize() {
            return ByteUtils.FLAG_TWO 
                + ByteUtils.FLAG_FOUR
                + ShortRect.sizeOf() 
                + (ByteUtils.FLAG_TWO * 16)
                + (ScaledPoint.sizeOf() * 41 * 31)
                + ByteUtils.FLAG_ONE * 150 * 100 
                + ByteUtils.FLAG_TWO
                + ByteUtils.FLAG_TWO 
                + ByteUtils.FLAG_ONE * 256
                + ByteTriplet.sizeOf() 
                + ExtraField.sizeOf() 
                + ByteUtils.FLAG_TWO
                + ByteUtils.FLAG_TWO
                ;
        }
    }
    
    /**
     * Its sizeOf, a short plus a byte, is how far readRawTemplate advances past the extension
     * field.
     */
    private static class ExtraField {
        public static int sizeOf() {
            return ByteUtils.FLAG_ONE + ByteUtils.FLAG_TWO;
        }

        short shortValue;
        byte byteValue;
    }

    public static class ShortRect {
        public static int sizeOf() {
            return ByteUtils.FLAG_TWO
                + ByteUtils.FLAG_TWO
                + ByteUtils.FLAG_TWO
                + ByteUtils.FLAG_TWO
                ;
        }

        short left;
        short top;
        short width;
        short height;
    }

    private static class ScaledPoint {
        public static int sizeOf() {
            return 2 * TemplateField.sizeOf();
        }

        TemplateField integerPart = new TemplateField(); 
        // byte = FLAG_ONE, short = FLAG_TWO
        
        TemplateField fractionPart = new TemplateField();
    }

    private static class TemplateField {
        public static int sizeOf() {
            return (ByteUtils.FLAG_TWO + ByteUtils.FLAG_ONE);
        }

        short shortValue;
        byte byteValue;
    }

    /**
     * Receives the converted grid values written by convertGrid.
     */
    private static class FloatPoint { 
        float scaledX;
        float scaledY;
    }

    private static class ByteTriplet {
        public static int sizeOf() {
            return (3 * ByteUtils.FLAG_ONE);
        }

        byte part1;
        byte part2;
        byte part3;
    }
}
