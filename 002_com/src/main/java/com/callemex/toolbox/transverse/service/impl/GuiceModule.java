/*
 * Guice module that binds three service interfaces to their implementations, so injectors built
 * with it supply EventHubBackendService, AutoUpdateService and EncryptionService wherever those
 * interfaces are requested.
 */
package com.callemex.toolbox.transverse.service.impl;

import com.google.inject.AbstractModule;
import com.callemex.toolbox.transverse.service.IAutoUpdateService;
import com.callemex.toolbox.transverse.service.IEncryptionService;
import com.callemex.toolbox.transverse.service.IEventHubBackendService;

public class GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(IEventHubBackendService.class).to(EventHubBackendService.class);
        bind(IAutoUpdateService.class).to(AutoUpdateService.class);
        bind(IEncryptionService.class).to(EncryptionService.class);
    }
}
