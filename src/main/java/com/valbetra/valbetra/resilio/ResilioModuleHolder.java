package com.valbetra.valbetra.resilio;

/** Holds the resilio calculation that every processed frame feeds. */
public class ResilioModuleHolder {
    public static ResilioModule module;
}
