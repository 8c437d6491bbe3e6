// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.animal.fox;

public class AdultFoxModel {
}
