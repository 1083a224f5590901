package com.welsaren.platform;

import com.welsaren.Constants;
import com.welsaren.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

/**
 * Finds the running loader's platform helper. Each loader module declares its helper as a service;
 * the one whose loader has this mod loaded is used.
 */
public final class Services {

    public static final IPlatformHelper PLATFORM = ServiceLoader.load(IPlatformHelper.class).stream()
            .map(ServiceLoader.Provider::get)
            .filter(helper -> helper.isModLoaded(Constants.MOD_ID))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No platform helper for the running loader"));

    private Services() {}
}
