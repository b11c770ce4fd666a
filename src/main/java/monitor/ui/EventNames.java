/*
 * Declares the user-action ids as Object constants holding strings, plus numbered ids for the
 * recent-project slots, built when the class loads.
 */
package monitor.ui;

import java.util.List;
import java.util.Vector;

/**
 * Ids of the user's actions. Handlers compare ids by identity. The recent-project ids are kept
 * in menu order, most recent first.
 */
public class EventNames {

	/**
	 * Use these constants themselves as keys; a newly built string with the same text can be a
	 * different object and fail an identity comparison.
	 */
	public static final Object EVENT_EXIT = "exit";
	public static final Object EVENT_ABOUT = "about";
	public static final Object EVENT_TUTORIAL = "tutorial";
	public static final Object EVENT_CONFIG_NEW = "config_new";
	public static final Object EVENT_CONFIG_LOAD = "config_load";
	public static final Object EVENT_CONFIG_SAVE = "config_save";
	public static final Object EVENT_CONFIG_SYSTEM = "config_system";
	public static final Object EVENT_CONFIG_PROGRAM = "config_program";
	public static final Object EVENT_REGENERATE_BSP = "regenerate_bsp";
	public static final Object EVENT_DOWNLOAD_SYSTEM = "download_system";
	public static final Object EVENT_PROG_COMPILE = "prog_compile";
	public static final Object EVENT_PROG_LOAD = "prog_load";
	public static final Object EVENT_PROG_COMPILE_LOAD = "prog_compile_load";
	public static final Object EVENT_DBG_CONNECT = "dbg_connect";
	public static final Object EVENT_DBG_SINGLE_STEP = "dbg_single_step";
	public static final Object EVENT_DBG_STEP_OVER_SUBROUTINE = "dbg_step_over_subroutine";
	public static final Object EVENT_DBG_CONTINUE = "dbg_continue";
	public static final Object EVENT_DBG_STOP = "dbg_stop";
	public static final Object EVENT_DBG_RESTART = "dbg_restart";
	public static final Object EVENT_DBG_RESET_SYSTEM = "dbg_reset_system";
	public static final Object EVENT_DBG_END_SESSION = "dbg_end_session";
	public static final Object EVENT_DBG_RESTART_SESSION = "dbg_restart_session";

	/** One id per slot of the Open Recent Project menu. */
	public static final List<Object> EVENT_CONFIG_LOAD_RECENT = new Vector<Object>();

	static {
		// Fills the slots "config_load_recent_0" to "config_load_recent_7", with index 0 as the
		// first menu slot. Eight is therefore the most recent projects the menu can list.
		for (int i = 0; i < 8; i++)
			EVENT_CONFIG_LOAD_RECENT.add("config_load_recent_" + i);
	}

	/**
	 * No instances; only the static ids are used.
	 */
	private EventNames() {}
}
