package cn.gundam.sdk.shell.exception;

/** Stand-in for the mobile game SDK (see UCGameSdk). */
public class AliLackActivityException extends Exception {
}
