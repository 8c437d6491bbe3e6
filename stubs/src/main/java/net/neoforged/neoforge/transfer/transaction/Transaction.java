// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction: changes made in it stand if it is committed and are undone, newest first, if it
 * is closed without commit.
 */
public class Transaction implements TransactionContext, AutoCloseable {
    private final Transaction parent;
    private final List<Runnable> undo = new ArrayList<>();
    private boolean open = true;

    private Transaction(Transaction parent) {
        this.parent = parent;
    }

    public static Transaction openRoot() {
        return new Transaction(null);
    }

    @Override
    public void onAbort(Runnable action) {
        if (!open) {
            throw new IllegalStateException("Transaction is closed");
        }
        undo.add(action);
    }

    public void commit() {
        if (!open) {
            throw new IllegalStateException("Transaction is closed");
        }
        open = false;
        if (parent != null) {
            // A nested commit only stands if its parent commits too.
            parent.undo.addAll(undo);
        }
        undo.clear();
    }

    @Override
    public void close() {
        if (open) {
            open = false;
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
            undo.clear();
        }
    }
}
