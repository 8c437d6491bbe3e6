// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

/** The server a single-player game runs in the same process as the client. */
public class IntegratedServer extends MinecraftServer {
    private boolean usesAuthentication = true;

    public IntegratedServer(RegistryAccess registryAccess, Path serverDirectory) {
        super(registryAccess, serverDirectory);
    }

    public void setUsesAuthentication(boolean uses) {
        usesAuthentication = uses;
    }

    /** Opens the game to the local network; there is no network here, so it never opens. */
    public boolean publishServer(GameType mode, boolean cheats, int port) {
        return false;
    }

    public boolean publishServer(MinecraftServer.MultiplayerScope scope, boolean cheats, int port) {
        return false;
    }
}
