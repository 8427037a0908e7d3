package app.providers;

import a6.c_2;

public abstract class ComponentRegistry {

    // Registers an empty implementation of x6.f_2 as a component
    public static c_2 createProvider() {
        // Each call builds a new provider around a fresh empty instance.
        c_2 provider = c_2.l(
                new x6.f_2() {
                },
                x6.f_2.class
        );
        return provider;
    }
}
