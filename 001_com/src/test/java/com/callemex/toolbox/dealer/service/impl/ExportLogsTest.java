package com.callemex.toolbox.dealer.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.callemex.toolbox.dealer.DealerSignIn;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.service.ISystemService;
import com.callemex.toolbox.transverse.service.IExportLogsService;
import com.google.inject.Injector;

/**
 * Export logs: the program's log folder is zipped into the chosen folder with a system information file.
 */
class ExportLogsTest {

	/**
	 * JUnit gives each test a new empty folder, so the zip found there can only be the one this
	 * export wrote.
	 */
	@TempDir
	Path chosen;

	@Test
	void logsZippedWithSystemInformation() throws Exception {
		DealerSignIn.backend();
		Injector injector = DealerSignIn.injector();
		// the log folder, as the settings' export button hands it over
		File logs = injector.getInstance(ISystemService.class).getTmpDirectory("DealerToolbox", "logs");
		// The folder may not exist on a fresh run; if it already exists, the false result of
		// mkdirs is ignored.
		logs.mkdirs();
		Files.writeString(new File(logs, "DealerToolbox.log").toPath(), "a line of the log\n");

		// The installation identifier and the consent flag passed here are the values checked in
		// system-information.txt below.
		File zip = injector.getInstance(IExportLogsService.class).export(logs, chosen.toFile(), "DealerToolbox-logs-export",
				Context.getInstance().getInstallationIdentifier(), true, "en");

		assertEquals(chosen.toFile(), zip.getParentFile());
		// Only the prefix and the .zip suffix of the name are fixed here.
		assertTrue(zip.getName().startsWith("DealerToolbox-logs-export") && zip.getName().endsWith(".zip"), zip.getName());
		try (ZipFile archive = new ZipFile(zip)) {
			List<String> names = Collections.list(archive.entries()).stream().map(ZipEntry::getName).collect(Collectors.toList());
			// Entries are matched by suffix, so any folder prefix inside the archive is accepted;
			// the entry list is printed if a check fails.
			ZipEntry log = archive.stream().filter(entry -> entry.getName().endsWith("logs/DealerToolbox.log")).findFirst().orElseThrow();
			assertEquals("a line of the log\n", new String(archive.getInputStream(log).readAllBytes(), StandardCharsets.UTF_8), names.toString());
			ZipEntry system = archive.stream().filter(entry -> entry.getName().endsWith("system-information.txt")).findFirst().orElseThrow();
			String information = new String(archive.getInputStream(system).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(information.contains("Installation identifier : " + Context.getInstance().getInstallationIdentifier()), information);
			assertTrue(information.contains("User consent : true"), information);
		}
	}
}
