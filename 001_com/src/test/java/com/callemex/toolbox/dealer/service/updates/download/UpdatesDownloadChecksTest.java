package com.callemex.toolbox.dealer.service.updates.download;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.ProcessProgression;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.dealer.model.okta.OktaRole;
import com.callemex.toolbox.dealer.model.okta.OktaTokenModel;
import com.callemex.toolbox.dealer.model.xml.alliance.AllianceModelXml;
import com.callemex.toolbox.dealer.model.xml.bosch.BoschModelXml;
import com.callemex.toolbox.dealer.service.IArchiveService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.IUncompressService;
import com.callemex.toolbox.dealer.service.vcps.IAccessVcpsService;
import com.callemex.toolbox.dealer.utils.IviUpdatesUtils;
import com.callemex.toolbox.dealer.utils.UpdatesDownloadUtils;
import com.callemex.toolbox.dealer.utils.XmlUtils;
import com.callemex.toolbox.transverse.FxTestSupport;
import com.callemex.toolbox.transverse.constants.ChecksumAlgorithm;
import com.callemex.toolbox.transverse.exception.ToolboxException;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.google.inject.Injector;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;
import net.sf.sevenzipjbinding.ArchiveFormat;
import stubs.BackendStub;
import stubs.CommonPart;

/**
 * The rules the download rests on: the cache checksum against the R-Box catalog, the extension check, the map's
 * files.chk, the multimedia package's alliance.xml and bosch.xml, and the VCPS refusals on the IVC path.
 */
class UpdatesDownloadChecksTest {

	/**
	 * Paths are relative to /rbox/ on the stub; the file names match the names used in the cache
	 * and temp folders.
	 */
	private static final String MAP = "IVI_MAP/MAP/R4.3/EUR_MAP_R4.3_FULL.tar";
	private static final String IVI = "IVI_MAP/IVI/4.2.1/IVI_SW_4.2.1.iso";

	private static BackendStub backend;
	private static Injector injector;
	private static Properties messages;
	private static ICommonUpdatesDownloadService common;
	private static File working;

	@TempDir
	Path temp;

	/**
	 * Runs once: signs in as DTB_ADMIN, which the VCPS test takes its FR token from.
	 */
	@BeforeAll
	static void signIn() throws Exception {
		backend = DealerSignIn.backend();
		injector = DealerSignIn.injector();
		DealerSignIn.signIn(OktaRole.DTB_ADMIN);
		messages = FxTestSupport.messages();
		common = injector.getInstance(ICommonUpdatesDownloadService.class);
		working = injector.getInstance(ILocalCacheService.class).getFolderFromCache(CacheFolder.working);
		// Emptied so that only the file this class writes is in the working folder.
		FileUtils.cleanDirectory(working);
	}

	@Test
	void corruptFileInCacheFailsChecksumAndIsFetchedAgain() throws Exception {
		// The served bytes supply both the size of the fake file and the expected checksum.
		byte[] real = get("/rbox/" + MAP);
		File inCache = new File(working, "EUR_MAP_R4.3_FULL.tar");
		// a complete-looking file of the right size is kept by the downloader: only the checksum can catch it
		Files.write(inCache.toPath(), new byte[real.length]);

		// The returned value is the checksum of the file after the download, as upper-case SHA-256
		// hex.
		String expected = common.downloadUpdate(new URL(backend.baseUrl() + "/rbox/" + MAP), inCache, messages, new TaskMonitoringBean(),
				new HashSet<>(), 1, "labels.updates.types.map.full");

		// The zero-filled file must have been replaced by the served content, not kept.
		assertEquals(DigestUtils.sha256Hex(real).toUpperCase(), expected);
		assertEquals(expected, DigestUtils.sha256Hex(Files.readAllBytes(inCache.toPath())).toUpperCase());
		// The mismatch is also reported as a telemetry event, which arrives asynchronously.
		assertTrue(FxTestSupport.waitFor(() -> backend.part(CommonPart.class).events().stream()
				.anyMatch(event -> event.contains("Wrong checksum for downloaded file")), Duration.ofSeconds(20)), "mismatch reported");
	}

