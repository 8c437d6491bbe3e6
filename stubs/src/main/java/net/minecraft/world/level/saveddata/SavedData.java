// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.saveddata;

/** Data kept with a level between runs; marked dirty when it has changes to save. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
