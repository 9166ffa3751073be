/*
 * Wraps a finger image record held as raw bytes and reads its header fields at fixed offsets laid
 * out for the ANSI record, giving big-endian integers, trimmed strings or hex text. Every read
 * goes through subArray, which subtracts 4 from any offset of 18 or more when iso is set, because
 * the ISO layout lacks the 4-byte product identifier. TouchChip builds an instance after
 * downloading the record in chunks and sets iso from the requested format. The byte array is kept
 * as passed and returned by getData.
 */
package com.mirivo.api.biometric;

public class AnsiIso
{
    /**
     * Whole record, header followed by image bytes; every field offset below is measured from its
     * start.
     */
    private byte[] data;
    private boolean iso;
    
    AnsiIso(byte[] data, boolean iso)
    {
        this.data = data;
        this.iso = iso;
    }
    
    private static final String byteArrayToHexString(byte[] data, int offset, int length)
    {
        final char[] DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        
        char[] tmp = new char[length * 2];
        
        int w = 0;
        for (int i = 0; i < length; i++)
        {
            // The 0x0F mask matters because a negative byte sign-extends on shift: 0xF0 is -16,
            // -16 >> 4 is -1, and masking gives 15, so 'F'.
            tmp[w++] = DIGITS[(data[offset + i] >> 4) & 0x0F];
            tmp[w++] = DIGITS[(data[offset + i] >> 0) & 0x0F];
        }
        
        return new String(tmp, 0, w);
    }
    
    /**
     * Offsets are given in ANSI layout; for ISO, offset 22 reads byte 18. Reading past the end of
     * data makes System.arraycopy throw IndexOutOfBoundsException.
     */
    private byte[] subArray(int offset, int length)
    {
        byte[] tmp = new byte[length];
        // ISO records have no 4-byte product identifier, so later fields are shifted back
        int i = (iso && offset >= 18) ? offset - 4 : offset;
        System.arraycopy(this.data, i, tmp, 0, length);
        return tmp;
    }
    
    private int subArrayToInt(int offset, int length)
    {
        byte[] tmp = subArray(offset, length);
        int ret = 0;
        
        for (int i = 0; i < tmp.length; i++)
        {
            // Big-endian fold with 0xFF masking to avoid sign extension: bytes 0x01 0xF4 give 500.
            // With six bytes, as getRecordLength reads, the first two are shifted out of the int,
            // so only the last four count.
            ret = (ret << 8) | (tmp[i] & 0xFF) << 0;
        }
        
        return ret;
    }
    
    private String subArrayToString(int offset, int length)
    {
        // Decoded with the platform default charset; trim drops leading and trailing characters up
        // to space, which includes zero padding.
        return new String(subArray(offset, length)).trim();
    }
    
    public byte[] getData()
    {
        return this.data;
    }
    
    public byte[] getHeader()
    {
        // Offset 0 is never shifted, so ISO takes the first 46 bytes and ANSI the first 50, ending
        // where the image data begins.
        return (iso) ? (subArray(0, 46)) : (subArray(0, 50));
    }
    
    public String getHeaderAsHexString()
    {
        byte[] tmp = getHeader();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }
    
    public String getFormatIdentifierAsString()
    {
        return subArrayToString(0, 4);
    }
    
    public byte[] getFormatIdentifier()
    {
        return subArray(0, 4);
    }
    
    public String getVersionNumberAsString()
    {
        return subArrayToString(4, 4);
    }
    
    public byte[] getVersionNumber()
    {
        return subArray(4, 4);
    }
    
    public int getRecordLength()
    {
        return subArrayToInt(8, 6);
    }
    
    public byte[] getProductIdentifier()
    {
        // ISO records have no such field, so four zero bytes are returned and the hex form is
        // "00000000".
        return (iso) ? (new byte[4]) : (subArray(14, 4));
    }
    
    public String getProductIdentifierAsHexString()
    {
        byte[] tmp = getProductIdentifier();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }
    
    public byte[] getCaptureDeviceID()
    {
        // First field affected by the ISO shift: for ISO it reads bytes 14 and 15.
        return subArray(18, 2);
    }
    
    public String getCaptureDeviceIDAsHexString()
    {
        byte[] tmp = getCaptureDeviceID();
        return byteArrayToHexString(tmp, 0, tmp.length);
    }
    
    public int getImageAsquisionLevel()
    {
        return subArrayToInt(20, 2);
    }
    
    public int getNumberOfFingers()
    {
        return subArrayToInt(22, 1);
    }
    
    public int getScaleUnits()
    {
        return subArrayToInt(23, 1);
    }
    
    public int getScanResolutionHorz()
    {
        return subArrayToInt(24, 2);
    }
    
    public int getScanResolutionVert()
    {
        return subArrayToInt(26, 2);
    }
    
    public int getImageResolutionHorz()
    {
        return subArrayToInt(28, 2);
    }
    
    public int getImageResolutionVert()
    {
        return subArrayToInt(30, 2);
    }
    
    public int getPixelDepth()
    {
        return subArrayToInt(32, 1);
    }
    
    public int getImageCompressionAlgorithm()
    {
        return subArrayToInt(33, 1);
    }
    
    public int getFingerDataBlockLength()
    {
        return subArrayToInt(36, 4);
    }
    
    public int getFingerPosition()
    {
        return subArrayToInt(40, 1);
    }
    
    public int getCountOfViews()
    {
        return subArrayToInt(41, 1);
    }
    
    public int getViewNumber()
    {
        return subArrayToInt(42, 1);
    }
    
    public int getFingerImageQuality()
    {
        return subArrayToInt(43, 1);
    }
    
    public int getImpressionType()
    {
        return subArrayToInt(44, 1);
    }
    
    public int getHorizontalLineLength()
    {
        return subArrayToInt(45, 2);
    }
    
    public int getVerticalLineLength()
    {
        return subArrayToInt(47, 2);
    }
    
    public byte[] getImageData()
    {
        // Image starts at offset 50 (46 for ISO); its length is the block length minus 14, the
        // header bytes from offset 36 through 49 that the block length also counts.
        return subArray(50, getFingerDataBlockLength() - 14);
    }
    
    @Override
    public String toString()
    {
        return (this.iso) ? ("ISO/IEC 19794-4-2005 Finger Image-Based Data Interchange Format Record") : ("ANSI INCITS 381-2004 Finger Image-Based Data Interchange Format Record");
    }
}
