package net.qualeren.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contexts of the addons loaded in this process. AddonHost and AddonLoadTask add to contexts;
 * ActivityDelegate searches plugins, which is the same list, for the class loader of an addon
 * activity. Every entry is the PluginContext that AddonManager built.
 */
final class LoadedPackages {
    static final List<Context> contexts = new CopyOnWriteArrayList<Context>();
    static final List<Context> plugins = contexts;

    private LoadedPackages() {
    }
}
