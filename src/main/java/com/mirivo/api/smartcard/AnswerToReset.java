package com.mirivo.api.smartcard;

public final class AnswerToReset {

    /**
     * T=0 protocol.
     */
    public final static int PROTOCOL_T0 = 0x00;

    /**
     * T=1 protocol.
     */
    public final static int PROTOCOL_T1 = 0x01;

    /**
     * Constructs new AnswerToReset instance from raw data.
     * 
     * @param atr raw ATR data.
     * @throws IllegalArgumentException if the 'atr' length is less 1.
     * @throws NullPointerException if the 'atr' is null.
     */
    public AnswerToReset(byte[] atr) {

        if (atr == null) {
            throw new NullPointerException("The atr is null");
        }

        if (atr.length < 1) {
            throw new IllegalArgumentException("The atr.length is less than 1");
        }

        mATR = new byte[atr.length];

        // Clone ATR.
        System.arraycopy(atr, 0, mATR, 0, mATR.length);
    }

    /**
     * Return protocol of smart card session.
     * 
     * @return the protocol of smart card session.
     */
    public int getProtocol() {
        return mATR[0] & 0xFF;
    }

    /**
     * Get main ATR data.
     * 
     * @return the main ATR data.
     */
    public byte[] getData() {
        byte[] buf = new byte[mATR.length - 1];
        System.arraycopy(mATR, 1, buf, 0, buf.length);
        return buf;
    }

    /**
     * Return ATR raw data.
     * 
     * @return the ATR raw data.
     */
    public byte[] getBytes() {
        byte[] b = new byte[mATR.length];
        System.arraycopy(mATR, 0, b, 0, b.length);
        return b;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Protocol=" + getProtocol());
        if (mATR.length > 1) {
            sb.append(",ATR=");
            for (int i = 1; i < mATR.length; i++) {
                sb.append(Integer.toHexString((mATR[i] & 0xFF) + 256).toUpperCase().substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * The ATR raw data.
     */
    private byte[] mATR;
}
