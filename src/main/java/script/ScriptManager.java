/*
 * Keeps fixed pools of loaded scripts (50) and running contexts (200) behind a lazily built
 * singleton, plus command handlers keyed by category. findOrLoadScript() reuses a script with the
 * same path or loads it into a free slot. create() and acquire() place a new context for that
 * script in a slot. update() runs each used context once per call unless paused. The static arrays
 * are filled by the constructor, so getInstance() must run before any static method here.
 */
package script;

import java.util.Hashtable;

public final class ScriptManager {
	private Hashtable handlers = new Hashtable();
	private boolean paused = false;
	private static int maxScripts = 50;
	public static Script[] scripts;
	public static boolean[] scriptLoaded;
	private static int maxContexts = 200;
	public static ScriptContext[] contexts;
	public static boolean[] contextUsed;

	private static ScriptManager instance;

	private ScriptManager() {
		scripts = new Script[maxScripts];
		scriptLoaded = new boolean[maxScripts];
		for (int i = 0; i < maxScripts; ++i) {
			scripts[i] = new Script();
		}
		contexts = new ScriptContext[maxContexts];
		contextUsed = new boolean[maxContexts];
		for (int i = 0; i < maxContexts; ++i) {
			ScriptManager.contextUsed[i] = false;
			contexts[i] = null;
		}
	}

	public static ScriptManager getInstance() {
		if (instance == null) {
			instance = new ScriptManager();
		}
		return instance;
	}

	public final void register(CommandHandler handler, String category) {
		handlers.put(category, handler);
	}

	/**
	 * Unknown categories are ignored; a second register() for the same category replaces the first
	 * handler.
	 */
	public final void dispatch(ScriptContext context, String category, String command) {
		CommandHandler handler = (CommandHandler) handlers.get(category);
		if (handler != null) {
			handler.handle(context, command);
		}
	}

	public final ScriptContext create(String path, CommandHandler handler) {
		int scriptIdx = ScriptManager.findOrLoadScript(path);
		int slot = -1;
		for (int i = 0; i < maxContexts; ++i) {
			if (contextUsed[i]) {
				continue;
			}
			slot = i;
			break;
		}
		if (slot == -1) {
			// All 200 slots are busy, so acquire() reuses a slot instead.
			return acquire(path, handler);
		}
		return createContextAt(scriptIdx, slot, handler);
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	public final void update() {
		if (!paused) {
			for (int i = 0; i < maxContexts; ++i) {
				if (!contextUsed[i] || contexts[i] == null) {
					continue;
				}
				contexts[i].execute();
				// A context is released only when it is waiting and its class, method and program
				// counter still equal the saved ones. Its waiting flag is then cleared and threads
				// blocked on its lock are woken.
				if (!contexts[i].waiting || contexts[i].savedClass != contexts[i].codeClass
						|| contexts[i].savedMethod != contexts[i].codeMethod
						|| contexts[i].savedPc != contexts[i].programCounter) {
					continue;
				}
				contexts[i].waiting = false;
				synchronized (contexts[i].lock) {
					contexts[i].lock.notifyAll();
					continue;
				}
			}
		}
	}

	/**
	 * Returns the slot of a script already loaded under the same path; otherwise it loads the
	 * script into the first slot not marked loaded, or returns -1 when all 50 are taken.
	 */
	public static int findOrLoadScript(String path) {
		boolean existing = false;
		for (int i = 0; i < maxScripts; ++i) {
			if (scripts[i] == null || scripts[i].path == null || !scripts[i].path.equals(path))
				continue;
			return i;
		}
		if (existing) {
			for (int i = 0; i < maxScripts; ++i) {
				if (!scripts[i].path.equals(path))
					continue;
				return i;
			}
		}
		int emptySlot = -1;
		for (int i = 0; i < maxScripts; ++i) {
			if (scriptLoaded[i])
				continue;
			emptySlot = i;
			break;
		}
		if (emptySlot == -1) {
			return -1;
		}
		scripts[emptySlot] = new Script();
		scripts[emptySlot].slot = emptySlot;
		// Slot and loaded flag are set before load(), so imports loaded from inside it take other
		// slots.
		scriptLoaded[emptySlot] = true;
		scripts[emptySlot].load(path);
		return emptySlot;
	}

	public static int findScript(String path) {
		// Takes a bare name: intro is matched as /intro.s, among loaded slots only.
		String fullPath = "/" + path + ".s";
		for (int i = 0; i < maxScripts; ++i) {
			if (!scriptLoaded[i] || !scripts[i].path.equals(fullPath))
				continue;
			return i;
		}
		return -1;
	}

	private static ScriptContext createContextAt(int scriptIdx, int slot, CommandHandler handler) {
		contextUsed[slot] = true;
		contexts[slot] = scripts[scriptIdx].createContext(handler);
		contexts[slot].setSlot(slot);
		contexts[slot].currentClass = scriptIdx;
		return contexts[slot];
	}

	/**
	 * Replaces the first context already running the same script with a new one; otherwise it uses
	 * the first unused slot.
	 */
	public final ScriptContext acquire(String name, CommandHandler handler) {
		int foundIdx;
		int scriptIdx = ScriptManager.findOrLoadScript(name);
		if (scriptIdx != -1) {
			for (int i = 0; i < maxContexts; ++i) {
				if (contexts[i] == null || contexts[i].currentClass != scriptIdx)
					continue;
				contextUsed[i] = false;
				foundIdx = i;
				return createContextAt(scriptIdx, foundIdx, handler);
			}
		}
		foundIdx = -1;
		for (int i = 0; i < maxContexts; ++i) {
			if (contextUsed[i]) {
				continue;
			}
			foundIdx = i;
			break;
		}
		return createContextAt(scriptIdx, foundIdx, handler);
	}
}
