package com.bellebex.protect;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
