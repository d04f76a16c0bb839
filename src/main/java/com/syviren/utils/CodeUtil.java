package com.syviren.utils;

import java.util.UUID;

public class CodeUtil {

    /**
     * A new unique key for each published message.
     */
    public static String getMqCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
