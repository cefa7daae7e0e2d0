/*
 * Declares the injection wiring used by GuiceInjector. Each service interface of the dealer and
 * transverse packages is bound to one implementation class, FXMLLoader instances come from a
 * provider, and a KeyStore named "windowsMyKeyStore" is bound as a single shared instance. Guice
 * calls configure once while it builds the injector, and those bindings then answer every
 * injection request. No binding here sets a scope, so the implementation classes themselves decide
 * whether an implementation is shared or created anew for each injection.
 */
package com.callemex.toolbox.dealer.guice;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.callemex.toolbox.dealer.guice.provider.FXMLLoaderProvider;
import com.callemex.toolbox.dealer.service.IArchiveService;
import com.callemex.toolbox.dealer.service.IAuthenticationOktaService;
import com.callemex.toolbox.dealer.service.IAuthenticationService;
import com.callemex.toolbox.dealer.service.IChecksumService;
import com.callemex.toolbox.dealer.service.IDownloadService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.IOtsService;
import com.callemex.toolbox.dealer.service.IPermissionService;
import com.callemex.toolbox.dealer.service.IRegionalizationService;
import com.callemex.toolbox.dealer.service.IRegistryService;
import com.callemex.toolbox.dealer.service.ISettingsService;
import com.callemex.toolbox.dealer.service.ISystemService;
import com.callemex.toolbox.dealer.service.IUncompressService;
import com.callemex.toolbox.dealer.service.IUsbCopyService;
import com.callemex.toolbox.dealer.service.impl.ArchiveService;
import com.callemex.toolbox.dealer.service.impl.AuthenticationOktaService;
import com.callemex.toolbox.dealer.service.impl.AuthenticationService;
import com.callemex.toolbox.dealer.service.impl.ChecksumService;
import com.callemex.toolbox.dealer.service.impl.DownloadService;
import com.callemex.toolbox.dealer.service.impl.LocalCacheService;
import com.callemex.toolbox.dealer.service.impl.LogBackendService;
import com.callemex.toolbox.dealer.service.impl.OtsService;
import com.callemex.toolbox.dealer.service.impl.PermissionService;
import com.callemex.toolbox.dealer.service.impl.RegionalizationService;
import com.callemex.toolbox.dealer.service.impl.RegistryService;
import com.callemex.toolbox.dealer.service.impl.SettingsService;
import com.callemex.toolbox.dealer.service.impl.SystemService;
import com.callemex.toolbox.dealer.service.impl.UncompressService;
import com.callemex.toolbox.dealer.service.impl.UsbCopyService;
import com.callemex.toolbox.dealer.service.rbox.IRboxService;
import com.callemex.toolbox.dealer.service.rbox.impl.RboxServiceImpl;
import com.callemex.toolbox.dealer.service.updates.download.CommonUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ICommonUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.IUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.UpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ccs2.ICCS2UpdatesdownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ccs2.impl.CCS2UpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ivc.IIvcUpdatesdownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ivc.impl.IvcUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ivi.IIviUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ivi.impl.IviUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.map.IMapUpdatesdownloadService;
import com.callemex.toolbox.dealer.service.updates.download.map.impl.MapUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.list.IUpdatesListService;
import com.callemex.toolbox.dealer.service.updates.list.UpdatesListService;
import com.callemex.toolbox.dealer.service.vcps.IAccessVcpsService;
import com.callemex.toolbox.dealer.service.vcps.impl.AccessVcpsService;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;
import com.callemex.toolbox.transverse.service.IEncryptionService;
import com.callemex.toolbox.transverse.service.IEventHubBackendService;
import com.callemex.toolbox.transverse.service.IExportLogsService;
import com.callemex.toolbox.transverse.service.ILanguageAutoUpdateService;
import com.callemex.toolbox.transverse.service.ILogBackendCommonService;
import com.callemex.toolbox.transverse.service.ITechnicalLogsService;
import com.callemex.toolbox.transverse.service.IUsbDriveService;
import com.callemex.toolbox.transverse.service.IVinHistoryService;
import com.callemex.toolbox.transverse.service.impl.AutoUpdateService;
import com.callemex.toolbox.transverse.service.impl.EncryptionService;
import com.callemex.toolbox.transverse.service.impl.EventHubBackendService;
import com.callemex.toolbox.transverse.service.impl.ExportLogsService;
import com.callemex.toolbox.transverse.service.impl.LanguageAutoUpdateService;
import com.callemex.toolbox.transverse.service.impl.LogBackendCommonService;
import com.callemex.toolbox.transverse.service.impl.TechnicalLogsService;
import com.callemex.toolbox.transverse.service.impl.UsbDriveService;
import com.callemex.toolbox.transverse.service.impl.VinHistoryService;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

