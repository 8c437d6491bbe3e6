// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.multiplayer;

/** A server in the server list: its name and the address as typed. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
