package app.types;

import app.channels.HotspotChannels;

import app.function.NullaryFunction;

import app.providers.ProviderSource;

import app.registry.ProviderDeclaration;
import app.registry.TypeRegistry;

import app.resolver.TypeResolver;

import app.sessions.InstallerSession;

/**
 * Builds the package action from the provider and session state when invoked, then resolves it
 * against the registry.
 */
public final class LazyDisplayTask implements NullaryFunction {
    public final HotspotChannels channels;

    public final TypeRegistry registry;

    public final PackageAction action;

    public final ProviderSource source;

    public final InstallerSession session;

    public LazyDisplayTask(HotspotChannels channels, TypeRegistry registry, PackageAction packageAction, ProviderSource source, InstallerSession session) {
        this.channels = channels;
        this.registry = registry;
        this.action = packageAction;
        this.source = source;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        // The channel's resolver must be a TypeResolver, or this cast throws.
        TypeResolver resolver = (TypeResolver) this.channels.resolver;
        ProviderDeclaration declaration = this.source.getDeclaration();
        PackageAction base = this.action;
        // Info comes from the provider declaration. If there is no declaration, null is passed.
        PackageAction withInfo = PackageAction.copy(base, null, false, null, declaration != null ? declaration.getInfo() : null, 31);
        boolean enabled = this.session.isEnabled();
        // Built from the info-carrying copy, so the session's enabled flag is layered on top of
        // the provider info.
        PackageAction attributes = PackageAction.copy(withInfo, null, enabled, null, null, 59);
        return resolver.resolve(this.registry, attributes);
    }
}
