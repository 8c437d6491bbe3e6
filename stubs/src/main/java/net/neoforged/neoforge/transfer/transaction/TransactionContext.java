// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.transfer.transaction;

public class TransactionContext {
}
