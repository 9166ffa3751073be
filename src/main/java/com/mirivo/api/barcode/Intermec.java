/*
 * Builds four-byte commands that turn a barcode symbology on or off, and passes each one to a
 * write method that a subclass must supply. Every named method fixes one group/function byte pair
 * and delegates to enableSymbology, so the only per-symbology data is that pair. No state is kept
 * between calls, and calls need no set order. Nothing is read back, so any failure surfaces only
 * as an IOException from the subclass's write.
 */
package com.mirivo.api.barcode;

import java.io.IOException;

/**
 * Enables and disables symbologies on an Intermec barcode engine.
 */
public abstract class Intermec {

    /**
     * Provides the ability to enable or disable symbologies.
     *
     * @param gid The two character group ID a symbology belongs to.
     * @param fid The two character function ID by which a symbology is known.
     * @param enable true to enable the symbology, false to disable it
     * @throws IOException if the command cannot be written
     */
    public void enableSymbology(int gid, int fid, boolean enable) throws IOException {
        // The frame always has four bytes: a leading 'A', the group byte, the function byte, then
        // the flag byte.
        byte[] cmd = new byte[4];
        cmd[0] = 'A';
        // The casts keep only the low 8 bits of each id, so a value above 255 wraps around; 300
        // would be sent as 44.
        cmd[1] = (byte)gid;
        cmd[2] = (byte)fid;
        // The flag is the raw byte value 1 or 0, not the characters '1' or '0'.
        cmd[3] = (byte)(enable ? 1 : 0);
        // Any IOException from the subclass's write reaches the caller unchanged, and the command
        // is not retried.
        write(cmd);
    }

    /**
     * The methods below differ only in their pair of numbers, and several share a group byte and
     * differ by the function byte.
     */
    public void enableAustralianPost(boolean enable) throws IOException {
        enableSymbology(52, 64, enable);
    }

    public void enableAztec(boolean enable) throws IOException {
        enableSymbology(83, 64, enable);
    }

    public void enableInfomail(boolean enable) throws IOException {
        enableSymbology(57, 64, enable);
    }

    public void enableCodabarl(boolean enable) throws IOException {
        enableSymbology(64, 64, enable);
    }

    public void enableCodablockA(boolean enable) throws IOException {
        enableSymbology(77, 64, enable);
    }

    /**
     * Codablock A and F share group 77 and use functions 64 and 65.
     */
    public void enableCodablockF(boolean enable) throws IOException {
        enableSymbology(77, 65, enable);
    }

    public void enableCode11(boolean enable) throws IOException {
        enableSymbology(74, 64, enable);
    }

    public void enableCode39(boolean enable) throws IOException {
        enableSymbology(66, 64, enable);
    }

    public void enableCode93(boolean enable) throws IOException {
        enableSymbology(65, 64, enable);
    }

    /**
     * Code 128, ISBT and GS1 share group 67 and use functions 64, 65 and 66.
     */
    public void enableCode128(boolean enable) throws IOException {
        enableSymbology(67, 64, enable);
    }

    public void enableGS1(boolean enable) throws IOException {
        enableSymbology(67, 66, enable);
    }

    public void enableISBT(boolean enable) throws IOException {
        enableSymbology(67, 65, enable);
    }

    public void enableDataMatrix(boolean enable) throws IOException {
        enableSymbology(84, 64, enable);
    }

    public void enableDutchPost(boolean enable) throws IOException {
        enableSymbology(54, 64, enable);
    }

    /**
     * The four UPC/EAN methods share group 75: UPC-A uses 64, UPC-E 65, EAN-8 66 and EAN-13 67.
     */
    public void enableUPCA(boolean enable) throws IOException {
        enableSymbology(75, 64, enable);
    }

    public void enableUPCE(boolean enable) throws IOException {
        enableSymbology(75, 65, enable);
    }

    public void enableEAN13(boolean enable) throws IOException {
        enableSymbology(75, 67, enable);
    }

    public void enableEAN8(boolean enable) throws IOException {
        enableSymbology(75, 66, enable);
    }

    /**
     * The two GS1 composite methods share group 86 and use functions 64 and 65.
     */
    public void enableGS1CompositeAorB(boolean enable) throws IOException {
        enableSymbology(86, 64, enable);
    }

    public void enableGS1CompositeC(boolean enable) throws IOException {
        enableSymbology(86, 65, enable);
    }

    /**
     * RSS-14 and the Limited and Expanded DataBar methods share group 79 and use functions 64, 65
     * and 66.
     */
    public void enableRSS14(boolean enable) throws IOException {
        enableSymbology(79, 64, enable);
    }

    public void enableGS1DatabarLimited(boolean enable) throws IOException {
        enableSymbology(79, 65, enable);
    }

    public void enableGS1DatabarExpanded(boolean enable) throws IOException {
        enableSymbology(79, 66, enable);
    }

    public void enableInterleaved2of5(boolean enable) throws IOException {
        enableSymbology(68, 64, enable);
    }

    public void enableJapanPost(boolean enable) throws IOException {
        enableSymbology(56, 64, enable);
    }

    public void enableMatrix2of5(boolean enable) throws IOException {
        enableSymbology(69, 64, enable);
    }

    public void enableMaxicode(boolean enable) throws IOException {
        enableSymbology(82, 64, enable);
    }

    public void enableMSICode(boolean enable) throws IOException {
        enableSymbology(70, 64, enable);
    }

    public void enableMulticode(boolean enable) throws IOException {
        enableSymbology(89, 64, enable);
    }

    public void enablePDF417(boolean enable) throws IOException {
        enableSymbology(76, 64, enable);
    }

    /**
     * Within group 76, PDF417 uses function 64 and MicroPDF417 uses 66; no method here sends 65.
     */
    public void enableMicroPDF417(boolean enable) throws IOException {
        enableSymbology(76, 66, enable);
    }

    public void enablePlanet(boolean enable) throws IOException {
        enableSymbology(49, 64, enable);
    }

    public void enablePlesseyCode(boolean enable) throws IOException {
        enableSymbology(71, 64, enable);
    }

    public void enablePostnet(boolean enable) throws IOException {
        enableSymbology(48, 64, enable);
    }

    public void enableQRCode(boolean enable) throws IOException {
        enableSymbology(85, 64, enable);
    }

    public void enableStandard2of5(boolean enable) throws IOException {
        enableSymbology(72, 64, enable);
    }

    public void enableTelepen(boolean enable) throws IOException {
        enableSymbology(73, 64, enable);
    }

    public void enableTLC39(boolean enable) throws IOException {
        enableSymbology(78, 64, enable);
    }

    /**
     * Implementations carry each frame built by enableSymbology to the engine, and each call
     * delivers one complete four-byte array.
     */
    protected abstract void write(byte[] command) throws IOException;

}
