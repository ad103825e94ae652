/*
 * Plain data holder for a Wi-Fi network's SSID, IP, password, password flag and capabilities
 * string. It is Parcelable so it can travel in intents and bundles.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiNetwork implements Parcelable {

    public String ssid;
    public String ip;
    public String password;
    public boolean isPasswordAvailable;
    public String capabilities;

    public WifiNetwork() {
    }

    private WifiNetwork(Parcel in) {
        ssid = in.readString();
        ip = in.readString();
        password = in.readString();
        // Fields are read back in exactly the order writeToParcel writes them. Reordering either
        // side without the other shifts every later field. The boolean travels as a byte, where
        // nonzero means true.
        isPasswordAvailable = in.readByte() != 0;
        capabilities = in.readString();
    }

    public static final Creator<WifiNetwork> CREATOR = new Creator<WifiNetwork>() {
        @Override
        public WifiNetwork createFromParcel(Parcel in) {
            return new WifiNetwork(in);
        }

        @Override
        public WifiNetwork[] newArray(int size) {
            return new WifiNetwork[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(ssid);
        parcel.writeString(ip);
        parcel.writeString(password);
        parcel.writeByte((byte) (isPasswordAvailable ? 1 : 0));
        parcel.writeString(capabilities);
    }
}
