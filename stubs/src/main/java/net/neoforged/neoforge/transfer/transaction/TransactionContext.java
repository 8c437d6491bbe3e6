// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.transfer.transaction;

/** An open transaction that changes can join: they are undone if it is closed without commit. */
public interface TransactionContext {
    /** Runs the action if this transaction (or one it is nested in) is aborted. */
    void onAbort(Runnable undo);
}
