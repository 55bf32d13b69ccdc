package com.lanrarix.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File and stream helpers shared by the service.
 */
public class FileUtilities {

	/**
	 * A temporary file that deletes itself once it is no longer referenced.
	 */
	public static class FileCleanupOnFinalize extends File {
		private static final long serialVersionUID = 1L;

		public FileCleanupOnFinalize(final File file) {
			// Only the path is copied, so this object names the same file. Once it is collected,
			// the file at that path is deleted, even if another File object still uses it.
			super(file.getPath());
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void finalize() {
			// Finalization runs at an unpredictable time, or not at all before exit, so the file
			// can outlive its use. A failed delete is ignored.
			FileUtilities.delete(this);
		}
	}

	public static File createTempFile(final String prefix, final String suffix) throws IOException {
		// The file goes in the default temporary directory. The prefix must be at least three
		// characters or createTempFile throws IllegalArgumentException. Deleting it is left to the
		// caller.
		return File.createTempFile(prefix, suffix);
	}

	/** Copies the input to the output through the given buffer; neither stream is closed. */
	public static long streamOut(final InputStream in, final OutputStream out, final byte[] buffer) throws IOException {
		// A long total counts copies past 2 GB correctly.
		long total = 0;
		int n;
		// The buffer must not be empty: read would then return 0 on every call and the loop would
		// not end.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	/** Writes the stream to the file, replacing it; the input is not closed. */
	public static long streamOut(final InputStream in, final File file) throws IOException {
		// FileOutputStream truncates an existing file. Only the output it opens is closed.
		try (OutputStream out = new FileOutputStream(file)) {
			return streamOut(in, out, new byte[8192]);
		}
	}

	/** Copies one file to another, appending when asked. */
	public static long streamOut(final File from, final File to, final boolean append) throws IOException {
		// Both streams are closed, even when the copy fails. With append false the target is
		// overwritten.
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to, append)) {
			return streamOut(in, out, new byte[8192]);
		}
	}

	/** Writes the base64 text of the source file into the target file. */
	public static void toBase64(final File source, final File target) throws IOException {
		// Closing the encoding stream writes the last group and its "=" padding, so the output is
		// complete only after this block closes it.
		try (InputStream in = new FileInputStream(source);
				OutputStream out = Base64.getEncoder().wrap(new FileOutputStream(target))) {
			// 8190 is 3 × 2730, so a full chunk maps to whole 4-character groups. The encoder
			// carries any remainder over to the next write.
			streamOut(in, out, new byte[8190]);
		}
	}

	public static long storeToFile(final InputStream in, final File file) throws IOException {
		// Replaces the file's content; the input stream stays open.
		return streamOut(in, file);
	}

	/** Writes up to length characters of the reader to the file as UTF-8. */
	public static void storeToFile(final Reader reader, final File file, final int length) throws IOException {
		// The file is truncated first. Characters are written as UTF-8, so the byte size can
		// exceed length.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			final char[] buffer = new char[8192];
			int left = length;
			int n;
			// left caps each read so no more than length characters are written. A length of 0 or
			// less gives an empty file. The reader is not closed.
			while (left > 0 && (n = reader.read(buffer, 0, Math.min(buffer.length, left))) != -1) {
				out.write(buffer, 0, n);
				left -= n;
			}
		}
	}

	/**
	 * Reads the file into memory with the given buffer size. A maxLength of -1 reads it all;
	 * otherwise a longer file gives an IOException.
	 */
	public static byte[] readIntoMemory(final File file, final int maxLength, final int bufferSize) throws IOException {
		// Any negative maxLength skips the check, not only -1. A missing file has length 0, passes
		// the check, and then FileInputStream throws.
		if (maxLength > -1 && file.length() > maxLength) {
			throw new IOException("File " + file.getName() + " is longer than " + maxLength + " bytes");
		}
		try (InputStream in = new FileInputStream(file)) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// bufferSize sets only the read chunk; the result always holds the whole file.
			streamOut(in, out, new byte[bufferSize]);
			return out.toByteArray();
		}
	}

	/** Zips the files under their names, in order, into a temporary file. */
	public static File zip(final Map<String, File> entries) throws IOException {
		// The temporary file exists before zipping starts. On an IOException it is deleted and the
		// exception rethrown. Otherwise the caller owns it and must delete it.
		final File zip = createTempFile("dmzip", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Entries follow the map's iteration order: a LinkedHashMap keeps insertion order, a
			// HashMap does not. Keys become entry names as given and, being map keys, never
			// repeat.
			for (final Map.Entry<String, File> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				Files.copy(entry.getValue().toPath(), out);
				// Each entry must be closed before the next putNextEntry starts another.
				out.closeEntry();
			}
		} catch (IOException e) {
			delete(zip);
			throw e;
		}
		return zip;
	}

	/** Closes quietly; null is ignored. */
	public static void close(final Closeable closeable) {
		// An IOException from close is dropped; nothing reaches the caller.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}

	/** Deletes the file if there is one; null is ignored. */
	public static boolean delete(final File file) {
		// False for null, a missing file, a non-empty directory or any failed delete.
		return file != null && file.delete();
	}
}
