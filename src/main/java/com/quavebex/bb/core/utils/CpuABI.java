/*
 * Maps Android ABI strings to constants, and byValue turns a reported ABI string back into its
 * constant.
 */
package com.quavebex.bb.core.utils;

public enum CpuABI {
    X86("x86"),
    ARM("armeabi"),
    ARM_V7("armeabi-v7a"),
    ARM64_V8A("arm64-v8a"),
    MIPS("mips");

    private String name;

    private CpuABI(String name) {
        this.name = name;
    }

    public static CpuABI byValue(String name) {
        for (CpuABI ins : CpuABI.values()) {
            // The match is exact and case-sensitive; no match, including null, throws.
            if (ins.name.equals(name)) {
                return ins;
            }
        }
        throw new IllegalArgumentException(String.format("cannot find cpu abi instance by name %s", name));
    }

    public String getName() {
        return name;
    }
}
