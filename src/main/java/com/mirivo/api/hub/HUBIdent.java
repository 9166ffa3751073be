/*
 * Holds up to three text fields parsed from a semicolon-separated byte reply; only parse creates
 * instances, because the constructor is private.
 */
package com.mirivo.api.hub;

public class HUBIdent {

    private String mName;
    private String mVersion;
    private String mModel;

    private HUBIdent() {
    }

    public String getName() {
        return mName;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getModel() {
        return mModel;
    }

    public static HUBIdent parse(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("The parameter 'input' can not be null");
        }

        // Decodes with the platform default charset; String.split drops trailing empty parts and
        // fields past the third are ignored, so "N;1.2" gives a null model.
        String[] result = new String(data).split(";");
        HUBIdent ident = new HUBIdent();

        if (result.length > 0) {
            ident.mName = result[0];
        }
        if (result.length > 1) {
            ident.mVersion = result[1];
        }
        if (result.length > 2) {
            ident.mModel = result[2];
        }

        return ident;
    }

    @Override
    public String toString() {
        return "HUBIdent [Name=" + mName + ",Version=" + mVersion + ",Model=" + mModel + "]";
    }
}
