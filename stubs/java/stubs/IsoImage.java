package stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Writes a small ISO 9660 image (no Joliet, no Rock Ridge), as the stand-in's partial map packages, which the customer
 * toolbox opens with 7-Zip. Names are kept as given (upper-case names such as {@code FRA/ROUTING.NDS}); the records of
 * one folder must fit in one 2048-byte sector. The dates are fixed, so the same files always give the same image.
 */
final class IsoImage {

	private static final int SECTOR = 2048;
	private static final int FIRST_DIRECTORY_SECTOR = 20;
	/** 2024-01-01 00:00:00 GMT as a directory record date. */
	private static final byte[] RECORD_DATE = { 124, 1, 1, 0, 0, 0, 0 };
	private static final String VOLUME_DATE = "2024010100000000";

	private IsoImage() {
	}

	/**
	 * @param volumeId the volume name (up to 32 characters)
	 * @param files    the files, by path inside the image ({@code /} between folders)
	 * @return the image
	 */
	static byte[] build(String volumeId, SortedMap<String, byte[]> files) {
		// folder path ("" for the root) -> names of its folders and files
		Map<String, TreeSet<String>> children = new HashMap<>();
		children.put("", new TreeSet<>());
		for (String path : files.keySet()) {
			String parent = "";
			for (String name : path.split("/")) {
				String child = parent.isEmpty() ? name : parent + "/" + name;
				children.get(parent).add(name);
				if (!child.equals(path)) {
					children.computeIfAbsent(child, c -> new TreeSet<>());
				}
				parent = child;
			}
		}
		// folders in path table order: breadth first, names sorted
		List<String> folders = new ArrayList<>(List.of(""));
		for (int i = 0; i < folders.size(); i++) {
			for (String name : children.get(folders.get(i))) {
				String child = folders.get(i).isEmpty() ? name : folders.get(i) + "/" + name;
				if (children.containsKey(child)) {
					folders.add(child);
				}
			}
		}
		Map<String, Integer> extent = new HashMap<>();
		int next = FIRST_DIRECTORY_SECTOR;
		for (String folder : folders) {
			extent.put(folder, next++);
		}
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			extent.put(file.getKey(), next);
			next += (file.getValue().length + SECTOR - 1) / SECTOR;
		}
		ByteBuffer image = ByteBuffer.allocate(next * SECTOR);

		// folders
		for (String folder : folders) {
			ByteBuffer sector = slice(image, extent.get(folder));
			String parent = folder.contains("/") ? folder.substring(0, folder.lastIndexOf('/')) : "";
			sector.put(record(new byte[] { 0 }, extent.get(folder), SECTOR, true));
			sector.put(record(new byte[] { 1 }, extent.get(parent), SECTOR, true));
			TreeMap<String, String> byIdentifier = new TreeMap<>();
			for (String name : children.get(folder)) {
				String path = folder.isEmpty() ? name : folder + "/" + name;
				byIdentifier.put(children.containsKey(path) ? name : name + ";1", path);
			}
			for (Map.Entry<String, String> child : byIdentifier.entrySet()) {
				boolean isFolder = children.containsKey(child.getValue());
				byte[] record = record(child.getKey().getBytes(StandardCharsets.US_ASCII), extent.get(child.getValue()),
						isFolder ? SECTOR : files.get(child.getValue()).length, isFolder);
				// ISO 9660 lets a folder's records run over several sectors, but this writer gives
				// each folder exactly one 2048-byte sector, so a folder whose records overflow it
				// throws instead.
				if (record.length > sector.remaining()) {
					throw new IllegalArgumentException("Too many entries in folder " + folder);
				}
				sector.put(record);
			}
		}
		// files
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			slice(image, extent.get(file.getKey())).put(file.getValue());
		}
		// path tables, little-endian (sector 18) and big-endian (sector 19)
		int pathTableSize = 0;
		for (ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
			ByteBuffer table = slice(image, order == ByteOrder.LITTLE_ENDIAN ? 18 : 19).order(order);
			for (String folder : folders) {
				byte[] name = folder.isEmpty() ? new byte[] { 0 } : folder.substring(folder.lastIndexOf('/') + 1).getBytes(StandardCharsets.US_ASCII);
				String parent = folder.contains("/") ? folder.substring(0, folder.lastIndexOf('/')) : "";
				table.put((byte) name.length).put((byte) 0).putInt(extent.get(folder)).putShort((short) (folders.indexOf(parent) + 1)).put(name);
				if (name.length % 2 == 1) {
					table.put((byte) 0);
				}
			}
			pathTableSize = table.position();
		}
		// volume descriptors
		ByteBuffer volume = slice(image, 16);
		volume.put((byte) 1).put(ascii("CD001", 5)).put((byte) 1).put((byte) 0);
		volume.put(ascii("", 32)).put(ascii(volumeId.toUpperCase(), 32)).put(new byte[8]);
		both(volume, next);
		volume.put(new byte[32]);
		both16(volume, 1);
		both16(volume, 1);
		both16(volume, SECTOR);
		both(volume, pathTableSize);
		volume.order(ByteOrder.LITTLE_ENDIAN).putInt(18).putInt(0).order(ByteOrder.BIG_ENDIAN).putInt(19).putInt(0);
		volume.put(record(new byte[] { 0 }, FIRST_DIRECTORY_SECTOR, SECTOR, true));
		volume.put(ascii("", 128 * 4 + 37 * 3));
		for (int i = 0; i < 2; i++) {
			volume.put(ascii(VOLUME_DATE, 16)).put((byte) 0);
		}
		for (int i = 0; i < 2; i++) {
			volume.put(ascii("0000000000000000", 16)).put((byte) 0);
		}
		volume.put((byte) 1);
		slice(image, 17).put((byte) 255).put(ascii("CD001", 5)).put((byte) 1);
		return image.array();
	}

	private static ByteBuffer slice(ByteBuffer image, int sector) {
		return ByteBuffer.wrap(image.array(), sector * SECTOR, image.capacity() - sector * SECTOR).slice();
	}

	private static byte[] record(byte[] identifier, int extent, int length, boolean folder) {
		int size = 33 + identifier.length + (identifier.length % 2 == 0 ? 1 : 0);
		ByteBuffer record = ByteBuffer.allocate(size);
		record.put((byte) size).put((byte) 0);
		both(record, extent);
		both(record, length);
		record.put(RECORD_DATE).put((byte) (folder ? 2 : 0)).put((byte) 0).put((byte) 0);
		both16(record, 1);
		record.put((byte) identifier.length).put(identifier);
		return record.array();
	}

	private static void both(ByteBuffer buffer, int value) {
		buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(value).order(ByteOrder.BIG_ENDIAN).putInt(value);
	}

	private static void both16(ByteBuffer buffer, int value) {
		buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).order(ByteOrder.BIG_ENDIAN).putShort((short) value);
	}

	private static byte[] ascii(String text, int length) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte) ' ');
		byte[] source = text.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(source, 0, bytes, 0, Math.min(length, source.length));
		return bytes;
	}
}
