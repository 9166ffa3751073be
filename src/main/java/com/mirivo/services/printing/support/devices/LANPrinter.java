/*
 * Holds the IP and port of a LAN printer as a fixed value that can travel in a Parcel. Two
 * instances are equal when both the IP and the port match, and hashCode is built from the same two
 * fields, so equal printers hash alike.
 */
package com.mirivo.services.printing.support.devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A printer reached over TCP at a fixed address, as set in the LAN printer settings.
 */
public class LANPrinter implements Parcelable {

    private final String mIP;
    private final int mPort;

    public LANPrinter(String ip, int port) {
        mIP = ip;
        mPort = port;
    }

    /**
     * Reads the IP and then the port, in the order writeToParcel writes them.
     */
    protected LANPrinter(Parcel in) {
        mIP = in.readString();
        mPort = in.readInt();
    }

    public String getIP() {
        return mIP;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LANPrinter)) {
            return false;
        }
        LANPrinter other = (LANPrinter) o;
        // Needs a non-null IP in this instance.
        return mIP.equals(other.mIP) && mPort == other.mPort;
    }

    @Override
    public int hashCode() {
        // For example, the same IP with ports 9100 and 9101 gives hashes that differ by one.
        return mIP.hashCode() * 31 + mPort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIP);
        dest.writeInt(mPort);
    }

    public static final Parcelable.Creator<LANPrinter> CREATOR = new Parcelable.Creator<LANPrinter>() {
        @Override
        public LANPrinter createFromParcel(Parcel in) {
            return new LANPrinter(in);
        }

        @Override
        public LANPrinter[] newArray(int size) {
            return new LANPrinter[size];
        }
    };
}
