package com.zalvoria.torch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
