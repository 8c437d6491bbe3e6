// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer.base;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;

import java.util.Map;

/** A render state that carries GeckoLib data keyed by {@link DataTicket}. */
public interface GeoRenderState {
    Map<DataTicket<?>, Object> getDataMap();

    default <D> void addGeckolibData(DataTicket<D> ticket, D data) {
        getDataMap().put(ticket, data);
    }

    @SuppressWarnings("unchecked")
    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D fallback) {
        Object data = getDataMap().get(ticket);
        return data == null ? fallback : (D) data;
    }

    default float getPartialTick() {
        return getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
    }
}
