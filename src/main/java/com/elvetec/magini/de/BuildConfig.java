package com.elvetec.magini.de;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
