// Stand-in for Minecraft: only what Allay Folks calls.
package com.mojang.math;

public class Axis {
}
