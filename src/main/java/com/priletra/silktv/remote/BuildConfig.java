package com.priletra.silktv.remote;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
