/*
 * Builds byte images of compiled scripts and resource archives for tests to register with
 * Emulator.resource. A ScriptAsm gathers instructions from the static operand helpers and op()
 * into functions, while lit, host and ext fill a shared string pool. bytes() then writes the
 * header, the pool and the functions, so it must come after every call that adds a string.
 */
package harness;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** Assembles compiled scripts (.s) and .rc archives in the formats Script.load and ResourceArchive read. */
public class ScriptAsm {
	/**
	 * One-byte operands carrying only a kind, unlike the five-byte kind-plus-int operands below.
	 */
	public static final byte[] A = {15}, B = {16}, R = {17};
	private final String[] imports, globals;
	/**
	 * Strings in first-use order; an operand refers to one by its index here.
	 */
	private final Vector pool = new Vector();
	private final ByteArrayOutputStream fns = new ByteArrayOutputStream();
	private int fnCount;

	public ScriptAsm(String[] imports, String[] globals) {
		this.imports = imports;
		this.globals = globals;
	}

	/**
	 * Adds each string once, so repeats get the first index: with pool ["a"], str("b") gives 1 and
	 * str("a") gives 0.
	 */
	private int str(String s) {
		if (!pool.contains(s)) pool.addElement(s);
		return pool.indexOf(s);
	}

	/**
	 * A kind byte, then v big-endian: imm(5) is {1, 0, 0, 0, 5}.
	 */
	private static byte[] kind(int kind, int v) {
		return new byte[] {(byte) kind, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	public static byte[] imm(int v) { return kind(1, v); }
	public static byte[] loc(int d) { return kind(8, d); }
	public static byte[] glob(int i) { return kind(6, i); }
	public static byte[] to(int pc) { return kind(19, pc); }
	public static byte[] fn(int f) { return kind(12, f); }
	public byte[] lit(String s) { return kind(3, str(s)); }
	public byte[] host(String name) { return kind(18, str(name)); }
	/** Kind 10: the global or function named name in import number imp. */
	public byte[] ext(int imp, String name) {
		byte[] p = kind(0, str(name));
		p[0] = 0;
		// Two operands in one ten-byte array: the import index, then a kind-0 pool index for the
		// name.
		return cat(new byte[][] {kind(10, imp), p});
	}

	private static byte[] cat(byte[][] parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) out.write(parts[i], 0, parts[i].length);
		return out.toByteArray();
	}

	/** One instruction: the opcode, then its operands. */
	public static byte[] op(int code, byte[]... operands) {
		// With no operands the instruction is just its opcode byte, as for RET.
		return cat(new byte[][] {{(byte) code}, cat(operands)});
	}

	/**
	 * Functions are numbered in the order they are added, so fn(1) names the second one; each
	 * instruction is stored length-prefixed.
	 */
	public ScriptAsm function(String name, int frameSize, byte[]... code) throws IOException {
		DataOutputStream out = new DataOutputStream(fns);
		out.writeUTF(name);
		out.writeInt(frameSize);
		out.writeInt(code.length);
		for (int i = 0; i < code.length; i++) {
			out.writeInt(code[i].length);
			out.write(code[i]);
		}
		fnCount++;
		return this;
	}

	public byte[] bytes() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(imports.length);
		for (int i = 0; i < imports.length; i++) out.writeUTF(imports[i]);
		out.writeInt(globals.length);
		for (int i = 0; i < globals.length; i++) {
			out.writeUTF(globals[i]);
			out.writeInt(i);
		}
		out.writeInt(0);
		// The same pool is written as two identical tables.
		for (int twice = 0; twice < 2; twice++) {
			out.writeInt(pool.size());
			for (int i = 0; i < pool.size(); i++) out.writeUTF((String) pool.elementAt(i));
		}
		out.writeInt(fnCount);
		out.write(fns.toByteArray());
		return b.toByteArray();
	}

	/** A big-endian .rc archive holding data[i] under keys[i], the data in the order given. */
	public static byte[] archive(String[] keys, byte[][] data) throws IOException {
		int n = keys.length;
		int[] slotOf = new int[n], offset = new int[n];
		boolean[] used = new boolean[n];
		ByteArrayOutputStream area = new ByteArrayOutputStream();
		for (int i = 0; i < n; i++) {
			// Open addressing with linear probing: with two keys landing in slot 1 of 2, the
			// second wraps to slot 0.
			int s = (keys[i].toUpperCase().hashCode() & 0x7fffffff) % n;
			while (used[s]) s = (s + 1) % n;
			used[s] = true;
			slotOf[s] = i;
			// Offsets count from the start of the data area and follow input order, not slot
			// order.
			offset[i] = area.size();
			area.write(data[i]);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.write(new byte[] {0x52, 0x43, 1, 1});
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(n);
		// The stored hash keeps its sign; only the slot choice masks it.
		for (int s = 0; s < n; s++) out.writeInt(keys[slotOf[s]].toUpperCase().hashCode());
		for (int s = 0; s < n; s++) {
			out.writeInt(offset[slotOf[s]]);
			out.writeInt(data[slotOf[s]].length);
			out.writeInt(0);
		}
		area.writeTo(out);
		return b.toByteArray();
	}
}
