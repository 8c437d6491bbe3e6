// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.network.packet.blockentity;

public class BlockEntityAnimTriggerPacket {
}
