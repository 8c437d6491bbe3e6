// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Slots holding amounts of a resource (items...), moved in and out within transactions. */
public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    default int getAmountAsInt(int index) {
        return (int) Math.min(Integer.MAX_VALUE, getAmountAsLong(index));
    }

    long getCapacityAsLong(int index, T resource);

    boolean isValid(int index, T resource);

    /** Puts up to amount into the slot; gives how much went in. */
    int insert(int index, T resource, int amount, TransactionContext transaction);

    /** Takes up to amount of the resource out of the slot; gives how much came out. */
    int extract(int index, T resource, int amount, TransactionContext transaction);

    default int extract(T resource, int amount, TransactionContext transaction) {
        int done = 0;
        for (int i = 0; i < size() && done < amount; i++) {
            done += extract(i, resource, amount - done, transaction);
        }
        return done;
    }
}
