package com.meta.game.tools.mix.host;

/**
 * Holds the runtime session that the host app hands in; null until it does.
 */
public final class MetaAppRuntime {
    private static final MetaAppRuntime INSTANCE = new MetaAppRuntime();

    private volatile Object session;

    private MetaAppRuntime() {
    }

    public static MetaAppRuntime getInstance() {
        return INSTANCE;
    }

    public Object getSession() {
        return session;
    }

    public void setSession(Object session) {
        this.session = session;
    }
}
