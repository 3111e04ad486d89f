package velvotix.app.cigarettemeter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
