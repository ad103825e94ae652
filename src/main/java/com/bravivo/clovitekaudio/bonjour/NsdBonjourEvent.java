/*
 * Carries one outcome of the discovery stream to EventBus subscribers: either a BonjourEvent or
 * the Throwable that ended discovery, with exactly one set by the chosen constructor. isAdded and
 * isRemoved are false for error wrappers.
 */
package com.bravivo.clovitekaudio.bonjour;

import de.mannodermaus.rxbonjour.BonjourEvent;

public class NsdBonjourEvent {

    private BonjourEvent event;
    private Throwable throwable;

    public NsdBonjourEvent(BonjourEvent event) {
        this.event = event;
    }

    public NsdBonjourEvent(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean isSuccess() {
        return event != null;
    }

    public boolean isAdded() {
        return isSuccess() && event instanceof BonjourEvent.Added;
    }

    public boolean isRemoved() {
        return isSuccess() && event instanceof BonjourEvent.Removed;
    }

    /**
     * Equality and hash use only the wrapped event, so any two error wrappers compare equal
     * whatever their Throwable, and both hash to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NsdBonjourEvent event1 = (NsdBonjourEvent) o;

        return event != null ? event.equals(event1.event) : event1.event == null;
    }

    @Override
    public int hashCode() {
        return event != null ? event.hashCode() : 0;
    }

    public BonjourEvent getEvent() {
        return event;
    }

    public void setEvent(BonjourEvent event) {
        this.event = event;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
