package cn.valvolia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
