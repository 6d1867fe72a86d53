// Stand-in for SoLoader: no native library is loaded here, it only records that init ran.
package com.facebook.soloader

import android.content.Context

object SoLoader {
  var initialized = false
    private set

  @JvmStatic
  fun init(context: Context, mapping: Any) {
    // Loads nothing and ignores both arguments, unlike SoLoader, which sets up native library
    // loading.
    initialized = true
  }
}
