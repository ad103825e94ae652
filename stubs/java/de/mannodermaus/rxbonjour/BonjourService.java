/*
 * Stand-in for RxBonjour 2's BonjourService (jcenter only, not served here): one resolved service.
 */
package de.mannodermaus.rxbonjour;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Objects;

public class BonjourService {

    private final String mName;
    private final String mType;
    private final InetAddress mHost;
    private final int mPort;

    public BonjourService(String name, String type, InetAddress host, int port) {
        mName = name;
        mType = type;
        mHost = host;
        mPort = port;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public InetAddress getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    /** The host when it is an IPv4 address, else null. */
    public Inet4Address getV4Host() {
        return mHost instanceof Inet4Address ? (Inet4Address) mHost : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BonjourService)) return false;
        BonjourService s = (BonjourService) o;
        return mPort == s.mPort && Objects.equals(mName, s.mName) && Objects.equals(mType, s.mType)
                && Objects.equals(mHost, s.mHost);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mType, mHost, mPort);
    }
}
