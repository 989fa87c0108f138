package com.valbetra.valbetra.resilio;

/**
 * Placeholder for the compiled yuv420888 kernel. The Android build tools' RenderScript compiler
 * makes the real bitcode, and no registry here serves it, so both arrays are empty; the
 * RenderScript runtime stand-in in stubs/ runs the kernel by its name.
 */
class ScriptResources {
    static byte[] getBitcode() {
        return new byte[0];
    }

    static byte[] getChecksum() {
        return new byte[0];
    }
}
