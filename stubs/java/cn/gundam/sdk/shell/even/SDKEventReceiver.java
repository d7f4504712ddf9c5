package cn.gundam.sdk.shell.even;

/** Stand-in for the mobile game SDK (see UCGameSdk). */
public abstract class SDKEventReceiver {
}