	@Test
	void downloadedFileMustHaveItsTypesExtension() {
		// The extension check ignores case: "a.TAR" passes for MAP.
		assertDoesNotThrow(() -> UpdatesDownloadUtils.checkDownloadedFile(UpdatesType.MAP, new File("a.TAR")));
		assertDoesNotThrow(() -> UpdatesDownloadUtils.checkDownloadedFile(UpdatesType.IVI, new File("a.iso")));
		assertDoesNotThrow(() -> UpdatesDownloadUtils.checkDownloadedFile(UpdatesType.OTS, new File("a.zip")));
		// Each type has its own refusal key; a name without an extension is refused too.
		assertEquals("screen.updateslist.download.filechecks.map", refusal(UpdatesType.MAP, "a.iso"));
		assertEquals("screen.updateslist.download.filechecks.ivi", refusal(UpdatesType.IVI, "a.tar"));
		assertEquals("screen.updateslist.download.filechecks.ivc", refusal(UpdatesType.IVC, "a.iso"));
		assertEquals("screen.updateslist.download.filechecks.ccs2", refusal(UpdatesType.CCS2, "a"));
		assertEquals("screen.updateslist.download.filechecks.ots", refusal(UpdatesType.OTS, "a.tar"));
	}

	@Test
	void mapFilesChkKeepsValidFilesAndRewritesCorruptOnes() throws Exception {
		File tar = temp.resolve("EUR_MAP_R4.3_FULL.tar").toFile();
		Files.write(tar.toPath(), get("/rbox/" + MAP));
		IUncompressService uncompress = injector.getInstance(IUncompressService.class);
		// The returned value is the path of the folder the tar was unpacked into.
		File folder = new File(uncompress.uncompressTarFile(tar, temp.resolve("EUR_MAP_R4.3_FULL").toString(), progression(tar.length()), messages));

		// files.chk lists every file of the map (and its meta.xml) with its SHA-256
		Map<String, String> filesChk = new HashMap<>();
		for (String line : Files.readAllLines(new File(folder, "files.chk").toPath())) {
			// Each line is a checksum, two spaces, then a path relative to the map folder; the
			// keys are stored as absolute paths, as the optimized unpacking is given them.
			String[] values = line.split("  ");
			filesChk.put(new File(folder, values[1]).getAbsolutePath(), values[0]);
		}
		// Four listed files, each checked against its real SHA-256.
		assertEquals(4, filesChk.size());
		filesChk.forEach((path, checksum) -> assertEquals(checksum, sha256(new File(path))));

		File corrupt = new File(folder, "DATA/NAMES.NDS");
		File valid = new File(folder, "DATA/POI.NDS");
		Files.write(corrupt.toPath(), "corrupt".getBytes(StandardCharsets.UTF_8));
		// The old timestamp shows whether the valid file is written again; setLastModified returns
		// false if it cannot be set.
		assertTrue(valid.setLastModified(1000000000000L));

		// This second unpacking reuses the same folder, so it sees the corrupt file and the
		// backdated one.
		uncompress.uncompressTarFileOptimized(tar, folder, filesChk, progression(tar.length()), messages);

		assertEquals(filesChk.get(corrupt.getAbsolutePath()), sha256(corrupt));
		assertEquals(1000000000000L, valid.lastModified(), "a valid file is not written again");
	}

