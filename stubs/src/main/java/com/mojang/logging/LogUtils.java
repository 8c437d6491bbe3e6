// Stand-in for Minecraft: only what Allay Folks calls.
package com.mojang.logging;

public class LogUtils {
}
