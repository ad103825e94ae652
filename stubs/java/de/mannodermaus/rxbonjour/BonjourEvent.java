/*
 * Stand-in for RxBonjour 2's BonjourEvent (jcenter only, not served here). Events keep Object's
 * equality: a Removed event is a new object, not equal to the Added event of the same service.
 */
package de.mannodermaus.rxbonjour;

public abstract class BonjourEvent {

    private final BonjourService mService;

    BonjourEvent(BonjourService service) {
        mService = service;
    }

    public BonjourService getService() {
        return mService;
    }

    /** A service was found and resolved. */
    public static class Added extends BonjourEvent {
        public Added(BonjourService service) {
            super(service);
        }
    }

    /** A service left the network. */
    public static class Removed extends BonjourEvent {
        public Removed(BonjourService service) {
            super(service);
        }
    }
}
