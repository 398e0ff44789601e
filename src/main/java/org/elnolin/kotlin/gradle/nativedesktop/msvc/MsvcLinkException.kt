package org.elnolin.kotlin.gradle.nativedesktop.msvc

/**
 * An error about linking a Windows program.
 */
class MsvcLinkException(message: String) : RuntimeException(message)
