package cn.gundam.sdk.shell.open;

/** Stand-in for the mobile game SDK (see UCGameSdk). */
public enum UCOrientation {
    PORTRAIT
}
