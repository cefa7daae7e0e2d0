/*
 * Declares the Guice bindings that tie each service interface from the customer and transverse
 * packages to one implementation class, plus a provider for JavaFX FXMLLoader instances. Guice
 * runs configure() when an injector is built from this module, and from then on any class that
 * asks for one of these interfaces gets the mapped implementation, with that class's own injected
 * dependencies resolved from these same bindings. No binding names a scope, so by Guice's default
 * each injection point gets a fresh instance unless an implementation class declares a scope
 * itself. The FXMLLoader binding goes through a provider class, so each request for a loader
 * receives whatever that provider builds.
 */
package com.callemex.toolbox.customer.guice;

import com.google.inject.AbstractModule;
import com.callemex.toolbox.customer.guice.provider.FXMLLoaderProvider;
import com.callemex.toolbox.customer.service.IArchiveService;
import com.callemex.toolbox.customer.service.IBffGeneriqueService;
import com.callemex.toolbox.customer.service.IChecksumService;
import com.callemex.toolbox.customer.service.IDownloadService;
import com.callemex.toolbox.customer.service.IFingerPrintService;
import com.callemex.toolbox.customer.service.IHttpResourcesService;
import com.callemex.toolbox.customer.service.ILocalCacheService;
import com.callemex.toolbox.customer.service.ILogBackendService;
import com.callemex.toolbox.customer.service.IMapListService;
import com.callemex.toolbox.customer.service.IRegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.ISettingsService;
import com.callemex.toolbox.customer.service.IStartupService;
import com.callemex.toolbox.customer.service.ISystemService;
import com.callemex.toolbox.customer.service.IUncompressService;
import com.callemex.toolbox.customer.service.IUpdateDownloadService;
import com.callemex.toolbox.customer.service.IUpdateListService;
import com.callemex.toolbox.customer.service.impl.ArchiveService;
import com.callemex.toolbox.customer.service.impl.BffGeneriqueService;
import com.callemex.toolbox.customer.service.impl.ChecksumService;
import com.callemex.toolbox.customer.service.impl.DownloadService;
import com.callemex.toolbox.customer.service.impl.FingerPrintService;
import com.callemex.toolbox.customer.service.impl.HttpResourcesService;
import com.callemex.toolbox.customer.service.impl.LocalCacheService;
import com.callemex.toolbox.customer.service.impl.LogBackendService;
import com.callemex.toolbox.customer.service.impl.MapListService;
import com.callemex.toolbox.customer.service.impl.RegionalizationGeneriqueService;
import com.callemex.toolbox.customer.service.impl.SettingsService;
import com.callemex.toolbox.customer.service.impl.StartupService;
import com.callemex.toolbox.customer.service.impl.SystemService;
import com.callemex.toolbox.customer.service.impl.UncompressService;
import com.callemex.toolbox.customer.service.impl.UpdateDownloadService;
import com.callemex.toolbox.customer.service.impl.UpdateListService;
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

import javafx.fxml.FXMLLoader;

/**
 * Class responsible for injecting the required libraries into the java classes.
 *
 */
public class GuiceModule extends AbstractModule {

    /**
     * Method configuration to perform the injections.
     */
    @Override
    protected void configure() {
        //FXML
        bind(FXMLLoader.class).toProvider(FXMLLoaderProvider.class);

        //Services
        bind(IUpdateListService.class).to(UpdateListService.class);
        // Download, update download, checksum and uncompress services are bound beside the update
        // list, so implementations that take several of them in their constructors can all be
        // built from this one module.
        bind(IDownloadService.class).to(DownloadService.class);
        bind(IUpdateDownloadService.class).to(UpdateDownloadService.class);
        bind(IChecksumService.class).to(ChecksumService.class);
        bind(IUncompressService.class).to(UncompressService.class);
        // The USB drive service comes from the transverse package, like the other transverse
        // interfaces below, yet it is bound in the same module as the customer services, so one
        // injector serves both packages.
        bind(IUsbDriveService.class).to(UsbDriveService.class);
        bind(ISystemService.class).to(SystemService.class);
        bind(IStartupService.class).to(StartupService.class);

        // If a line in this block is removed, Guice cannot link that interface to a class, and
        // building any class that injects it fails unless the interface itself names a default
        // implementation.
        bind(ISettingsService.class).to(SettingsService.class);
        bind(IHttpResourcesService.class).to(HttpResourcesService.class);
        bind(IBffGeneriqueService.class).to(BffGeneriqueService.class);
        bind(IFingerPrintService.class).to(FingerPrintService.class);
        bind(IMapListService.class).to(MapListService.class);
        // The common log backend and the customer log backend are separate interfaces, each with
        // its own implementation, so a class asks for the one it needs by interface type.
        bind(ILogBackendCommonService.class).to(LogBackendCommonService.class);
        bind(ILogBackendService.class).to(LogBackendService.class);
        bind(IEventHubBackendService.class).to(EventHubBackendService.class);
        bind(ITechnicalLogsService.class).to(TechnicalLogsService.class);
        // Encryption, VIN history and local cache services are bound here for injection wherever
        // settings, history or cached data are handled.
        bind(IEncryptionService.class).to(EncryptionService.class);
        bind(IVinHistoryService.class).to(VinHistoryService.class);
        bind(ILocalCacheService.class).to(LocalCacheService.class);
        // The application auto update service is bound separately from the language auto update
        // bound at the end of this method.
        bind(IAutoUpdateService.class).to(AutoUpdateService.class);
        bind(IArchiveService.class).to(ArchiveService.class);
        bind(IExportLogsService.class).to(ExportLogsService.class);
        bind(ISystemService.class).to(SystemService.class);
        // The regionalization and language auto update bindings close the list, and the order of
        // bind calls does not affect which implementation Guice returns.
        bind(IRegionalizationGeneriqueService.class).to(RegionalizationGeneriqueService.class);
        bind(ILanguageAutoUpdateService.class).to(LanguageAutoUpdateService.class);
    }
}
