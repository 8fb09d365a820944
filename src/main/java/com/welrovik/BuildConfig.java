package com.welrovik;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
