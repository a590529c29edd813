package app.types;

import app.function.NullaryFunction;

import app.providers.ProviderSource;

import app.registry.ProviderDeclaration;

import app.resolver.FeatureSetting;
import app.resolver.ResolverComponents;
import app.resolver.TypeResolver;

import kotlin.reflect.jvm.internal.impl.load.java.lazy.TypeParameterResolver;

/**
 * Builds the type attributes from the provider and setting state when invoked, then resolves the
 * type with the type parameter resolver.
 */
public final class LazyDisplayTask implements NullaryFunction {
    public final ResolverComponents components;

    public final TypeParameterResolver typeParameterResolver;

    public final TypeAttributes attributes;

    public final ProviderSource source;

    public final FeatureSetting setting;

    public LazyDisplayTask(ResolverComponents components, TypeParameterResolver typeParameterResolver, TypeAttributes attributes, ProviderSource source, FeatureSetting setting) {
        this.components = components;
        this.typeParameterResolver = typeParameterResolver;
        this.attributes = attributes;
        this.source = source;
        this.setting = setting;
    }

    @Override
    public final Object invoke() {
        // The components' resolver must be a TypeResolver, or this cast throws.
        TypeResolver resolver = (TypeResolver) this.components.resolver;
        ProviderDeclaration declaration = this.source.getDeclaration();
        // Info comes from the provider declaration. If there is no declaration, null is passed.
        TypeAttributes withInfo = TypeAttributes.copy(this.attributes, null, false, null, declaration != null ? declaration.getInfo() : null, 31);
        boolean enabled = this.setting.isEnabled();
        // Built from the info-carrying copy, so the setting's enabled flag is layered on top of
        // the provider info.
        TypeAttributes attributes = TypeAttributes.copy(withInfo, null, enabled, null, null, 59);
        return resolver.resolve(this.typeParameterResolver, attributes);
    }
}
