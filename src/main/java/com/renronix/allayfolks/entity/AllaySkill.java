package com.renronix.allayfolks.entity;

/// An allay's skills, each with its id, its three colors and what triggers it.
public enum AllaySkill {
	/**
	 * Each row gives the id, then the light, middle and dark colors, then the trigger, in
	 * constructor order. Swapping two of the ints swaps those shades.
	 */
	CLOUD_STEP("cloud_step", 16580351, 12506868, 7902920, Trigger.AUTO),
	FAIRY_RING("fairy_ring", 16745070, 14562354, 9838124, Trigger.DOUBLE_TAP),
	ECHO_PULSE("echo_pulse", 9237744, 2671820, 1079428, Trigger.DOUBLE_TAP),
	BLINK("blink", 14063354, 9848534, 5907606, Trigger.DOUBLE_TAP),
	SPRING_JUMP("spring_jump", 16774826, 15259198, 11569690, Trigger.AUTO),
	LAVA_CRUST("lava_crust", 16766554, 16283672, 11153938, Trigger.AUTO),
	SHOCKWAVE("shockwave", 15791356, 11187916, 6844548, Trigger.DOUBLE_TAP),
	PLAY_DEAD("play_dead", 16766692, 16420018, 13516406, Trigger.RESCUE),
	POLLEN("pollen", 16773270, 16431656, 12482570, Trigger.AUTO),
	LAST_STAND("last_stand", 16750240, 14033458, 8524840, Trigger.RESCUE),
	GHOST_FORM("ghost_form", 16183551, 12757228, 8151724, Trigger.DOUBLE_TAP);

	/**
	 * What calls a skill out.
	 * <ul>
	 *     <li>AUTO skills fire on their own.</li>
	 *     <li>DOUBLE_TAP skills fire on a double tap.</li>
	 *     <li>RESCUE skills fire as a rescue and can't be locked.</li>
	 * </ul>
	 */
	public enum Trigger {
		AUTO,
		DOUBLE_TAP,
		/**
		 * RESCUE is the only trigger that lockable() turns down, so any trigger added here can be
		 * locked unless lockable() changes too.
		 */
		RESCUE
	}

	private final String id;
	private final int light;
	private final int middle;
	private final int dark;
	private final Trigger trigger;

	/**
	 * The constructor only stores its arguments. The ids and colors are not checked for range or
	 * for uniqueness.
	 */
	AllaySkill(String id, int light, int middle, int dark, Trigger trigger) {
		this.id = id;
		this.light = light;
		this.middle = middle;
		this.dark = dark;
		this.trigger = trigger;
	}

	/**
	 * @return What calls this skill out
	 */
	public Trigger trigger() { return this.trigger; }

	/**
	 * @return Whether this skill can be locked.
	 * RESCUE skills can't.
	 */
	public boolean lockable() { return this.trigger != Trigger.RESCUE; }

	/**
	 * @return Its ID
	 */
	public String id() { return this.id; }

	/**
	 * @return The light color
	 */
	public int light() { return this.light; }

	/**
	 * @return The middle color
	 */
	public int middle() { return this.middle; }

	/**
	 * @return The dark color
	 */
	public int dark() { return this.dark; }
}
