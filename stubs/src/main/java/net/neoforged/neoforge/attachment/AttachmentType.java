// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
