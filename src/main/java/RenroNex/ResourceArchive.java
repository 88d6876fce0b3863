/*
 * Reads named entries from a packed resource file found on the class path. open() parses a header
 * and a table of key hashes with offset, size and extra fields for each entry, then keeps the
 * stream open. readData() moves that single stream forward with skips. When an entry lies behind
 * the current position, it rewinds by reset() or by reopening the resource. readEntries() orders a
 * batch by offset so it is read in one forward pass, and close() drops the table and the stream.
 */
package RenroNex;

import game.MapCanvas;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceArchive {
	private int entryCount;
	private int[] keyHashes;
	private int[] offsets;
	private int[] sizes;
	private int[] extras;
	private String fileName;
	private InputStream stream;
	/**
	 * Shared by all archives: after one reset() fails, later rewinds reopen the resource instead
	 * of trying reset() again.
	 */
	private static boolean resetSupported = true;
	/**
	 * Stream position counted from the start of the data area that follows the entry table; entry
	 * offsets are measured from the same point.
	 */
	private int baseAddress;

	private ResourceArchive() {
	}

	private static int readUnsignedByte(InputStream stream) throws IOException {
		int value = stream.read();
		if (value < 0) {
			throw new EOFException();
		}
		return value;
	}

	/**
	 * endian 0 reads big-endian, any other value little-endian; bytes 00 00 01 02 give 258
	 * big-endian and 0x02010000 little-endian. A -1 from any read makes the OR negative and raises
	 * EOFException.
	 */
	private static int readInt32(InputStream stream, int endian) throws IOException {
		int b0 = stream.read();
		int b1 = stream.read();
		int b2 = stream.read();
		int b3 = stream.read();
		if ((b0 | b1 | b2 | b3) < 0) {
			throw new EOFException();
		}
		if (endian == 0) {
			return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
		}
		return (b0 & 0xFF) | ((b1 & 0xFF) << 8) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
	}

	// skip() may pass over fewer bytes than asked: go on until all are passed or the stream ends
	private static void skipFully(InputStream stream, long count) throws IOException {
		while (count > 0) {
			long skipped = stream.skip(count);
			if (skipped <= 0) {
				// When skip() passes nothing, one byte is read so the loop still advances; end of
				// stream returns quietly with bytes left unskipped.
				if (stream.read() < 0) {
					return;
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}

	/**
	 * Returns null for a path shorter than two characters, a missing resource, or a header with
	 * the wrong magic, encoding or version; read errors close the stream and are rethrown.
	 */
	public static ResourceArchive open(String path) throws IOException {
		if (path == null || path.length() < 2) {
			return null;
		}
		InputStream stream = path.getClass().getResourceAsStream(path);
		if (stream == null) {
			return null;
		}
		try {
			// The header is 16 bytes: a two-byte big-endian magic, a version byte, a flag byte
			// (bit 7 picks the byte order, the low four bits the encoding), two unused ints and
			// the entry count.
			int magic = (readUnsignedByte(stream) << 8) | readUnsignedByte(stream);
			int version = readUnsignedByte(stream);
			int flags = readUnsignedByte(stream);
			int endian = (flags & 0x80) >> 7;
			int encoding = flags & 0xF;
			readInt32(stream, endian);
			readInt32(stream, endian);
			int entryCount = readInt32(stream, endian);
			if (magic != 0x5243) {
				stream.close();
				return null;
			}
			if (encoding != 1) {
				stream.close();
				return null;
			}
			if (version != 0x1) {
				stream.close();
				return null;
			}
			// A negative count makes these allocations throw, and the catch then closes the stream
			// and rethrows.
			int[] keys = new int[entryCount];
			int[] offsets = new int[entryCount];
			int[] sizes = new int[entryCount];
			int[] extras = new int[entryCount];
			// All key hashes come first, then one offset/size/extra triple per entry, so the table
			// takes 16 bytes per entry.
			for (int i = 0; i < entryCount; ++i) {
				keys[i] = readInt32(stream, endian);
			}
			for (int i = 0; i < entryCount; ++i) {
				offsets[i] = readInt32(stream, endian);
				sizes[i] = readInt32(stream, endian);
				extras[i] = readInt32(stream, endian);
			}
			ResourceArchive archive = new ResourceArchive();
			archive.entryCount = entryCount;
			archive.keyHashes = keys;
			archive.offsets = offsets;
			archive.sizes = sizes;
			archive.extras = extras;
			archive.fileName = path;
			// The stream stays open, positioned at offset 0 of the data area, for later reads.
			archive.stream = stream;
			archive.baseAddress = 0;
			return archive;
		} catch (Exception e) {
			stream.close();
			throw e;
		}
	}

	public final void close() throws IOException {
		// A null fileName marks the archive as closed, so repeated calls do nothing.
		if (this.fileName == null) {
			return;
		}
		this.keyHashes = null;
		this.offsets = null;
		this.sizes = null;
		this.extras = null;
		this.fileName = null;
		this.baseAddress = 0;
		if (this.stream != null) {
			this.stream.close();
		}
		this.stream = null;
	}

	// Open-addressed lookup of the upper-cased key's hash, probing linearly
	private int findIndex(String key) {
		String upper = key.toUpperCase();
		int hash = upper.hashCode();
		// The probe starts at the non-negative hash modulo entryCount, so a zero count throws
		// ArithmeticException; wrapping all the way back to start gives -1.
		int start = (hash & 0x7FFFFFFF) % this.entryCount;
		int i = start;
		while (this.keyHashes[i] != hash) {
			i = (i + 1) % this.entryCount;
			if (this.keyHashes[i] == hash) {
				break;
			}
			if (i == start) {
				return -1;
			}
		}
		return i;
	}

	private int getOffset(String key) {
		int idx = this.findIndex(key);
		if (idx == -1) {
			return -1;
		}
		return this.offsets[idx];
	}

	/**
	 * Reads from the archive while enabled is true; otherwise the key is opened as its own
	 * resource.
	 */
	public final byte[] readEntry(String key) throws IOException {
		return this.readData(key, enabled);
	}

	/**
	 * Reads in ascending offset order so the stream only rewinds when needed, and returns results
	 * in the caller's order. Keys {B, A} at offsets 200 and 100 sort to {A, B} with sortOrder {1,
	 * 0}, so A's bytes land in result[1]. A key missing from the table throws
	 * IllegalArgumentException once it is compared.
	 */
	public final byte[][] readEntries(String[] keys) throws IOException {
		int[] sortOrder = new int[keys.length];
		for (int i = 0; i < sortOrder.length; ++i) {
			sortOrder[i] = i;
		}
		String[] sorted = new String[keys.length];
		System.arraycopy(keys, 0, sorted, 0, keys.length);
		this.quickSort(sorted, sortOrder, 0, keys.length - 1);
		byte[][] result = new byte[keys.length][];
		for (int i = 0; i < keys.length; ++i) {
			result[sortOrder[i]] = this.readData(sorted[i], enabled);
		}
		return result;
	}

	private byte[] readData(String key, boolean fromArchive) throws IOException {
		if (fromArchive) {
			int idx = this.findIndex(key);
			if (idx == -1) {
				return null;
			}
			int offset = this.offsets[idx];
			int size = this.sizes[idx];
			// A negative delta means the entry lies behind the current position, so the stream is
			// first brought back to the start of the data area.
			int delta = offset - this.baseAddress;
			if (delta < 0) {
				try {
					ResourceArchive self = this;
					if (this.fileName == null) {
						this.stream.skip(offset);
						this.baseAddress = offset;
					} else {
						if (resetSupported) {
							try {
								self.stream.reset();
							} catch (IOException e) {
								resetSupported = false;
								self.stream.close();
								stream = MapCanvas.openResource(fileName.getClass(), fileName);
								if (stream == null) {
									throw new IOException();
								}
							}
						} else {
							if (self.stream != null) {
								self.stream.close();
								self.stream = null;
							}
							self.stream = MapCanvas.openResource(fileName.getClass(), fileName);
							if (self.stream == null) {
								throw new IOException();
							}
						}
						// Skips the 16-byte header plus 16 bytes per table entry; with 3 entries
						// that is 64 bytes, which leaves the position at data offset 0.
						skipFully(self.stream, 16 + (self.entryCount << 4));
						self.baseAddress = 0;
						skipFully(stream, offset);
						baseAddress = offset;
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new IOException(e.toString());
				}
			} else {
				// Forward case: skip only the gap, so at baseAddress 100 an entry at offset 150
				// skips 50 bytes.
				this.baseAddress += delta;
				skipFully(stream, delta);
			}

			byte[] data = new byte[size];
			// Advanced before reading, so the next call's delta is measured from the end of this
			// entry.
			this.baseAddress += size;
			int done = 0;
			int n;
			// read() may return fewer bytes than asked, so loop until the entry is full or the
			// stream ends; a short entry gives null.
			while (done < size && (n = stream.read(data, done, size - done)) > 0) {
				done += n;
			}
			if (done != size) {
				return null;
			}
			return data;
		} else {
			InputStream in = MapCanvas.openResource(key.getClass(), key);
			if (in == null) {
				return null;
			}
			byte[] data = new byte[in.available()];
			in.read(data, 0, data.length);
			in.close();
			return data;
		}
	}

	/**
	 * Sorts arr by stored entry offset around a middle pivot, swapping indices in step so each
	 * sorted key keeps its original position.
	 */
	private void quickSort(String[] arr, int[] indices, int lo, int hi) {
		int i = lo;
		int j = hi;
		if (hi > lo) {
			String pivot = arr[(lo + hi) / 2];
			while (i <= j) {
				while (i < hi && this.compareByOffset(arr[i], pivot) < 0) {
					++i;
				}
				while (j > lo && this.compareByOffset(arr[j], pivot) > 0) {
					--j;
				}
				if (i <= j) {
					String temp = arr[i];
					arr[i] = arr[j];
					arr[j] = temp;
					int tempIdx = indices[i];
					indices[i] = indices[j];
					indices[j] = tempIdx;
					++i;
					--j;
				}
			}
			if (lo < j) {
				this.quickSort(arr, indices, lo, j);
			}
			if (i < hi) {
				this.quickSort(arr, indices, i, hi);
			}
		}
	}

	private int compareByOffset(String a, String b) {
		int offA = this.getOffset(a);
		int offB = this.getOffset(b);
		// The OR is negative when either lookup returned -1 or an offset is negative.
		if ((offA | offB) < 0) {
			throw new IllegalArgumentException();
		}
		if (offA > offB) {
			return 1;
		}
		if (offA < offB) {
			return -1;
		}
		return 0;
	}

	private static boolean enabled = true;

	/**
	 * Opens the archive at archivePath, reads the keys in one batch and closes it in finally; any
	 * failure prints the trace and returns null.
	 */
	public static byte[][] loadEntries(String[] keys) {
		if (!enabled) {
			return null;
		}
		try {
			ResourceArchive archive = open(archivePath);
			if (archive == null) {
				return null;
			}
			try {
				return archive.readEntries(keys);
			} finally {
				archive.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Must be set before loadEntries; with the empty default, open() returns null and so does
	 * loadEntries.
	 */
	public static String archivePath = "";
}
