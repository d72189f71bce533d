package com.welnevex.finalfwy2r;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
