package com.cyravo.androiddeviceutilities;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
    }
    public static final class drawable {
    }
    public static final class id {
    }
    public static final class integer {
    }
    public static final class string {
    }
    public static final class style {
    }
    public static final class styleable {
    }
    public static final class xml {
        public static final int file_provider_paths=0x7f040000;
    }
}
