// Stand-in for the Paper/Bukkit host API, not part of the plug-in.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) { this.provider = provider; }

    public T getProvider() { return provider; }
}
