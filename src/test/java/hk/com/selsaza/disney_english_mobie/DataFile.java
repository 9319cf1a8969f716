/*
 * Builds a smartpen data file in memory as big-endian DataOutputStream fields. The order is the
 * header, then for each language its number and code count, then for each code its number and
 * resource count, then each resource. Calls must follow that nesting, because nothing here checks
 * the counts against what is written. writeTo or writeTruncated then puts the bytes on disk.
 */
package hk.com.selsaza.disney_english_mobie;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes a smartpen data file in the format BookDataLoader reads. */
public class DataFile {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);
	/** Where the data of the last video written starts in the file. */
	public long lastOffset;

	/**
	 * The header is the signature as ASCII bytes, an int 1, a short 0 and the language count. With
	 * an eight-character signature it takes 18 bytes.
	 */
	public DataFile(String signature, int langCount) throws IOException {
		out.write(signature.getBytes(StandardCharsets.US_ASCII));
		out.writeInt(1);
		out.writeShort(0);
		out.writeInt(langCount);
	}

	public DataFile lang(int langNo, int codeCount) throws IOException {
		out.writeInt(langNo);
		out.writeInt(codeCount);
		return this;
	}

	public DataFile code(int code, int resCount) throws IOException {
		out.writeInt(code);
		out.writeInt(resCount);
		return this;
	}

	/**
	 * lastOffset skips the 21-byte resource header (int type, long offset, long length, byte flag)
	 * so it points at the first data byte, and the data is all zeros. With one language and one
	 * code it is 18 + 8 + 8 + 21 = 55.
	 */
	public DataFile video(int length) throws IOException {
		lastOffset = out.size() + 21;
		resource(3, lastOffset, length, 0);
		out.write(new byte[length]);
		return this;
	}

	/**
	 * A type-5 resource carries offset 0, the UTF-8 byte length of the path and a flag byte of 1,
	 * and is followed by the path bytes.
	 */
	public DataFile path(String path) throws IOException {
		byte[] b = path.getBytes(StandardCharsets.UTF_8);
		resource(5, 0, b.length, 1);
		out.write(b);
		return this;
	}

	private void resource(int type, long offset, long len, int skip) throws IOException {
		out.writeInt(type);
		out.writeLong(offset);
		out.writeLong(len);
		out.writeByte(skip);
	}

	public File writeTo(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(bytes.toByteArray());
		}
		return file;
	}

	/** The file with its last n bytes cut off. */
	public File writeTruncated(File file, int n) throws IOException {
		byte[] all = bytes.toByteArray();
		file.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(file)) {
			// An n larger than the written size makes the length negative, and the write throws.
			f.write(all, 0, all.length - n);
		}
		return file;
	}
}
