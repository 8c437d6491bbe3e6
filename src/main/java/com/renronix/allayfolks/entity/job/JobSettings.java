package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.screen.JobSettingsPanel;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.menu.AllayMenu;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A job's settings: a mode per row and any on/off switches, holding only what differs from the
 * defaults. Subclasses need a no-argument constructor, because fresh builds copies by reflection.
 */
public abstract class JobSettings {

    /** Rows set away from the default, and switches flipped from theirs, keyed {@code #name}. */
    private final Map<String, Integer> values = new HashMap<>();

    /** One row of the settings list as sent to the panel. */
    public record Entry(String key, Identifier id, Identifier icon, String name, int mode) {
        /**
         * Field order here is the wire order, so both sides must agree on it.
         */
        static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::key,
                Identifier.STREAM_CODEC, Entry::id,
                Identifier.STREAM_CODEC, Entry::icon,
                ByteBufCodecs.STRING_UTF8, Entry::name,
                ByteBufCodecs.VAR_INT, Entry::mode,
                Entry::new);
    }

    /** One of the yes-or-no switches a job puts on its settings screen. Stored like a row but keyed {@code #name}, so
     *  it cannot clash with a row's key. */
    public record Toggle(String name, Item icon, boolean onByDefault) {
        /**
         * Any key starting with "#" is handled by set as a switch, so row keys must never start
         * with it.
         */
        public String key() {
            return TOGGLE + name;
        }
    }

    /** The prefix {@link Toggle} keys are written with. */
    private static final String TOGGLE = "#";

    /** This settings kind's name, used in its translation keys and its kind rows' ids. */
    public abstract String id();

    /** The modes a row can be set to. */
    public abstract String[] modes();

    /** The rows this job shows, before its switches. */
    protected abstract List<Entry> rows();

    /** {@code true} when its rows stand for amounts. */
    public boolean counted() {
        return false;
    }

    /** The mode of a row never touched. */
    public int defaultValue() {
        return 0;
    }

    /** The mode that stands for off; {@link #summaryA()} counts the rows set to it. */
    public int offValue() {
        return 1;
    }

    /** This job's on/off switches - none unless overridden. */
    public List<Toggle> toggles() {
        return List.of();
    }

    /** The key its settings are saved under. */
    protected String saveTag() {
        return "Settings";
    }

    /** The given mode if the job has it, otherwise the default. */
    protected int valid(int value) {
        // With three modes, -1 and 3 both become the default.
        return value >= 0 && value < modes().length ? value : defaultValue();
    }

    /** Its mode for this row, or the default when it was never touched. */
    public int modeOf(String key) {
        return values.getOrDefault(key, defaultValue());
    }

    /** Sets a row's mode, or a switch on or off. A row at its default and a switch set to {@code 0} are dropped, so a
     *  list never touched stays empty. */
    public void set(String key, int value) {
        // A stored switch key means flipped from its default, not on. Any non-zero value is stored
        // as 1.
        if (key.startsWith(TOGGLE)) {
            if (value != 0) values.put(key, 1); else values.remove(key);
            return;
        }
        // An out-of-range mode becomes the default, so it removes the row rather than storing a
        // bad value.
        value = valid(value);
        if (value == defaultValue()) values.remove(key); else values.put(key, value);
    }

    /** Whether this switch is on - a stored key flips it from its default. */
    public boolean isOn(Toggle toggle) {
        // A stored key inverts the default: a switch on by default reads off once its key is
        // stored.
        return toggle.onByDefault() != values.containsKey(toggle.key());
    }

    /** Turns a switch on or off, storing it only when that differs from its default. */
    public void setOn(Toggle toggle, boolean on) {
        set(toggle.key(), on != toggle.onByDefault() ? 1 : 0);
    }

    /** True when nothing has been set. */
    public boolean isDefault() {
        return values.isEmpty();
    }

    /** How many of its rows are set to this mode. Switches never count. */
    public int count(int mode) {
        // Switch keys are left out because their stored 1 could match a row mode.
        // count(defaultValue()) is always 0, since default rows are never stored.
        return (int) values.entrySet().stream()
                .filter(entry -> !entry.getKey().startsWith(TOGGLE) && entry.getValue() == mode).count();
    }

    /** How many of its rows differ from the default, switches left out. */
    protected int changed() {
        return (int) values.keySet().stream().filter(key -> !key.startsWith(TOGGLE)).count();
    }

    /** The first count the summary shows: rows set to {@link #offValue()}. */
    public int summaryA() {
        return count(offValue());
    }

    /**
     * The second summary count, 0 unless overridden; summaryBCounts decides how it is shown.
     */
    public int summaryB() {
        return 0;
    }

    /** Whether B is a count shown as a number, rather than a part of the translation key. */
    protected boolean summaryBCounts() {
        return false;
    }

    /** The {@code settings / ...} summary, its translation keys named after {@link #id()}; bare when both counts are
     *  zero. */
    public Component summary(int countA, int countB) {
        String lang = "screen.allayfolks.job_settings." + id() + ".summary";
        // With id "farm" and counts (2, 0), this gives "...farm.summary_a" with 2. When B is not
        // counted, B becomes part of the key: (0, 3) gives "...farm.summary_b3" with no argument.
        if (countA == 0 && countB == 0) return Component.translatable(lang);
        if (countB == 0) return Component.translatable(lang + "_a", countA);
        if (summaryBCounts()) return countA == 0
                ? Component.translatable(lang + "_b", countB)
                : Component.translatable(lang + "_ab", countA, countB);
        return countA == 0
                ? Component.translatable(lang + "_b" + countB)
                : Component.translatable(lang + "_ab" + countB, countA);
    }

    /** Writes the settings into the tag, or nothing at all when they are all defaults. */
    final void save(CompoundTag tag) {
        // Nothing is written for all defaults. load then finds no tag and clears to defaults, so
        // the round trip still holds.
        if (isDefault()) return;
        CompoundTag saved = new CompoundTag();
        values.forEach(saved::putInt);
        tag.put(saveTag(), saved);
    }

    /** Reads the settings back, clearing first. */
    final void load(CompoundTag tag) {
        values.clear();
        CompoundTag saved = tag.getCompoundOrEmpty(saveTag());
        // Reading goes through set, so saved modes out of range fall back to the default and saved
        // defaults are not stored again.
        for (String key : saved.keySet()) set(key, saved.getIntOr(key, 0));
    }

    /** A row for a block - its id, its item to draw, its name and its mode. */
    protected final Entry blockRow(String key, Block block) {
        return new Entry(key, BuiltInRegistries.BLOCK.getKey(block), BuiltInRegistries.ITEM.getKey(block.asItem()),
                block.getDescriptionId(), modeOf(key));
    }

    /** A row for one item, which is also its icon. */
    protected final Entry itemRow(String key, Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return new Entry(key, id, id, item.getDescriptionId(), modeOf(key));
    }

    /** A kind row - named by its own translation and drawn with {@code icon}. */
    protected final Entry kindRow(String key, Item icon) {
        Identifier id = BuiltInRegistries.ITEM.getKey(icon);
        return new Entry(key, Identifier.fromNamespaceAndPath("allayfolks", this.id()), id,
                "screen.allayfolks.job_settings." + this.id() + ".row." + key, modeOf(key));
    }

    /** Whether every row counts as present in any area, so {@link #keysIn} offers all of them without looking. */
    protected boolean rowsAreEverywhere() {
        return false;
    }

    /** Where two blocks want one row, the plainer gets it: the shorter id, then the one whose id sorts first. */
    protected static void keepPlainest(Map<String, Block> shown, String key, Block block) {
        Block was = shown.get(key);
        // The first block offered for a key keeps it unless a later one is plainer.
        if (was == null || plainer(block, was)) shown.put(key, block);
    }

    private static boolean plainer(Block block, Block than) {
        String aPath = BuiltInRegistries.BLOCK.getKey(block).getPath();
        String bPath = BuiltInRegistries.BLOCK.getKey(than).getPath();
        // The namespace is ignored. "stone" beats "stone_bricks" by length, and paths of equal
        // length fall back to alphabetical order.
        return aPath.length() != bPath.length() ? aPath.length() < bPath.length() : aPath.compareTo(bPath) < 0;
    }

    /** Every row the panel shows, the switches following the rows. */
    public final List<Entry> entries() {
        List<Entry> list = new ArrayList<>(rows());
        for (Toggle toggle : toggles()) {
            Identifier icon = BuiltInRegistries.ITEM.getKey(toggle.icon());
            list.add(new Entry(toggle.key(), icon, icon,
                    "screen.allayfolks.job_settings." + id() + ".toggle." + toggle.name(),
                    values.containsKey(toggle.key()) ? 1 : 0));
        }
        return list;
    }

    /** The chosen job's settings, or {@code null} when it has none. */
    @Nullable
    public static JobSettings ofChosen(AbstractModAllay allay) {
        AllayJob job = chosenJob(allay);
        return job != null ? job.settings() : null;
    }

    @Nullable
    private static AllayJob chosenJob(AbstractModAllay allay) {
        String chosen = allay.getChosenJob();
        // The first job with the chosen id wins. There is none when nothing matches.
        for (AllayJob job : allay.jobs()) if (job.id().equals(chosen)) return job;
        return null;
    }

    /** Its row's key for this block, or {@code null} for none. */
    @Nullable
    protected String keyOfBlock(BlockState state) {
        return null;
    }

    /** As {@link #keyOfBlock}, for an entity instead. */
    @Nullable
    protected String keyOfEntity(Entity entity) {
        return null;
    }

    /** Whether {@link #keysIn} scans the blocks in the area; entities are checked either way. */
    protected boolean rowsAreBlocks() {
        return false;
    }

    /** The keys of every row found in the area: blocks in loaded chunks when the rows are blocks, and living
     *  entities. */
    public final Set<String> keysIn(ServerLevel level, Area area) {
        Set<String> found = new HashSet<>();
        // Offering every row skips the entity scan as well.
        if (rowsAreEverywhere()) {
            rows().forEach(row -> found.add(row.key()));
            return found;
        }
        if (rowsAreBlocks()) {
            Map<BlockState, String> keys = new HashMap<>();
            // Blocks without a key are cached as "" rather than null, since computeIfAbsent stores
            // nothing for a null result and would ask keyOfBlock again for every block of that
            // state.
            Function<BlockState, String> keyOf =
                    state -> keys.computeIfAbsent(state, s -> {
                        String key = keyOfBlock(s);
                        return key != null ? key : "";
                    });
            BlockPos c = area.centre();
            // Clamped to the level's height so every section index asked of the chunk exists.
            int bottom = Math.max(level.getMinY(), c.getY() - area.down());
            int top = Math.min(level.getMaxY(), c.getY() + area.up());
            // The shift binds looser than the sum, so this is (x - radius) >> 4. An arithmetic
            // shift floors, so negative coordinates land in the right chunk: -1 >> 4 is -1, not 0.
            // Only chunks already loaded are read; none are loaded for this.
            for (int x = c.getX() - area.radius() >> 4; x <= c.getX() + area.radius() >> 4; x++)
            for (int z = c.getZ() - area.radius() >> 4; z <= c.getZ() + area.radius() >> 4; z++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                for (int y = bottom >> 4; y <= top >> 4; y++) {
                    // Before this, a section with no state mapping to a key is skipped through its
                    // palette, without visiting its blocks.
                    LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(y));
                    // Skip sections holding nothing with a key.
                    if (section.hasOnlyAir() || !section.getStates().maybeHas(s -> !keyOf.apply(s).isEmpty())) continue;
                    // A section wholly inside the area is read from its palette, without looking at each block.
                    int x0 = x << 4, y0 = y << 4, z0 = z << 4;
                    // The area is a disc in x and z and a closed range in y, so it is convex: when
                    // all eight corners of a 16-block section are inside, every block between them
                    // is too. The bits of corner pick the far side per axis, e.g. corner 5 (binary
                    // 101) is x0+15, y0, z0+15.
                    boolean inside = true;
                    for (int corner = 0; corner < 8 && inside; corner++)
                        inside = area.contains(x0 + (corner & 1) * 15, y0 + (corner >> 1 & 1) * 15,
                                z0 + (corner >> 2 & 1) * 15);
                    if (inside) {
                        // Only whether a state is present matters here; its count is ignored.
                        section.getStates().count((state, sixteenths) -> {
                            String key = keyOf.apply(state);
                            if (!key.isEmpty()) found.add(key);
                        });
                        continue;
                    }
                    for (int dy = 0; dy < 16; dy++)
                    for (int dz = 0; dz < 16; dz++)
                    for (int dx = 0; dx < 16; dx++) {
                        // A section that crosses the edge is walked block by block, keeping only
                        // positions inside the cylinder.
                        if (!area.contains(x0 + dx, y0 + dy, z0 + dz)) continue;
                        String key = keyOf.apply(section.getBlockState(dx, dy, dz));
                        if (!key.isEmpty()) found.add(key);
                    }
                }
            }
        }
        // Living entities in the area.
        BlockPos c = area.centre();
        // The box is one wider on the far sides so entities in the last block row are caught. The
        // cylinder test below then drops those in its corners.
        AABB box = new AABB(c.getX() - area.radius(), c.getY() - area.down(), c.getZ() - area.radius(),
                c.getX() + area.radius() + 1, c.getY() + area.up() + 1, c.getZ() + area.radius() + 1);
        for (Entity entity : level.getEntities((Entity) null, box, entity ->
                entity.isAlive() && area.contains(entity.getBlockX(), entity.getBlockY(), entity.getBlockZ()))) {
            String key = keyOfEntity(entity);
            if (key != null) found.add(key);
        }
        return found;
    }

    /** Which rows stand in the chosen job's settings area; nothing when there is no job, settings, area or server
     *  level. */
    static List<String> keysInArea(AbstractModAllay allay) {
        AllayJob job = chosenJob(allay);
        if (job == null || job.settings() == null || !(allay.level() instanceof ServerLevel level)) return List.of();
        Area area = job.settingsArea();
        return area == null ? List.of() : List.copyOf(job.settings().keysIn(level, area));
    }

    /** A settings area: a cylinder of {@code radius} around {@code centre}, reaching {@code down} below it and
     *  {@code up} above. */
    public record Area(BlockPos centre, int radius, int down, int up) {
        boolean contains(int x, int y, int z) {
            int dx = x - centre.getX();
            int dz = z - centre.getZ();
            int dy = y - centre.getY();
            // Both ends are inclusive. With radius 3, an offset of (2, 2) gives 8 <= 9 and is in,
            // while (3, 1) gives 10 and is out.
            return dx * dx + dz * dz <= radius * radius && dy <= up && -dy <= down;
        }
    }

    // === The network ===

    /** The settings list sent to the panel, with the keys found in the area. */
    public record ListPayload(List<Entry> entries, int defaultValue, List<String> inArea) implements CustomPacketPayload {
        public static final Type<ListPayload> TYPE = new Type<>(AllayFolks.id("job_settings_list"));
        static final StreamCodec<ByteBuf, ListPayload> CODEC = StreamCodec.composite(
                Entry.CODEC.apply(ByteBufCodecs.list()), ListPayload::entries,
                ByteBufCodecs.VAR_INT, ListPayload::defaultValue,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ListPayload::inArea,
                ListPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A player's change: the keys it sets, all to one mode. The server checks the keys, and {@code set} checks the
     *  mode. */
    public record SetPayload(List<String> keys, int mode) implements CustomPacketPayload {
        public static final Type<SetPayload> TYPE = new Type<>(AllayFolks.id("set_job_settings"));
        static final StreamCodec<ByteBuf, SetPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(4096)), SetPayload::keys,
                ByteBufCodecs.VAR_INT, SetPayload::mode,
                SetPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The size in bytes of these settings' list as sent. */
    public static int listBytes(JobSettings settings) {
        ByteBuf buffer = Unpooled.buffer();
        // The area keys are left out, so this measures the rows and switches only.
        ListPayload.CODEC.encode(buffer, new ListPayload(settings.entries(), settings.defaultValue(), List.of()));
        int bytes = buffer.readableBytes();
        buffer.release();
        return bytes;
    }

    /** Encodes these rows and reads them back: the bytes written, then the number of rows decoded. */
    public static int[] listRoundTrip(List<Entry> rows) {
        ByteBuf buffer = Unpooled.buffer();
        ListPayload.CODEC.encode(buffer, new ListPayload(rows, 0, List.of()));
        int bytes = buffer.readableBytes();
        // Decoding reads back from the start of the same buffer the encode just filled.
        int back = ListPayload.CODEC.decode(buffer).entries().size();
        buffer.release();
        return new int[]{bytes, back};
    }

    /** Sends the chosen job's settings list to the player, when there is one and the player can take it. */
    public static void sendList(ServerPlayer player, AbstractModAllay allay) {
        JobSettings settings = ofChosen(allay);
        // Nothing is sent to a client that has not registered this payload.
        if (settings == null || !player.connection.hasChannel(ListPayload.TYPE)) return;
        PacketDistributor.sendToPlayer(player,
                new ListPayload(settings.entries(), settings.defaultValue(), keysInArea(allay)));
    }

    /** An allay whose settings could be copied, whether it works the same job, and whether it is loaded. */
    private record Source(UUID id, JobSettings settings, boolean sameJob, boolean loaded) {}

    /** Another allay's settings for this job, loaded in the game or read from its backup - {@code null} when that
     *  allay is not working this job. */
    @Nullable
    private static Source sourceOf(MinecraftServer server, UUID id, AllayJob job) {
        JobSettings mine = job.settings();
        for (ServerLevel level : server.getAllLevels()) {
            // A dead entity is passed over, so its backup may be read instead. A living allay
            // found here decides the answer and its backup is never read.
            if (level.getEntity(id) instanceof AbstractModAllay other && other.isAlive()) {
                for (AllayJob theirs : other.jobs()) {
                    if (!theirs.id().equals(job.id()) || theirs.settings() == null
                            || theirs.settings().getClass() != mine.getClass()) continue;
                    return job.id().equals(other.getChosenJob()) ? new Source(id, theirs.settings(), true, true)
                            : null;
                }
                return null;
            }
        }
        CompoundTag saved = AllayRoster.get(server).backupOf(id);
        if (saved == null || !job.id().equals(saved.getStringOr("ChosenJob", ""))) return null;
        // The copy is a new object, so reading the backup leaves this allay's settings untouched.
        JobSettings read = mine.fresh();
        // Read from the key this job saves under.
        read.load(saved.getCompoundOrEmpty(job.saveTag()));
        return new Source(id, read, true, false);
    }

    private static List<Source> sourcesFor(AbstractModAllay allay) {
        AllayJob job = chosenJob(allay);
        UUID owner = allay.getOwnerId();
        MinecraftServer server = allay.level().getServer();
        if (job == null || job.settings() == null || owner == null || server == null) return List.of();
        List<Source> sources = new ArrayList<>();
        for (UUID id : AllayRoster.get(server).idsOf(owner)) {
            // The allay itself is never its own source. Only allays of the same owner are looked
            // at.
            if (id.equals(allay.getUUID())) continue;
            Source source = sourceOf(server, id, job);
            if (source != null) sources.add(source);
        }
        return sources;
    }

    /** Sends which allays the panel may copy from. */
    public static void sendSources(ServerPlayer player, AbstractModAllay allay) {
        if (ofChosen(allay) == null || !player.connection.hasChannel(SourcesPayload.TYPE)) return;
        PacketDistributor.sendToPlayer(player, new SourcesPayload(sourcesTag(allay)));
    }

    /** The copy-from tab's list: allays working the same job first, then by name, at most {@link #MOST_SOURCES}. */
    public static CompoundTag sourcesTag(AbstractModAllay allay) {
        AllayRoster roster = AllayRoster.get(allay.level().getServer());
        List<CompoundTag> rows = new ArrayList<>();
        for (Source source : sourcesFor(allay)) {
            CompoundTag info = roster.infoOf(source.id());
            CompoundTag row = new CompoundTag();
            row.store("Id", UUIDUtil.CODEC, source.id());
            // An allay with no roster info still gets a row, with empty name, type and look.
            row.putString("Name", info != null ? info.getStringOr("Name", "") : "");
            row.putString("Type", info != null ? info.getStringOr("Type", "") : "");
            row.put("Look", info != null ? info.getCompoundOrEmpty("Look") : new CompoundTag());
            row.putInt("A", source.settings().summaryA());
            row.putInt("B", source.settings().summaryB());
            row.putBoolean("Same", source.sameJob());
            rows.add(row);
        }
        // Negating Same puts same-job allays first, since false sorts before true. Ties go by
        // name.
        rows.sort(Comparator.comparing((CompoundTag row) -> !row.getBooleanOr("Same", false))
                .thenComparing(row -> row.getStringOr("Name", "")));
        ListTag list = new ListTag();
        // The cap is applied after sorting, so same-job allays are kept first.
        rows.stream().limit(MOST_SOURCES).forEach(list::add);
        CompoundTag tag = new CompoundTag();
        tag.put("Allays", list);
        return tag;
    }

    /** The most allays the copy-from list holds. */
    static final int MOST_SOURCES = 64;

    /** Copies another allay's settings into this one's chosen job; {@code false} when that allay is not a source or
     *  is this one. */
    public static boolean copySettings(AbstractModAllay allay, UUID from) {
        JobSettings mine = ofChosen(allay);
        if (mine == null || from.equals(allay.getUUID())) return false;
        // Only an allay sourcesFor lists can be copied from. That list has no 64 cap, so an allay
        // left off the panel's list may still be copied.
        for (Source source : sourcesFor(allay)) {
            if (source.id().equals(from)) {
                mine.copyFrom(source.settings());
                return true;
            }
        }
        return false;
    }

    /** Hands this allay's settings to every other source: loaded ones get them now, the rest have them queued in the
     *  roster until they load. Returns how many were sent. */
    public static int sendToAll(AbstractModAllay allay) {
        AllayJob job = chosenJob(allay);
        JobSettings mine = job != null ? job.settings() : null;
        if (mine == null || allay.level().getServer() == null) return 0;
        CompoundTag saved = new CompoundTag();
        mine.save(saved);
        // save() writes nothing for all defaults; an empty tag still makes the receivers reset to them.
        if (saved.isEmpty()) saved.put(mine.saveTag(), new CompoundTag());
        AllayRoster roster = AllayRoster.get(allay.level().getServer());
        int sent = 0;
        for (Source source : sourcesFor(allay)) {
            // Loaded allays take the settings at once. Unloaded ones get them in the roster under
            // the job's key, which takeSent looks for.
            if (source.loaded()) source.settings().copyFrom(mine); else roster.sendSettings(source.id(), job.saveTag(), saved);
            sent++;
        }
        return sent;
    }

    /** Applies any settings queued while this allay was unloaded, to each of its jobs that has some saved under its
     *  key. */
    public static void takeSent(AbstractModAllay allay, AllayRoster roster) {
        CompoundTag sent = roster.takeSentSettings(allay.getUUID());
        if (sent == null) {
            return;
        }
        for (AllayJob job : allay.jobs()) {
            // Jobs with nothing sent under their key keep their settings. The empty tag sendToAll
            // sends for defaults still counts as something, and its load clears the job to
            // defaults.
            if (job.settings() == null || sent.getCompound(job.saveTag()).isEmpty()) continue;
            job.settings().load(sent.getCompoundOrEmpty(job.saveTag()));
        }
    }

    /**
     * The copy-from list sent to the panel, as sourcesTag builds it.
     */
    public record SourcesPayload(CompoundTag tag) implements CustomPacketPayload {
        public static final Type<SourcesPayload> TYPE = new Type<>(AllayFolks.id("job_settings_sources"));
        static final StreamCodec<ByteBuf, SourcesPayload> CODEC = ByteBufCodecs.COMPOUND_TAG.map(SourcesPayload::new, SourcesPayload::tag);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The panel asks to copy the allay with this id into the allay whose menu is open.
     */
    public record CopyPayload(UUID from) implements CustomPacketPayload {
        public static final Type<CopyPayload> TYPE = new Type<>(AllayFolks.id("copy_job_settings"));
        static final StreamCodec<ByteBuf, CopyPayload> CODEC = UUIDUtil.STREAM_CODEC.map(CopyPayload::new, CopyPayload::from);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries nothing: the allay comes from the player's open menu.
     */
    public record SendToAllPayload() implements CustomPacketPayload {
        public static final Type<SendToAllPayload> TYPE = new Type<>(AllayFolks.id("send_job_settings"));
        static final StreamCodec<ByteBuf, SendToAllPayload> CODEC = StreamCodec.unit(new SendToAllPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A new, empty settings object of this class. */
    private JobSettings fresh() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("job settings need a no-argument constructor: " + getClass(), e);
        }
    }

    /** Takes another settings object's values by saving and reloading them. */
    private void copyFrom(JobSettings from) {
        CompoundTag tag = new CompoundTag();
        from.save(tag);
        load(tag);
    }

    // === Payload handlers ===

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The registrar's version must match on both sides for these payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(ListPayload.TYPE, ListPayload.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> JobSettingsPanel.received(msg.entries(), msg.defaultValue(), msg.inArea())));
        registrar.playToClient(SourcesPayload.TYPE, SourcesPayload.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> JobSettingsPanel.receivedSources(msg.tag())));
        registrar.playToServer(CopyPayload.TYPE, CopyPayload.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    if (!(ctx.player() instanceof ServerPlayer player)) return;
                    // The target allay is never taken from the packet, only from the player's open
                    // menu, and it must be alive and the player must be allowed to manage it.
                    if (player.containerMenu instanceof AllayMenu menu && menu.allay() != null
                            && menu.allay().isAlive() && menu.allay().mayManage(player)
                            && copySettings(menu.allay(), msg.from())) sendList(player, menu.allay());
                }));
        registrar.playToServer(SendToAllPayload.TYPE, SendToAllPayload.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    if (!(ctx.player() instanceof ServerPlayer player)) return;
                    if (!(player.containerMenu instanceof AllayMenu menu) || menu.allay() == null
                            || !menu.allay().isAlive() || !menu.allay().mayManage(player)) return;
                    sendToAll(menu.allay());
                    // Refresh the copy-from list after sending.
                    sendSources(player, menu.allay());
                }));
        registrar.playToServer(SetPayload.TYPE, SetPayload.CODEC, (msg, ctx) ->
                ctx.enqueueWork(() -> {
                    if (!(ctx.player() instanceof ServerPlayer player)) {
                        return;
                    }
                    if (!(player.containerMenu instanceof AllayMenu menu) || menu.allay() == null
                            || !menu.allay().isAlive() || !menu.allay().mayManage(player)) {
                        return; // not theirs to control
                    }
                    JobSettings settings = ofChosen(menu.allay());
                    if (settings == null) return; // no settings to change
                    // Only keys the allay offers, and through set, which checks the mode.
                    Set<String> known = new HashSet<>();
                    // entries() also holds the switch keys, so switches are set by this payload
                    // too, where any non-zero mode stores them.
                    settings.entries().forEach(entry -> known.add(entry.key()));
                    // Keys this allay does not offer are dropped without notice.
                    for (String key : msg.keys()) if (known.contains(key)) settings.set(key, msg.mode());
                }));
    }
}
