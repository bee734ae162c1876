package com.draveria.minebuilder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
