package com.lorsatro.carAid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
