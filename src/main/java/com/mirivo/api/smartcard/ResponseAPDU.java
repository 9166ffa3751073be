package com.mirivo.api.smartcard;

public final class ResponseAPDU {

    /**
     * Construct a ResponseAPDU from an byte array containing the complete APDU.
     * 
     * @param apdu the byte array.
     * @throws NullPointerException if the 'apdu' is null.
     * @throws IllegalArgumentException if the 'apdu.length' is lower than 2.
     */
    public ResponseAPDU(byte[] apdu) {

        if (apdu == null) {
            throw new NullPointerException("The apdu is null");
        }

        if (apdu.length < 2) {
            throw new IllegalArgumentException("The apdu.length is less than 2");
        }

        mAPDU = new byte[apdu.length];

        // Clone byte array.
        System.arraycopy(apdu, 0, mAPDU, 0, mAPDU.length);
    }

    /**
     * Get response data.
     * 
     * @return the response data.
     */
    public byte[] getData() {
        byte[] buf = new byte[mAPDU.length - 2];
        System.arraycopy(mAPDU, 0, buf, 0, buf.length);
        return buf;
    }

    /**
     * Get response status word 1.
     * 
     * @return the status word 1.
     */
    public int getSW1() {
        return mAPDU[mAPDU.length - 2] & 0xFF;
    }

    /**
     * Get response status word 2.
     * 
     * @return the status word 2.
     */
    public int getSW2() {
        return mAPDU[mAPDU.length - 1] & 0xFF;
    }

    /**
     * Get response status word.
     * 
     * @return the response status word.
     */
    public int getSW() {
        return (getSW1() << 8) + getSW2();
    }

    /**
     * Return the complete response APDU.
     * 
     * @return the complete response APDU.
     */
    public byte[] getBytes() {
        byte[] b = new byte[mAPDU.length];
        System.arraycopy(mAPDU, 0, b, 0, b.length);
        return b;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SW=" + Integer.toHexString((getSW() & 0xFFFF) + 65536).toUpperCase().substring(1));
        if (mAPDU.length > 2) {
            sb.append(",ADPU=");
            for (int i = 0; i < mAPDU.length - 2; i++) {
                sb.append(Integer.toHexString((mAPDU[i] & 0xFF) + 256).toUpperCase().substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * The response APDU.
     */
    private byte[] mAPDU = null;
}
