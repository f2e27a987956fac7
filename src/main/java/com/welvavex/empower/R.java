package com.welvavex.empower;

/**
 * Container class for access to only the string resources currently defined in this library.
 */
public final class R {
    public static final class string {
        public static final int com_welvavex_empower_modulemanager_app_name = 0x7f0f0059;
    }
}
