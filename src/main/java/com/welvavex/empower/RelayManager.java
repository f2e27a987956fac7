/*
 * Keeps a locked list of relays with at most one per listener, and hands out copies so callers can
 * iterate without holding the lock.
 */
package com.welvavex.empower;

import java.util.LinkedList;
import java.util.List;

class RelayManager<R extends AbstractRelay> {

    private final LinkedList<R> mRelays = new LinkedList<>();

    List<R> getRelayList() {
        synchronized (mRelays) {
            return new LinkedList<>(mRelays);
        }
    }

    int getRelayCount() {
        synchronized (mRelays) {
            return mRelays.size();
        }
    }

    /**
     * @param listener the listener corresponding to an existing registered relay
     * @return the corresponding relay, or null if not found
     */
    R getRelay(Object listener) {
        synchronized (mRelays) {
            for (R relay : mRelays) {
                // Matches by reference, so distinct listeners that are equal still get separate
                // relays.
                if (relay.getListener() == listener) {
                    return relay;
                }
            }
        }

        return null;
    }

    void addRelay(R newRelay) {
        Util.requireNonNull(newRelay, "newRelay is null!");

        synchronized (mRelays) {
            // The lock is reentrant, so getRelay can be called here; a relay whose listener is
            // already registered is silently dropped, and the first one is kept.
            if (getRelay(newRelay.getListener()) == null) {
                mRelays.add(newRelay);
            }
        }
    }

    R removeRelay(Object removeListener) {
        R relay;

        synchronized (mRelays) {
            relay = getRelay(removeListener);

            if (relay != null) {
                mRelays.remove(relay);
            }
        }

        return relay;
    }

}
