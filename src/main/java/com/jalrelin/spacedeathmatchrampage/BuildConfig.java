package com.jalrelin.spacedeathmatchrampage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
