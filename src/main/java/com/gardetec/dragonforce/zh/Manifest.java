/*
 * Holds one custom permission name, prefixed with the package name, as a string constant.
 */
package com.gardetec.dragonforce.zh;

/**
 * Automatically-generated file. Do not modify!
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.gardetec.dragonforce.zh.permission.C2D_MESSAGE";
    }
}
