package com.cynenia.phone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
