// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags, with typed getters by index. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    public ListTag(List<Tag> list) { this.list = list; }

    public byte getId() { return TAG_LIST; }
    public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : list) c.list.add(t.copy());
        return c;
    }
    /** Writes the element type, the size and the elements; mixed lists wrap each element in a compound. */
    public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        boolean wrap = type == -1;
        out.writeByte(wrap ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (Tag t : list) {
            // Compounds go out unwrapped here even when they have the form {"": x}. Minecraft
            // wraps such a compound once more, so it is not read back as the bare element x.
            if (wrap && !(t instanceof CompoundTag)) {
                CompoundTag c = new CompoundTag();
                c.put("", t);
                c.write(out);
            } else {
                t.write(out);
            }
        }
    }
    /** The one element type of the list, END when empty, -1 when mixed. */
    public byte identifyRawElementType() {
        byte type = TAG_END;
        for (Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return -1;
        }
        return type;
    }
    @Override
    public Optional<ListTag> asList() { return Optional.of(this); }

    @Override
    public Tag get(int i) { return list.get(i); }
    @Override
    public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override
    public void add(int i, Tag t) { list.add(i, t); }
    @Override
    public Tag remove(int i) { return list.remove(i); }
    @Override
    public int size() { return list.size(); }

    private Optional<Tag> at(int i) { return i >= 0 && i < list.size() ? Optional.of(list.get(i)) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(int i) { return at(i).flatMap(Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return at(i).flatMap(Tag::asList); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return at(i).flatMap(Tag::asString); }
    public Optional<Integer> getInt(int i) { return at(i).flatMap(Tag::asInt); }
    public int getIntOr(int i, int def) { return getInt(i).orElse(def); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof ListTag l && l.list.equals(list); }
    @Override
    public int hashCode() { return list.hashCode(); }
    @Override
    public String toString() { return list.toString(); }
}
