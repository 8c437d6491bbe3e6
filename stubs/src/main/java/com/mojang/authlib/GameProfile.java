// Stand-in for Minecraft (authlib): only what Allay Folks calls.
package com.mojang.authlib;

public class GameProfile {
}
