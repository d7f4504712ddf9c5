package cn.gundam.sdk.shell.param;

import java.util.HashMap;

/** Stand-in for the mobile game SDK (see UCGameSdk). */
public class SDKParams extends HashMap<String, Object> {
}
