/*
 * Picks a single status for an allay from a set of boolean facts and supplies its screen text.
 * Each Kind carries a translation-key suffix, a trouble flag and a flag for whether it has a hint
 * line. of() checks the facts in a fixed priority order.
 */
package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.job.AllayJob;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

public final class AllayStatus {
	private AllayStatus() {}

	public enum Kind {
		GUIDING("guiding", false, false),
		PERCHED("perched", false),
		LIGHTING("lighting", false),
		FOLLOWING("following", false, false),
		NEEDS_TOOL("needs_tool", true),
		NEEDS_HOME("needs_home", true),
		FULL("full", true),
		PAUSED("job_paused", false),
		DAY_OFF("day_off", false, false),
		WORKING("working_home", false, false),
		IDLE("home", false),
		NO_HOME("waits", true);

		public final String key;
		public final boolean trouble;
		/**
		 * The two-argument constructor sets this to true. Kinds with false give an empty hint.
		 */
		private final boolean hinted;

		Kind(String key, boolean trouble) {
			this(key, trouble, true);
		}

		Kind(String key, boolean trouble, boolean hinted) {
			this.key = key;
			this.trouble = trouble;
			this.hinted = hinted;
		}

		/**
		 * NEEDS_TOOL with a job inserts that job's work-slot name into the text. Every other case
		 * uses "screen.allayfolks.allay." followed by the key.
		 */
		public Component text(@Nullable AllayJob job) {
			if (this == NEEDS_TOOL && job != null) {
				return Component.translatable(
					"screen.allayfolks.allay.needs_tool",
					Component.translatable("screen.allayfolks.allay.work_slot." + job.id())
				);
			}
			return Component.translatable("screen.allayfolks.allay." + this.key);
		}

		public Component hint() {
			return this.hinted
				? Component.translatable("screen.allayfolks.allay." + this.key + "_hint")
				: Component.empty();
		}
	}

	public record Facts(
		boolean guiding,
		boolean perched,
		boolean staying,
		boolean light,
		boolean hasJob,
		boolean waitingForTool,
		boolean jobNeedsHome,
		boolean hasHome,
		boolean full,
		boolean dayOff,
		boolean paused
	) {}

	/**
	 * The first matching fact wins. For example, guiding and full both true gives GUIDING. Not
	 * staying gives LIGHTING or FOLLOWING whatever the job facts are. Paused beats needing a tool.
	 */
	public static Kind of(Facts f) {
		if (f.guiding()) return Kind.GUIDING;
		if (f.perched()) return Kind.PERCHED;
		if (!f.staying()) return f.light() ? Kind.LIGHTING : Kind.FOLLOWING;
		if (f.hasJob() && f.paused()) return Kind.PAUSED;
		if (f.hasJob() && f.waitingForTool()) return Kind.NEEDS_TOOL;
		if (f.hasJob() && f.jobNeedsHome() && !f.hasHome()) return Kind.NEEDS_HOME;
		if (f.full()) return Kind.FULL;
		if (f.dayOff()) return Kind.DAY_OFF;
		if (f.hasHome()) return f.hasJob() ? Kind.WORKING : Kind.IDLE;
		return Kind.NO_HOME;
	}
}
