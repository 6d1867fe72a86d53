// Stand-in for React Native's merged native-library mapping: this build loads no native library.
package com.facebook.react.soloader

/**
 * An empty object, and SoLoader.init here never reads it.
 */
object OpenSourceMergedSoMapping
