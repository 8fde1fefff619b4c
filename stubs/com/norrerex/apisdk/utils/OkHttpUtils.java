// Stands in for the core SDK's OkHttpUtils (com.norrerex.apisdk.utils.OkHttpUtils), written from how
// this project calls it.
package com.norrerex.apisdk.utils;

import java.util.List;

/**
 * Cancels pending server requests by tag. The in-process server here answers every request at
 * once and makes no HTTP call, so there is never a pending request: these cancel nothing.
 */
public class OkHttpUtils {

    public static void cancelCallWithTag(String tag) {
        // No HTTP requests exist here, so nothing can be pending under this tag.
    }

    public static void cancelMultipleCallWithTag(List<String> tags) {
        // No HTTP requests exist here, so nothing can be pending under these tags.
    }
}
