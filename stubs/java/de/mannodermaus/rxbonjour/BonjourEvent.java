/*
 * Stand-in for RxBonjour 2's BonjourEvent (jcenter only, not served here). Events are equal when
 * their services are, whatever their kind, so a Removed event removes the stored Added event of
 * the same service from a list.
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

    @Override
    public boolean equals(Object o) {
        return o instanceof BonjourEvent && mService.equals(((BonjourEvent) o).mService);
    }

    @Override
    public int hashCode() {
        return mService.hashCode();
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
