package app.pos.protocol;

public final class PacketBuilder
{
    public static byte[] buildPacket(char c1, char c2, char c3, char c4, char c5, char c6, byte[] data, char cLrc)
    {
        int lenLU = data!=null?data.length:0;

        String strLU = lenLU+4+"";
        int len = strLU.length();
        for (int i = len; i < 4; i++) {
            strLU = "0" + strLU;
        }
        char[] chLU = CharUtils.toChars(CharUtils.hexToBytes(strLU));
        char cL = chLU[0];
        char cU = chLU[1];

        byte[] tempLU = CharUtils.toBytes(cL+""+cU+'/'+c4 + c5 + c6) ;
        int tempLULen=tempLU.length;
        int dstLenLUData = tempLULen + (data!=null?data.length:0);
        byte[] lUData = new byte[dstLenLUData];
        System.arraycopy(tempLU, 0, lUData, 0, tempLULen);
        if(data!=null)
            System.arraycopy(data, 0, lUData, tempLULen, data.length);

        cLrc = CharUtils.calculateLrc(lUData);
        CharUtils.logDebug("AFPackageOrder", "cLrc::"+cLrc+">>>(int) cLrc::"+(int) cLrc);

        // The header is always "AF"
        byte[] tempA1A2 = CharUtils.toBytes('A' + "" + 'F') ;
        int len12=tempA1A2.length;
        // ETX followed by the LRC
        byte[] zeroXX = CharUtils.toBytes('\u0003' +"" + cLrc);
        int lenX = zeroXX.length;
        int packetLen = len12 + tempLULen + (data!=null?data.length:0)  + lenX;
        byte[] packet = new byte[packetLen];
        System.arraycopy(tempA1A2, 0, packet, 0, len12);
        System.arraycopy(tempLU, 0, packet, len12, tempLULen);
        if(data!=null)
            System.arraycopy(data, 0, packet, len12 + tempLULen, data.length);
        System.arraycopy(zeroXX, 0, packet, len12 + tempLULen + (data!=null?data.length:0), lenX);

        return packet;
    }
}