import javafx.fxml.FXMLLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice module whose only work is done in configure, and whose only state is its logger;
 * GuiceInjector creates one when it first builds its injector.
 */
public class GuiceModule extends AbstractModule {

	/**
	 * Logger named after the runtime class, used only to report a KeyStore that could not be
	 * obtained.
	 */
	private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

	@Override
	protected void configure() {
		// Unscoped provider binding: Guice asks FXMLLoaderProvider for a loader each time an
		// FXMLLoader is injected, so that provider decides how loaders are built and whether they
		// are shared.
		bind(javafx.fxml.FXMLLoader.class).toProvider(FXMLLoaderProvider.class);
		// Each line below maps an interface to its implementation, so a class that depends on the
		// interface receives that implementation, and swapping an implementation needs a change
		// only here. Binding the same interface twice would make Guice refuse to create the
		// injector.
		bind(ISettingsService.class).to(SettingsService.class);
		bind(ISystemService.class).to(SystemService.class);
		bind(IAccessVcpsService.class).to(AccessVcpsService.class);
		bind(IUpdatesListService.class).to(UpdatesListService.class);
		bind(IRboxService.class).to(RboxServiceImpl.class);
		bind(IUsbDriveService.class).to(UsbDriveService.class);
		bind(IUncompressService.class).to(UncompressService.class);
		bind(IDownloadService.class).to(DownloadService.class);
		bind(IUpdatesDownloadService.class).to(UpdatesDownloadService.class);
		bind(IUsbCopyService.class).to(UsbCopyService.class);
		bind(IChecksumService.class).to(ChecksumService.class);
		bind(IAuthenticationOktaService.class).to(AuthenticationOktaService.class);
		bind(ILogBackendService.class).to(LogBackendService.class);
		bind(IEventHubBackendService.class).to(EventHubBackendService.class);
		bind(ITechnicalLogsService.class).to(TechnicalLogsService.class);
		bind(IAuthenticationService.class).to(AuthenticationService.class);
		bind(IAutoUpdateService.class).to(AutoUpdateService.class);
		bind(ILocalCacheService.class).to(LocalCacheService.class);
		bind(IArchiveService.class).to(ArchiveService.class);
		bind(IEncryptionService.class).to(EncryptionService.class);
		bind(IVinHistoryService.class).to(VinHistoryService.class);
		bind(ILanguageAutoUpdateService.class).to(LanguageAutoUpdateService.class);
		bind(IExportLogsService.class).to(ExportLogsService.class);
		bind(ILogBackendCommonService.class).to(LogBackendCommonService.class);
		bind(IRegionalizationService.class).to(RegionalizationService.class);
		bind(IPermissionService.class).to(PermissionService.class);
		// The device-specific update download services and the common one are bound separately, so
		// each can be injected on its own; the interface names must be written exactly as
		// declared, including their differing capitalisation.
		bind(IIviUpdatesDownloadService.class).to(IviUpdatesDownloadService.class);
		bind(IIvcUpdatesdownloadService.class).to(IvcUpdatesDownloadService.class);
		bind(IMapUpdatesdownloadService.class).to(MapUpdatesDownloadService.class);
		bind(ICCS2UpdatesdownloadService.class).to(CCS2UpdatesDownloadService.class);
		bind(ICommonUpdatesDownloadService.class).to(CommonUpdatesDownloadService.class);
		bind(IOtsService.class).to(OtsService.class);

		// KeyStore.getInstance needs the SunMSCAPI provider, which the JDK supplies on Windows;
		// where it is absent the call throws NoSuchProviderException.
		try {
			// toInstance gives every injection point annotated @Named("windowsMyKeyStore") this
			// one object. getInstance returns it unloaded, so code that uses it must call load
			// before reading entries.
			bind(KeyStore.class).annotatedWith(Names.named("windowsMyKeyStore"))
					.toInstance(KeyStore.getInstance("Windows-MY", "SunMSCAPI"));
		} catch (KeyStoreException | NoSuchProviderException e) {
			logger.error("Unable to initialize KeyStore instance : {}", e);
		}

		// The order of bind calls inside configure does not matter to Guice; because the KeyStore
		// exception is caught, this binding is still registered when that lookup fails.
		bind(IRegistryService.class).to(RegistryService.class);
	}

}
