package com.cyravo.internalresources;

public final class R {
    public static final class string {
        public static final int file_provider_authority = 2131034134;
    }
}