	@Test
	void iviAllianceXmlNamesBoschXmlWhichListsEveryFlashItem() throws Exception {
		// The folder named by TOOLBOX_USB_DIR is made empty and recreated so the drive service
		// sees a stick with nothing on it.
		File stick = new File(System.getenv("TOOLBOX_USB_DIR"));
		FileUtils.deleteDirectory(stick);
		stick.mkdirs();
		IUsbDriveService usbDrives = injector.getInstance(IUsbDriveService.class);
		assertTrue(FxTestSupport.waitFor(() -> !usbDrives.usbDevicesList().isEmpty(), Duration.ofSeconds(20)), "USB stick seen");
		USBStorageDevice usb = usbDrives.usbDevicesList().get(0);
		File iso = temp.resolve("IVI_SW_4.2.1.iso").toFile();
		Files.write(iso.toPath(), get("/rbox/" + IVI));

		// The ISO is unpacked onto the stick root, where alliance.xml and bosch.xml are then read.
		injector.getInstance(IArchiveService.class).extractArchiveWithMonitoring(iso.getAbsolutePath(), usb.getRootDirectory(),
				ArchiveFormat.ISO, progression(iso.length()), messages);

		AllianceModelXml alliance = (AllianceModelXml) XmlUtils.mapXmlFileToObject(new File(stick, "alliance.xml"), AllianceModelXml.class);
		assertEquals("IVI_SW_4.2.1", alliance.getAllianceVersionName());
		// alliance.xml names bosch.xml and carries its digest; hex case is ignored.
		File boschFile = new File(stick, alliance.getFile().getName());
		assertEquals(ChecksumAlgorithm.SHA256, alliance.getFile().getDigestAlgorithm());
		assertTrue(alliance.getFile().getDigest().equalsIgnoreCase(sha256(boschFile)));

		BoschModelXml bosch = (BoschModelXml) XmlUtils.mapXmlFileToObject(boschFile, BoschModelXml.class);
		// Maps each flash item file on the stick to the checksum bosch.xml gives it.
		Map<File, String> flashItems = IviUpdatesUtils.getListOfFilesToCheckFromBoschXml(usb, bosch);
		assertEquals(3, flashItems.size());
		long size = 0;
		for (Map.Entry<File, String> item : flashItems.entrySet()) {
			assertTrue(item.getValue().equalsIgnoreCase(sha256(item.getKey())), item.getKey() + " matches bosch.xml");
			size += item.getKey().length();
		}
		// The declared total must equal the summed lengths of the three items.
		assertEquals(size, IviUpdatesUtils.getTotalSizeToCheck(bosch));
	}

	@Test
	void vcpsRefusalsOnTheIvcPath() throws Exception {
		IAccessVcpsService vcps = injector.getInstance(IAccessVcpsService.class);
		// The FR token was stored by the sign-in in signIn().
		OktaTokenModel token = Context.getInstance().getOktaTokenModelMap().get("FR");
		// Country DE with this VIN gives the locked-campaign key, an unknown generation gives the
		// timeout key, and a token the server does not know gives the 401 key.
		assertEquals("screen.updateslist.download.ivc.vehicle.campaign.locked",
				assertThrows(ToolboxException.class, () -> vcps.updateGeneration("IVC FULL SW UPDATE", "VF1RFB00X56200002", token, "DE")).getMessage());
		assertEquals("screen.updateslist.download.error.vcps.timeout",
				assertThrows(ToolboxException.class, () -> vcps.vehiclePackages("no-such-generation", token, "FR")).getMessage());
		OktaTokenModel unknown = new OktaTokenModel("not-a-token", 3600, "Bearer");
		assertEquals("screen.error.message.generic.status.code.401",
				assertThrows(ToolboxException.class, () -> vcps.updateGeneration("IVC FULL SW UPDATE", "VF1RFB00X56123456", unknown, "FR")).getMessage());
	}

	/**
	 * Returns the message key the check throws; fails if it does not throw.
	 */
	private static String refusal(UpdatesType type, String name) {
		return assertThrows(ToolboxException.class, () -> UpdatesDownloadUtils.checkDownloadedFile(type, new File(name))).getMessage();
	}

	/**
	 * A new monitor for each call, so no two steps share progress properties.
	 */
	private static ProcessProgression progression(long size) {
		TaskMonitoringBean monitor = new TaskMonitoringBean();
		return new ProcessProgression(monitor.processProgressionProperty(), 0.4, monitor.processProgressionMessageProperty(), 0.4,
				"screen.updateslist.process.steps.usbcopy", size);
	}

	/**
	 * Wraps I/O errors as unchecked so it can be called inside lambdas.
	 */
	private static String sha256(File file) {
		try {
			return DigestUtils.sha256Hex(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the whole served file into memory.
	 */
	private static byte[] get(String path) throws Exception {
		try (InputStream in = new URL(backend.baseUrl() + path).openStream()) {
			return in.readAllBytes();
		}
	}
}
