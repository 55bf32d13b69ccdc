// Stand-in for the document engine (outside code): its converter pool, here one LibreOffice run at a time.
package com.lanrarix.document;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

/**
 * Runs LibreOffice ({@code soffice --headless --convert-to}) for the converter and the renderer.
 * Conversions run one at a time, in this JVM and across JVMs, on one LibreOffice profile folder
 * under java.io.tmpdir that is reused from run to run.
 */
final class LibreOffice {

	private static final Logger LOGGER = LogManager.getLogger(LibreOffice.class);

	private static final Object LOCK = new Object();

	private LibreOffice() {
	}

	/**
	 * Writes the input document into the output file in the format.
	 *
	 * @param pdfFilterOptions
	 *            for PDF from a text document, the writer_pdf_Export options as JSON; null for none
	 * @throws IllegalArgumentException
	 *             when LibreOffice cannot read the input as a document
	 * @throws ConverterPoolException
	 *             when soffice cannot be run, times out or fails
	 */
	static void convert(final File input, final ConversionFormat format, final String pdfFilterOptions, final File output)
			throws IOException, ConverterPoolException {
		final String extension = format.getFormatName();
		final String target;
		if (pdfFilterOptions != null) {
			target = extension + ":writer_pdf_Export:" + pdfFilterOptions;
		} else if (extension.equals("txt")) {
			target = "txt:Text (encoded):UTF8";
		} else {
			target = extension;
		}
		final String baseName = input.getName().lastIndexOf('.') > 0
				? input.getName().substring(0, input.getName().lastIndexOf('.')) : input.getName();
		final Path workDir = Files.createTempDirectory("lanrarix-soffice");
		try {
			final Path outDir = Files.createDirectory(workDir.resolve("out"));
			final Path log = workDir.resolve("soffice.log");
			final Path produced = outDir.resolve(baseName + "." + extension);
			synchronized (LOCK) {
				final Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
				try (FileChannel channel = FileChannel.open(tmp.resolve("lanrarix-soffice.lock"), StandardOpenOption.CREATE,
						StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
					run(List.of(ServiceProperties.get("soffice.command", "soffice"),
							"-env:UserInstallation=" + tmp.resolve("lanrarix-soffice-profile").toUri(), "--headless", "--invisible",
							"--norestore", "--nolockcheck", "--nodefault", "--convert-to", target, "--outdir", outDir.toString(),
							input.getAbsolutePath()), log, input.getName(), extension);
				}
			}
			if (!Files.isRegularFile(produced)) {
				final String text = new String(Files.readAllBytes(log), Charset.defaultCharset());
				LOGGER.error("soffice wrote no " + extension + " for " + input.getName() + ": " + text);
				if (text.contains("could not be loaded")) {
					throw new IllegalArgumentException("The file " + input.getName() + " could not be read as a document");
				}
				throw new ConverterPoolException("LibreOffice did not convert the document to " + extension);
			}
			Files.move(produced, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			try (Stream<Path> paths = Files.walk(workDir)) {
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/** The page count of the PDF, opened with the password when one is given. */
	static int countPdfPages(final File pdf, final String password) throws IOException {
		try (PDDocument document = PDDocument.load(pdf, password == null ? "" : password)) {
			return document.getNumberOfPages();
		}
	}

	private static void run(final List<String> command, final Path log, final String inputName, final String extension)
			throws IOException, ConverterPoolException {
		final Process process;
		try {
			process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		} catch (IOException e) {
			throw new ConverterPoolException("LibreOffice (" + command.get(0) + ") could not be started", e);
		}
		final int timeout = ServiceProperties.getInt("soffice.timeout.seconds", 120);
		try {
			if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
				stop(process);
				throw new ConverterPoolException("LibreOffice took longer than " + timeout + " seconds to convert the document to " + extension);
			}
		} catch (InterruptedException e) {
			stop(process);
			Thread.currentThread().interrupt();
			throw new ConverterPoolException("Interrupted while LibreOffice converted the document", e);
		}
		if (process.exitValue() != 0) {
			LOGGER.error("soffice failed on " + inputName + " with exit code " + process.exitValue() + ": "
					+ new String(Files.readAllBytes(log), Charset.defaultCharset()));
			throw new ConverterPoolException("LibreOffice failed (exit code " + process.exitValue() + ") to convert the document to " + extension);
		}
	}

	/** Ends soffice and the office process it started. */
	private static void stop(final Process process) {
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}
}
