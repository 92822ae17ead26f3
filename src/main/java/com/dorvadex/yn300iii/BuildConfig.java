package com.dorvadex.yn300iii;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
