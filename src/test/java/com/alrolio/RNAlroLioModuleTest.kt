package com.alrolio

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Base64
import chip.ChipIsoDepShadow
import chip.IdCardChip
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import vn.gov.dormelio.thamgap.JsPromise
import vn.gov.dormelio.thamgap.app
import vn.gov.dormelio.thamgap.module
import vn.gov.dormelio.thamgap.reactContext
import vn.gov.dormelio.thamgap.startApp

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDepShadow::class])
class RNAlroLioModuleTest {
  private val chip = IdCardChip("001099012", "900115", "300115",
    mapOf(1 to listOf("001099012345"), 2 to listOf("Nguyễn Thị An"), 13 to listOf("Nguyễn Văn Bình", "Trần Thị Cúc")))
  private lateinit var adapter: NfcAdapter
  private val activity by lazy { startApp() }

  @Before
  fun setUp() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    ChipIsoDepShadow.chip = chip
    activity
    adapter = NfcAdapter.getDefaultAdapter(app)
    shadowOf(adapter).setEnabled(true)
  }

  private fun tag(tech: Int): Tag =
    ReflectionHelpers.callStaticMethod(Tag::class.java, "createMockTag",
      ClassParameter.from(ByteArray::class.java, byteArrayOf(1, 2, 3, 4)),
      ClassParameter.from(IntArray::class.java, intArrayOf(tech)),
      ClassParameter.from(Array<Bundle>::class.java, arrayOf(Bundle())),
      ClassParameter.from(Long::class.javaPrimitiveType, 0L))

  private fun params(documentNumber: String) = Arguments.createMap().apply {
    putString("documentNumber", documentNumber)
    putString("dateOfBirth", "1990-01-15")
    putString("dateOfExpiry", "20300115")
  }

  private fun scan(documentNumber: String, tech: Int = 3 /* ISO-DEP */): JsPromise {
    val promise = JsPromise()
    module<RNAlroLioModule>("RNAlroLio").scanNfc(params(documentNumber), promise)
    if (!promise.settled) shadowOf(adapter).dispatchTagDiscovered(tag(tech))
    return promise.also { it.await() }
  }

  private fun result(promise: JsPromise) = promise.value as Map<*, *>

  @Test
  fun readsTheCardThroughBac() {
    val progress = mutableListOf<Any?>()
    reactContext.addDeviceEventListener { name, data ->
      if (name == "RNAlroLioProgress") progress += (data as ReadableMap).toHashMap()["progress"]
    }
    val result = result(scan("001 099 012 345"))

    assertEquals(true, result["ok"])
    assertEquals("001099012", (result["mrz"] as Map<*, *>)["documentNumber"])
    assertArrayEquals(chip.dg1, Base64.decode(result["dg1Base64"] as String, Base64.NO_WRAP))
    assertArrayEquals(chip.faceJpeg, Base64.decode(result["dg2Base64"] as String, Base64.NO_WRAP))
    assertEquals("image/jpeg", result["dg2MimeType"])
    assertEquals("true", result["dg2HashValid"])
    assertEquals("BAC", result["chipAccess"])
    assertEquals("doc=001099012,dob=900115,doe=300115", result["bacVariantUsed"])
    assertEquals(1, (result["dg13"] as Map<*, *>)["elements"])
    val fields = result["dg13Fields"] as List<*>
    assertEquals(16, fields.size)
    assertEquals(mapOf("id" to "02", "title" to "Họ và tên", "value" to listOf("Nguyễn Thị An")), fields[1])
    assertEquals(listOf("Nguyễn Văn Bình", "Trần Thị Cúc"), (fields[12] as Map<*, *>)["value"])
    assertEquals(listOf(""), (fields[2] as Map<*, *>)["value"])
    assertEquals(listOf(0, 12, 22, 34, 52, 62, 74, 86, 100), progress)
  }

  @Test
  fun aWrongDocumentNumberFailsBacNamingTheVariantsTried() {
    val result = result(scan("001099099<"))

    assertEquals(false, result["ok"])
    assertTrue(result["rawError"] as String, (result["rawError"] as String).startsWith(
      "BAC/PACE thất bại. Đã thử: doc=001099099,dob=900115,doe=300115"))
  }

  @Test
  fun answersErrorsWithoutReading() {
    assertEquals("Không phải thẻ ISO-DEP.", result(scan("001099012", tech = 1 /* NFC-A */))["rawError"])

    shadowOf(adapter).setEnabled(false)
    assertEquals("Thiết bị không hỗ trợ NFC.", result(scan("001099012"))["rawError"])

    shadowOf(adapter).setEnabled(true)
    activity.pause().stop().destroy()
    assertEquals("NO_ACTIVITY", scan("001099012").code)
  }

  @Test
  fun cancelPauseAndANewScanEndTheWaitingScanAndTurnTheReaderOff() {
    val module = module<RNAlroLioModule>("RNAlroLio")
    val first = JsPromise()
    module.scanNfc(params("001099012"), first)
    assertTrue(shadowOf(adapter).isInReaderMode)
    val second = JsPromise()
    module.scanNfc(params("001099012"), second)
    assertEquals("Đã huỷ quét NFC.", result(first)["message"])
    module.cancelNfc(JsPromise())
    assertFalse(shadowOf(adapter).isInReaderMode)
    assertEquals(false, result(second)["ok"])

    val third = JsPromise()
    module.scanNfc(params("001099012"), third)
    activity.pause()
    assertFalse(shadowOf(adapter).isInReaderMode)
    assertEquals(false, result(third)["ok"])
  }
}
