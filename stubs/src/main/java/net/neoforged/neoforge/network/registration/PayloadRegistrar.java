// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
