// Stand-in for React Native's @ReactModule annotation.
package com.facebook.react.module.annotations

/**
 * Only the name, where React Native's annotation also has optional flags.
 */
annotation class ReactModule(val name: String)
