/*
 * Maps the platform keys used in the platform extra to app package names; WX and Circle map to one
 * package, so a single install covers both.
 */
package com.share.share;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享平台名对应的App包名
 */
public class SharePlatforms {
    public static final Map<String, String> packageNames = new HashMap<String, String>();

    static {
        packageNames.put("WX", "com.tencent.mm");
        packageNames.put("Circle", "com.tencent.mm");
        packageNames.put("QQ", "com.tencent.mobileqq");
    }
}
