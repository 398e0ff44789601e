package org.elnolin.kotlin.gradle.nativedesktop.msvc

/** The Windows subsystem a program is linked for; the link writes it as `/SUBSYSTEM:<NAME>`. */
public enum class WindowsSubsystem { Console, Windows }
