// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.constant.dataticket;

/** A typed key for data carried on a render state. Each instance is its own key. */
public class DataTicket<D> {
    private final String id;
    private final Class<? extends D> type;

    protected DataTicket(String id, Class<? extends D> type) {
        this.id = id;
        this.type = type;
    }

    public static <D> DataTicket<D> create(String id, Class<? extends D> type) {
        return new DataTicket<>(id, type);
    }

    public String id() {
        return id;
    }

}
