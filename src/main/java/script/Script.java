/*
 * Loads one compiled script into tables and builds execution contexts for it. When MapCanvas.ready
 * is false, load() reads the binary straight from a class-path resource; otherwise it reads it
 * from an .rc archive through ResourceArchive. Both ways parse the same layout, then load each
 * import through ScriptManager. createContext() seeds a ScriptContext with this script's slot and
 * initial stack top. The index lookups map function and variable names to positions.
 */
package script;

import RenroNex.GameUtils;
import RenroNex.ResourceArchive;
import game.MapCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class Script {
	private int contextCount = 0;
	private int initialStackTop;
	/**
	 * Shared by all Script instances; it is reopened when this instance's archiveName differs by
	 * reference from the archive wanted.
	 */
	private static ResourceArchive archive;
	private DataInputStream reader;
	private InputStream stream;

	private ScriptEntry[] entries;
	/**
	 * Index of this script in ScriptManager's pool, set before load() runs.
	 */
	public int slot;
	public ScriptFunction[] functions;
	public String path;
	public String[] imports;
	public String[] symbols;
	public LazyString[] variables;

	private String archiveName = null;

	public final void load(String scriptPath) {
		ByteArrayInputStream in = null;
		// path is set first, so an import cycle back to this script finds it already in
		// ScriptManager's pool instead of loading it again.
		this.path = scriptPath;
		if (!MapCanvas.ready) {
			try {
				this.stream = MapCanvas.openResource(this.getClass(), scriptPath);
				this.reader = new DataInputStream(this.stream);
				if (this.stream == null) {
					System.out.println("脚本" + scriptPath + "没有找到");
					return;
				}
				// Layout, with counts as big-endian ints and strings via readUTF: imports;
				// variable entries as name and index; initial stack top; names; symbols; then
				// functions, each as name, frame size and a count of length-prefixed code chunks.
				int n = this.reader.readInt();
				this.imports = new String[n];
				for (int i = 0; i < n; ++i) {
					this.imports[i] = this.reader.readUTF();
				}
				n = this.reader.readInt();
				this.variables = new LazyString[n];
				// variables and entries share one count, giving one LazyString per named entry.
				this.entries = new ScriptEntry[n];
				for (int i = 0; i < n; ++i) {
					this.variables[i] = new LazyString();
					this.entries[i] = new ScriptEntry(this);
					this.entries[i].name = this.reader.readUTF();
					this.entries[i].index = this.reader.readInt();
				}
				this.initialStackTop = this.reader.readInt();
				n = this.reader.readInt();
				this.names = new String[n];
				for (int i = 0; i < n; ++i) {
					this.names[i] = this.reader.readUTF();
				}
				n = this.reader.readInt();
				this.symbols = new String[n];
				for (int i = 0; i < n; ++i) {
					this.symbols[i] = this.reader.readUTF();
				}
				n = this.reader.readInt();
				this.functions = new ScriptFunction[n];
				for (int i = 0; i < n; ++i) {
					this.functions[i] = new ScriptFunction();
					this.functions[i].name = this.reader.readUTF();
					this.functions[i].frameSize = this.reader.readInt();
					int m = this.reader.readInt();
					this.functions[i].code = new byte[m][];
					for (int j = 0; j < m; ++j) {
						int len = this.reader.readInt();
						this.functions[i].code[j] = new byte[len];
						for (int k = 0; k < len; ++k) {
							this.functions[i].code[j][k] = this.reader.readByte();
						}
					}
				}
				this.stream.close();
				this.reader = null;
				this.stream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after the catch, so imports read before a later failure are still loaded; an
			// import named intro becomes /intro.s.
			int l = this.imports.length;
			for (int k = 0; k < l; ++k) {
				ScriptManager.findOrLoadScript("/" + this.imports[k] + ".s");
			}
			return;
		}
		// A path with no slash after its first character is read from /ss.rc under its own name,
		// such as /intro.s. Deeper paths use their leading segments plus .rc as the archive and
		// their last two segments as the key.
		String scriptDat = "/ss.rc";
		String scriptFilePath = scriptPath;
		if (scriptPath.indexOf('/', 1) != -1) {
			String[] parts = GameUtils.split(scriptPath, '/');
			scriptDat = "";
			for (int i = 0; i < parts.length - 1; ++i) {
				scriptDat = scriptDat + "/" + parts[i];
			}
			scriptDat = scriptDat + ".rc";
			scriptFilePath = "/" + parts[parts.length - 2] + "/" + parts[parts.length - 1];
		}

		try {
			try {
				if (archive == null) {
					archive = ResourceArchive.open(scriptDat);
					this.archiveName = scriptDat;
				} else if (this.archiveName != scriptDat) {
					archive = ResourceArchive.open(scriptDat);
					this.archiveName = scriptDat;
				}
				if (archive != null) {
					byte[] data = archive.readEntry(scriptFilePath);
					if (data != null) {
						System.out.println("ScriptName:" + scriptFilePath);
						System.out.println(data.length);
					}
					in = new ByteArrayInputStream(data);
					// The shared archive is closed after each script is read from it.
					archive.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			this.reader = new DataInputStream(in);
			// in stays null only when no archive could be opened.
			if (in == null) {
				System.out.println("脚本" + scriptFilePath + "没有找到");
				return;
			}
			int n = this.reader.readInt();
			this.imports = new String[n];
			for (int i = 0; i < n; ++i) {
				this.imports[i] = this.reader.readUTF();
			}
			n = this.reader.readInt();
			this.variables = new LazyString[n];
			this.entries = new ScriptEntry[n];
			for (int i = 0; i < n; ++i) {
				this.variables[i] = new LazyString();
				this.entries[i] = new ScriptEntry(this);
				this.entries[i].name = this.reader.readUTF();
				this.entries[i].index = this.reader.readInt();
			}
			this.initialStackTop = this.reader.readInt();
			n = this.reader.readInt();
			this.names = new String[n];
			for (int i = 0; i < n; ++i) {
				this.names[i] = this.reader.readUTF();
			}
			n = this.reader.readInt();
			this.symbols = new String[n];
			for (int i = 0; i < n; ++i) {
				this.symbols[i] = this.reader.readUTF();
			}
			n = this.reader.readInt();
			this.functions = new ScriptFunction[n];
			for (int i = 0; i < n; ++i) {
				this.functions[i] = new ScriptFunction();
				this.functions[i].name = this.reader.readUTF();
				this.functions[i].frameSize = this.reader.readInt();
				int m = this.reader.readInt();
				this.functions[i].code = new byte[m][];
				for (int j = 0; j < m; ++j) {
					int len = this.reader.readInt();
					this.functions[i].code[j] = new byte[len];
					for (int k = 0; k < len; ++k) {
						this.functions[i].code[j][k] = this.reader.readByte();
					}
				}
			}
			in.close();
			this.reader = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		int l = this.imports.length;
		for (int k = 0; k < l; ++k) {
			ScriptManager.findOrLoadScript("/" + this.imports[k] + ".s");
		}
	}

	/**
	 * Counts one more context and returns a new ScriptContext whose currentClass is this script's
	 * slot and whose stackTop starts at the value read from the file.
	 */
	public final ScriptContext createContext(CommandHandler handler) {
		++this.contextCount;
		ScriptContext context = new ScriptContext(handler);
		context.currentClass = this.slot;
		context.initialize();
		context.stackTop = this.initialStackTop;
		return context;
	}

	/**
	 * Linear search by exact name; the first match wins, and -1 means absent.
	 */
	public final int indexOfFunction(String name) {
		int n = this.functions.length;
		for (int i = 0; i < n; ++i) {
			if (this.functions[i].name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the stored index of the named entry, not its array position; -1 when absent.
	 */
	public final int indexOfVariable(String name) {
		int n = this.entries.length;
		for (int i = 0; i < n; ++i) {
			if (this.entries[i].name.equals(name)) {
				return this.entries[i].index;
			}
		}
		return -1;
	}

	private String[] names;
}
