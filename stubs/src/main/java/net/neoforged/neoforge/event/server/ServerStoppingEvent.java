// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
