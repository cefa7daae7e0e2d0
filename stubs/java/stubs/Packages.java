package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Part of the backend stand-in: builds the package files that both programs' parts serve, with fixed dates and
 * owners so the same data always gives the same bytes (and checksums).
 */
final class Packages {

	private static final long FIXED_DATE = 1704067200000L;

	private Packages() {
	}

	/**
	 * Content of a package file: its path repeated up to the size, so every file differs.
	 */
	static byte[] fill(String path, int size) {
		byte[] line = (path + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = line[i % line.length];
		}
		return bytes;
	}

	/**
	 * A full map package: the files, {@code files.chk} ({@code <sha256><separator><path>} lines) and
	 * {@code <name>.meta.xml}, all at the root of the archive (the programs untar it into
	 * {@code TomTomNDSFull/<name>/}).
	 */
	static byte[] mapTar(String name, SortedMap<String, byte[]> content, String separator) throws IOException {
		SortedMap<String, byte[]> all = new TreeMap<>(content);
		all.put(name + ".meta.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapUpdate name=\"" + name + "\" files=\"" + content.size()
				+ "\"/>\n").getBytes(StandardCharsets.UTF_8));
		StringBuilder chk = new StringBuilder();
		all.forEach((path, bytes) -> chk.append(BackendStub.hex("SHA-256", bytes)).append(separator).append(path).append('\n'));
		all.put("files.chk", chk.toString().getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			TreeSet<String> folders = new TreeSet<>();
			for (Map.Entry<String, byte[]> file : all.entrySet()) {
				for (int slash = file.getKey().indexOf('/'); slash > 0; slash = file.getKey().indexOf('/', slash + 1)) {
					if (folders.add(file.getKey().substring(0, slash + 1))) {
						tar.putArchiveEntry(tarEntry(file.getKey().substring(0, slash + 1), 0));
						tar.closeArchiveEntry();
					}
				}
				tar.putArchiveEntry(tarEntry(file.getKey(), file.getValue().length));
				tar.write(file.getValue());
				tar.closeArchiveEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static TarArchiveEntry tarEntry(String path, long size) {
		TarArchiveEntry entry = new TarArchiveEntry(path);
		entry.setModTime(FIXED_DATE);
		entry.setSize(size);
		entry.setUserName("");
		entry.setGroupName("");
		return entry;
	}
}
