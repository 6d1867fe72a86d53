/*
 * Reads an ID document chip over Android NFC reader mode and returns its data to React Native.
 * scanNfc checks the adapter, builds BAC key candidates from the document number and dates, stores
 * the caller's promise and turns reader mode on. onTagDiscovered then runs readPassport on an IO
 * coroutine, which tries each key, reads DG1, SOD, DG2 and DG13, and resolves the stored promise
 * with one result map while sending progress events to JS. promise, candLabelsAndKeys,
 * selectedBACKey and lastTriedLabel hold the state of one scan; disableReader clears them, and
 * cancelScan first resolves any pending promise as cancelled. DG13 bytes go through a small
 * BER-TLV parser into a tree and a fixed list of numbered fields.
 */
package com.alrolio

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.util.Base64
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.sf.scuba.smartcards.IsoDepCardService
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import java.security.MessageDigest

/**
 * The instance is its own NFC reader callback and lifecycle listener, so one object both receives
 * tags and ends the scan when the host pauses.
 */
@ReactModule(name = RNAlroLioModule.NAME)
class RNAlroLioModule(private val reactCtx: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactCtx), ActivityEventListener, LifecycleEventListener, NfcAdapter.ReaderCallback {

  companion object {
    const val NAME = "RNAlroLio"
  }

  /**
   * JS must subscribe to this event name to get the maps built by sendProgress.
   */
  private val progressEventName = "RNAlroLioProgress"

  /**
   * Clamps the percentage, so 120 is sent as 100 and -5 as 0. The map is built on the calling
   * thread and the emit is posted to the UI thread, so IO coroutines can call this. When no React
   * instance is active the event is dropped without an error.
   */
  private fun sendProgress(progress: Int, stage: String, message: String) {
    val map = Arguments.createMap().apply {
      putInt("progress", progress.coerceIn(0, 100))
      putString("stage", stage)
      putString("message", message)
    }
    UiThreadUtil.runOnUiThread {
      if (reactCtx.hasActiveReactInstance()) {
        reactCtx
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(progressEventName, map)
      }
    }
  }

  override fun getName() = NAME

  /**
   * Registering here lets onHostPause and onHostDestroy cancel a scan that is still running.
   */
  init {
    reactCtx.addActivityEventListener(this)
    reactCtx.addLifecycleEventListener(this)
  }

  /**
   * This is null on devices without NFC, and scanNfc reports that case before doing anything else.
   */
  private var nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(reactCtx)
  /**
   * onTagDiscovered ignores every tag while this is null, so a card is read only during a pending
   * scan.
   */
  private var promise: Promise? = null

  private var selectedBACKey: BACKey? = null
  /**
   * The candidates are built when the scan starts and tried in list order when the card arrives.
   */
  private var candLabelsAndKeys: List<Pair<String, BACKey>> = emptyList()

  // TLV support
  private data class TLV(
    val tag: Int,
    val length: Int,
    val value: ByteArray,
    val children: List<TLV>?
  )

  // Map khoá nhãn (ví dụ "01","02","03"...) -> mô tả
  private val DG13_TITLES = mapOf(
    "01" to "Số định danh",
    "02" to "Họ và tên",
    "03" to "Ngày sinh",
    "04" to "Giới tính",
    "05" to "Quốc tịch",
    "06" to "Dân tộc",
    "07" to "Tôn giáo",
    "08" to "Quê quán",
    "09" to "Nơi thường trú",
    "0A" to "Nhận dạng",
    "0B" to "Ngày cấp",
    "0C" to "Ngày hết hạn",
    "0D" to "Gia phả",
    "0E" to "",
    "0F" to "",
    "10" to ""
  )

  /**
   * Always returns sixteen entries in the fixed order, even for ids the card lacks, and every
   * value is an array. "01" keeps only its first string, "0D" is cut or padded to exactly two
   * strings, and every other id keeps all its strings or becomes [""]. Example: {"0D" to ["A"]}
   * gives value ["A",""] for id "0D", and [""] for id "02".
   */
  private fun buildDG13FieldsArray(map: Map<String, List<String>>): WritableArray {
    val order = listOf("01","02","03","04","05","06","07","08","09","0A","0B","0C","0D","0E","0F","10")
    val arr = Arguments.createArray()

    for (id in order) {
      val obj = Arguments.createMap()
      obj.putString("id", id)

      // title
      val title = DG13_TITLES[id] ?: ""
      obj.putString("title", title)

      // value
      val values: List<String> = when (id) {
        "01" -> listOf(map[id]?.firstOrNull() ?: "")        // Số định danh
        "0D" -> listOf(                                     // Gia phả
          map[id]?.getOrNull(0) ?: "",
          map[id]?.getOrNull(1) ?: ""
        )
        else -> (map[id] ?: listOf(""))
      }

      val vArr = Arguments.createArray()
      values.forEach { vArr.pushString(it) }
      obj.putArray("value", vArr)

      arr.pushMap(obj)
    }

    return arr
  }

  // Groups DG13 values by the first byte of the INTEGER that opens each SEQUENCE (as two hex digits)
  private fun parseDG13KeyValues(data: ByteArray): Map<String, List<String>> {
    // Repeated keys append to the same list, so a key seen in two sequences keeps the values of
    // both in the order they were read.
    val result = LinkedHashMap<String, MutableList<String>>()

    // Searches depth-first and stops at the first node that decodes as text, so the children of a
    // text node are never searched; primitive nodes that are not text add nothing.
    fun collectTexts(node: TLV): List<String> {
      val text = tryDecodeText(node.tag and 0xFF, node.value)
      if (text != null) return listOf(text)
      val kids = node.children ?: return emptyList()
      val texts = mutableListOf<String>()
      for (c in kids) texts.addAll(collectTexts(c))
      return texts
    }

    // Only a SEQUENCE whose first child is an INTEGER makes a key. Example: INTEGER value 0x0A
    // gives "0A". Recursion still enters every child, so nested sequences that match are recorded
    // as well.
    fun visit(node: TLV) {
      val kids = node.children
      if ((node.tag and 0xFF) == 0x30 && !kids.isNullOrEmpty()) {
        val first = kids.first()
        if ((first.tag and 0xFF) == 0x02 && first.value.isNotEmpty()) {
          val key = String.format("%02X", first.value[0].toInt() and 0xFF)
          val values = mutableListOf<String>()
          for (c in kids.drop(1)) values.addAll(collectTexts(c))
          // The placeholder keeps the key present even when the sequence holds no text.
          if (values.isEmpty()) values.add("")
          result.getOrPut(key) { mutableListOf() }.addAll(values)
        }
      }
      node.children?.forEach { visit(it) }
    }

    // A malformed element makes readTLV throw out of this loop; readPassport catches that and
    // leaves out all DG13 output.
    var o = 0
    while (o < data.size) {
      val (node, adv) = readTLV(data, o)
      o += adv
      visit(node)
    }
    return result
  }

  /**
   * On success triedInfo holds the label that worked; on failure it holds every label tried,
   * joined by " | ".
   */
  private data class BacAttemptResult(
    val ok: Boolean,
    val triedInfo: String,
    val lastError: String?
  )

  private fun argsMap(block: WritableMap.() -> Unit): WritableMap =
    Arguments.createMap().apply(block)

  /**
   * Uppercases, drops spaces and every character that is not a letter, digit or '<', then cuts or
   * pads to nine characters. Example: "ab 12" becomes "AB12<<<<<" and "1234567890" becomes
   * "123456789".
   */
  private fun padDocTo9WithChevrons(input: String): String {
    val up = input.uppercase().replace(" ", "")
    val s = up.filter { it.isLetterOrDigit() || it == '<' }
    return if (s.length >= 9) s.substring(0, 9) else s.padEnd(9, '<')
  }

  /** Chuẩn hoá ngày -> YYMMDD */
  private fun normDateToYYMMDD(raw: String?): String {
    // A null or blank date gives an empty string.
    if (raw.isNullOrBlank()) return ""
    var digits = raw.filter { it.isDigit() }
    // Eight digits keep the last six, so "19900115" becomes "900115", and six digits stay as they
    // are. Other counts go to the separator split: "1990-01-5" has seven digits, splits into 1990,
    // 01 and 5, and gives "90"+"01"+"05" = "900105". Fewer than six digits without three parts are
    // padded with leading zeros, so "123" becomes "000123".
    when (digits.length) {
      8 -> digits = digits.substring(2, 8)
      6 -> {}
      else -> {
        val parts = raw.split(*charArrayOf('-', '/', '.', ' ')).filter { it.isNotBlank() }
        digits = when {
          parts.size == 3 -> {
            val y = parts[0].filter { it.isDigit() }
            val m = parts[1].filter { it.isDigit() }.padStart(2, '0')
            val d = parts[2].filter { it.isDigit() }.padStart(2, '0')
            if (y.length == 4) y.substring(2, 4) + m + d else (y + m + d).take(6)
          }
          digits.length >= 6 -> digits.take(6)
          else -> digits.take(6).padStart(6, '0')
        }
      }
    }
    return digits
  }

  /**
   * Every candidate shares the same normalized dates and differs only in how the document number
   * was cleaned. The LinkedHashSet removes duplicate variants but keeps their first order.
   * Example: "B 1234567" gives "B1234567<" from every variant, so only one candidate is returned.
   * Each label records the exact strings used, for error reports.
   */
  private fun buildBACKeyCandidates(
    documentNumber: String?,
    dateOfBirth: String?,
    dateOfExpiry: String?
  ): List<Pair<String, BACKey>> {
    val dob = normDateToYYMMDD(dateOfBirth)
    val doe = normDateToYYMMDD(dateOfExpiry)

    val raw = documentNumber ?: ""
    val rawUp = raw.uppercase().replace(" ", "")
    val onlyAlnum = rawUp.filter { it.isLetterOrDigit() }
    val keepChevrons = rawUp.filter { it.isLetterOrDigit() || it == '<' }

    fun pad9(s: String) = padDocTo9WithChevrons(s)
    fun first9Keep(s: String) = if (s.length >= 10) pad9(s.substring(0, 9)) else pad9(s)

    val docVariants = listOf(
      first9Keep(keepChevrons),
      first9Keep(keepChevrons),
      pad9(onlyAlnum),
      first9Keep(rawUp),
      pad9(rawUp)
    ).filter { it.isNotBlank() }.toCollection(LinkedHashSet())

    val out = mutableListOf<Pair<String, BACKey>>()
    for (doc in docVariants) {
      out += "doc=$doc,dob=$dob,doe=$doe" to BACKey(doc, dob, doe)
    }
    return out
  }

  private fun tryDoBACWithCandidates(
    service: PassportService,
    candidates: List<Pair<String, BACKey>>
  ): BacAttemptResult {
    val tried = mutableListOf<String>()
    var lastErr: String? = null
    // All keys are tried in turn on the same PassportService. Only the first accepted key is kept,
    // with its label stored for the result, and each failure replaces lastErr, so only the last
    // error is reported.
    for ((label, key) in candidates) {
      tried += label
      try {
        service.doBAC(key)
        selectedBACKey = key
        lastTriedLabel = label
        return BacAttemptResult(true, label, null)
      } catch (e: Exception) {
        lastErr = (e::class.java.simpleName + ": " + (e.message ?: "")).trim()
      }
    }
    return BacAttemptResult(false, tried.joinToString(" | "), lastErr)
  }
  private var lastTriedLabel: String? = null

  /**
   * Reader mode can only be turned off while an activity is present, but the scan state is cleared
   * either way.
   */
  private fun disableReader() {
    val act = reactCtx.currentActivity
    if (act != null) {
      nfcAdapter?.disableReaderMode(act)
    }
    clearScanState()
  }

  /** Ends a scan that still waits for a card as cancelled, then turns the reader off. */
  private fun cancelScan() {
    // When no scan is pending, the ?. skips the resolve and only the reader is turned off.
    promise?.resolve(
      argsMap {
        putBoolean("ok", false)
        putString("message", "Đã huỷ quét NFC.")
        putString("rawError", "Quét NFC đã bị huỷ.")
      }
    )
    disableReader()
  }

  private fun clearScanState() {
    promise = null
    selectedBACKey = null
    candLabelsAndKeys = emptyList()
    lastTriedLabel = null
  }

  /**
   * React Native's NativeEventEmitter calls this and removeListeners; events are sent whether or
   * not anyone listens.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // no-op
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // no-op
  }

  /**
   * The caller's promise gets true whether or not a scan was pending; the scan's own promise gets
   * the cancelled result.
   */
  @ReactMethod
  fun cancelNfc(promise: Promise) {
    cancelScan()
    promise.resolve(true)
  }

  @ReactMethod
  fun scanNfc(params: ReadableMap, promise: Promise) {
    val adapter = nfcAdapter
    if (adapter == null || !adapter.isEnabled) {
      promise.resolve(
        argsMap {
          putBoolean("ok", false)
          putString("message", "Thiết bị không hỗ trợ NFC hoặc NFC đang tắt.")
          putString("rawError", "Thiết bị không hỗ trợ NFC.")
        }
      )
      return
    }

    // Missing keys become empty strings and go on to the normalization in buildBACKeyCandidates.
    val documentNumber = params.getString("documentNumber") ?: ""
    val dateOfBirth = params.getString("dateOfBirth") ?: ""
    val dateOfExpiry = params.getString("dateOfExpiry") ?: ""

    // The old scan must be cancelled before the new promise is stored; otherwise cancelScan would
    // resolve the new promise as cancelled.
    cancelScan()
    candLabelsAndKeys = buildBACKeyCandidates(documentNumber, dateOfBirth, dateOfExpiry)
    this.promise = promise

    val act = reactCtx.currentActivity
      ?: run {
        promise.reject("NO_ACTIVITY", "Không có activity đang chạy.")
        return
      }

      val options = Bundle().apply {
        // The presence check interval is in milliseconds.
        putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
      }

      // ✅ Gửi progress bắt đầu
      sendProgress(0, "waiting", "Đang chờ áp thẻ NFC")

      // Only NFC-A and NFC-B cards are polled. The NDEF check is skipped, so the tag goes straight
      // to onTagDiscovered, which is this instance.
      adapter.enableReaderMode(
        act,
        this,
        NfcAdapter.FLAG_READER_NFC_A
          or NfcAdapter.FLAG_READER_NFC_B
          or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
          or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
        options
      )
  }

  /**
   * Reader mode calls this off the main thread. p is held locally so that the reply still reaches
   * this scan's caller after disableReader clears the field.
   */
  override fun onTagDiscovered(tag: Tag) {
    val p = promise ?: return
    sendProgress(12, "tag_discovered", "Đã nhận thẻ NFC")

    val isoDep = IsoDep.get(tag) ?: run {
        p.resolve(
          argsMap {
            putBoolean("ok", false)
            putString("message", "Lỗi quét NFC")
            putString("rawError", "Không phải thẻ ISO-DEP.")
          }
        )
        disableReader()
        return
    }

    // Card I/O blocks, so it runs on IO. Any exception from readPassport becomes an ok=false
    // result on Main, and the finally block closes the connection on every path.
    CoroutineScope(Dispatchers.IO).launch {
      try {
        readPassport(isoDep, p)
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          sendProgress(0, "failed", "Quét thẻ thất bại")
          p.resolve(
            argsMap {
              putBoolean("ok", false)
              putString("message", "Quét thẻ NFC thất bại..")
              putString("rawError", e.message ?: "Lỗi không xác định")
            })
            disableReader()
        }
      } finally {
        try { isoDep.close() } catch (_: Exception) {}
      }
    }
  }

  /**
   * Each stage sends a rising progress value, from 22 to 100. Every failure path resolves p on
   * Main, turns the reader off and returns, so the promise is resolved once.
   */
  private suspend fun readPassport(isoDep: IsoDep, p: Promise) {
    sendProgress(22, "connecting", "Đang kết nối chip")
    isoDep.connect()
    val ps = PassportService(IsoDepCardService(isoDep), PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, 224, false, false)
    ps.open()
    // The false argument tells JMRTD that PACE has not been performed before the applet is
    // selected.
    ps.sendSelectApplet(false)

    sendProgress(34, "authenticating", "Đang xác thực BAC")

    // BAC
    if (candLabelsAndKeys.isEmpty()) {
      withContext(Dispatchers.Main) {
        p.resolve(
          argsMap {
            putBoolean("ok", false)
            putString("message", "Quét thẻ NFC thất bại")
            putString("rawError", "Thiếu khoá BAC (MRZ).")
          }
        )
        disableReader()
      }
      return
    }

    // doBAC exceptions are caught inside tryDoBACWithCandidates, so a wrong key comes back as
    // ok=false with the labels tried.
    val bacAttempt = tryDoBACWithCandidates(ps, candLabelsAndKeys)

    if (!bacAttempt.ok) {
      withContext(Dispatchers.Main) {
        p.resolve(
          argsMap {
            putBoolean("ok", false)
            putString("message", "Quét thẻ NFC thất bại.")
            putString(
                "rawError",
                StringBuilder().apply {
                    append("BAC/PACE thất bại. Đã thử: ${bacAttempt.triedInfo}")
                    if (!bacAttempt.lastError.isNullOrBlank()) append(". Lỗi cuối: ${bacAttempt.lastError}")
                }.toString()
            )
          }
        )
        disableReader()
      }
      return
    }

    sendProgress(52, "reading_dg1", "Đang đọc thông tin MRZ")

    // Read DG1 / SOD / DG2
    val dg1 = DG1File(ps.getInputStream(PassportService.EF_DG1))

    sendProgress(62, "reading_sod", "Đang đọc dữ liệu xác thực")

    val sod = SODFile(ps.getInputStream(PassportService.EF_SOD))

    var dg2Base64: String? = null
    var dg2Mime: String? = null
    // "unknown" remains when DG2 cannot be read or the hash step throws.
    var dg2HashValid: String = "unknown"

    sendProgress(74, "reading_dg2", "Đang đọc ảnh chân dung")

    try {
        val dg2 = DG2File(ps.getInputStream(PassportService.EF_DG2))
        val infos = dg2.faceInfos
        // Only the first image of the first face record is returned.
        if (!infos.isNullOrEmpty() && !infos[0].faceImageInfos.isNullOrEmpty()) {
            val image = infos[0].faceImageInfos.first()
            dg2Mime = image.mimeType
            val bytes = image.imageInputStream.use { it.readBytes() }
            dg2Base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        val hashes = sod.dataGroupHashes
        val algo = when {
        sod.digestAlgorithm.equals("SHA-256", true) -> "SHA-256"
        sod.digestAlgorithm.equals("SHA-1", true) -> "SHA-1"
        else -> sod.digestAlgorithm
    }

    // The DG2 bytes are hashed with the SOD's digest algorithm and compared with SOD entry 2; a
    // missing entry counts as "false".
    val digest = MessageDigest.getInstance(algo).digest(dg2.encoded)
    val eqHash = hashes[2]?.contentEquals(digest) ?: false
    dg2HashValid = if (eqHash) "true" else "false"

    } catch (_: Exception) {}

    sendProgress(86, "reading_dg13", "Đang đọc thông tin CCCD")

    // DG13 raw
    var dg13Map: WritableMap? = null
    var dg13FieldsArr: WritableArray? = null

    // DG13 is returned three ways: raw Base64, a full TLV tree and the numbered fields. Any error
    // here leaves all of them out while the scan still succeeds.
    try {
      val dg13 = ps.getInputStream(PassportService.EF_DG13).readBytes()
      val base64 = Base64.encodeToString(dg13, Base64.NO_WRAP)
      val tlvArray = Arguments.createArray()
      var o = 0
      while (o < dg13.size) {
        val (node, adv) = readTLV(dg13, o)
        tlvArray.pushMap(tlvToWritable(node))
        o += adv
      }
      val valuesMap = parseDG13KeyValues(dg13)
      dg13FieldsArr = buildDG13FieldsArray(valuesMap)
      dg13Map = Arguments.createMap().apply {
        putString("base64", base64)
        putArray("tlv", tlvArray)
        putInt("elements", tlvArray.size())
      }
    } catch (_: Exception) {
      // bỏ qua nếu không đọc được DG13
    }

    // The MRZ name fields use '<' as filler, so it is replaced with spaces and the result is
    // trimmed.
    val mrz = dg1.mrzInfo

    val res = Arguments.createMap().apply {
      putString("dg1Base64", Base64.encodeToString(dg1.encoded, Base64.NO_WRAP))
      putString("sodBase64", Base64.encodeToString(sod.encoded, Base64.NO_WRAP))
      dg2Base64?.let {
        putString("dg2Base64", it)
        putString("dg2MimeType", dg2Mime ?: "application/octet-stream")
      }
      putString("dg2HashValid", dg2HashValid)
      putMap("mrz", Arguments.createMap().apply {
        putString("documentNumber", mrz.documentNumber)
        putString("dateOfBirth", mrz.dateOfBirth)
        putString("dateOfExpiry", mrz.dateOfExpiry)
        putString("firstName", mrz.secondaryIdentifier?.replace("<", " ")?.trim())
        putString("lastName", mrz.primaryIdentifier?.replace("<", " ")?.trim())
        putString("nationality", mrz.nationality)
        putString("gender", mrz.gender?.toString())
      })
      // chipAccess is always "BAC", since no other access path is run. bacVariantUsed names the
      // candidate that opened the chip.
      putString("chipAccess", "BAC")
      if (selectedBACKey != null) {
        putString("bacVariantUsed", lastTriedLabel ?: "")
      }
      dg13Map?.let { putMap("dg13", it) }
      dg13FieldsArr?.let { putArray("dg13Fields", it) }
    }

    // The success reply and disableReader run on Main, and disableReader clears the scan state for
    // the next scanNfc.
    withContext(Dispatchers.Main) {
        sendProgress(100, "completed", "Quét thẻ thành công")
        res.putBoolean("ok", true)
        res.putString("message", "Quét thẻ thành công.")
        p.resolve(res)
        disableReader()
    }
  }

  /**
   * Returns the node and the number of bytes it used. A multi-byte tag keeps the first byte in the
   * high bits and the 7-bit-group number below it. Example: bytes 5F 81 01 give number (1 shl 7)
   * or 1 = 0x81 and tag 0x5F81.
   */
  private fun readTLV(data: ByteArray, start: Int = 0): Pair<TLV, Int> {
    var i = start
    if (i >= data.size) throw IllegalArgumentException("Out of range")

    // Tag
    val b = data[i].toInt() and 0xFF
    var tag = b
    var consumed = 1
    if ((b and 0x1F) == 0x1F) {
      // multi-byte tag
      var t = 0
      while (true) {
        if (i + consumed >= data.size) throw IllegalArgumentException("Invalid TLV tag")
        val nb = data[i + consumed].toInt() and 0xFF
        t = (t shl 7) or (nb and 0x7F)
        consumed++
        if ((nb and 0x80) != 0x80) break
      }
      tag = (tag shl 8) or t
    }
    i += consumed

    // Length
    if (i >= data.size) throw IllegalArgumentException("Invalid TLV length")
    val lb = data[i].toInt() and 0xFF
    i++
    var length: Int
    // In long form the low seven bits give the count of big-endian length bytes. Example: 82 01 2C
    // gives length 300. A lone 0x80 gives length 0.
    if ((lb and 0x80) != 0) {
      val num = lb and 0x7F
      length = 0
      repeat(num) {
        if (i >= data.size) throw IllegalArgumentException("Invalid TLV length bytes")
        length = (length shl 8) or (data[i].toInt() and 0xFF)
        i++
      }
    } else {
      length = lb
    }

    // Value
    if (i + length > data.size) throw IllegalArgumentException("Invalid TLV value length")
    val value = data.copyOfRange(i, i + length)
    i += length

    // Children nếu constructed
    val children = if ((b and 0x20) != 0) {
      val list = mutableListOf<TLV>()
      var k = 0
      while (k < value.size) {
        val (child, adv) = readTLV(value, k)
        list += child
        k += adv
      }
      list
    } else null

    val node = TLV(tag, length, value, children)
    return node to (i - start)
  }

  /**
   * tagHex has no zero padding, so tag 0x02 prints as "2". valueHex is cut to 512 characters,
   * which is 256 bytes.
   */
  private fun tlvToWritable(node: TLV): WritableMap = Arguments.createMap().apply {
    putString("tagHex", String.format("%X", node.tag))
    putInt("length", node.length)
    // OID (0x06) -> decode
    if ((node.tag and 0xFF) == 0x06) {
        putString("oid", decodeOID(node.value))
    }
    // Text (UTF8=0x0C, PrintableString=0x13, IA5String=0x16, BMPString=0x1E)
    val tText = tryDecodeText(node.tag and 0xFF, node.value)
    if (tText != null) putString("text", tText)
    // Luôn đưa hex (giới hạn 512 ký tự)
    putString("valueHex", bytesToHex(node.value).take(512))
    node.children?.let { kids ->
      val arr = Arguments.createArray()
      for (c in kids) arr.pushMap(tlvToWritable(c))
      putArray("children", arr)
    }
  }

  /**
   * The first byte holds two arcs as 40*a+b, and later arcs are 7-bit groups ended by a byte whose
   * high bit is clear. Example: 2A 86 48 gives 1, 2, then (6 shl 7) or 0x48 = 840, so the result
   * is "1.2.840". A last group with no end byte is dropped.
   */
  private fun decodeOID(bytes: ByteArray): String {
    if (bytes.isEmpty()) return ""
    val first = bytes[0].toInt() and 0xFF
    val parts = mutableListOf(first / 40, first % 40)
    var acc = 0
    for (i in 1 until bytes.size) {
        val b = bytes[i].toInt() and 0xFF
        acc = (acc shl 7) or (b and 0x7F)
        if ((b and 0x80) == 0) {
            parts.add(acc)
            acc = 0
        }
    }
    return parts.joinToString(".")
  }

  private fun tryDecodeText(tag: Int, value: ByteArray): String? {
    val s = when (tag and 0xFF) {
        0x0C -> String(value, Charsets.UTF_8) // UTF8String
        0x13, 0x16 -> String(value, Charsets.US_ASCII) // Printable/IA5
        // A BMPString with an odd byte count cannot be UTF-16, so it counts as not text.
        0x1E -> if (value.size % 2 == 0) String(value, Charsets.UTF_16BE) else null // BMPString
        else -> null
    }
    // A value that is only whitespace counts as not text, so collectTexts skips it.
    val text = s?.trim()
    return if (text.isNullOrEmpty()) null else text
  }

  private fun bytesToHex(data: ByteArray): String =
    data.joinToString("") { "%02X".format(it) }

    /**
     * A scan cancelled on pause is not restarted here; JS must call scanNfc again.
     */
    override fun onHostResume() {
    // Có thể bỏ trống
    }

    override fun onHostPause() {
        // Reader mode only works for a resumed activity, so a pending scan is ended as cancelled
        // when the host pauses.
        cancelScan()
    }

    override fun onHostDestroy() {
        cancelScan()
    }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      // Không dùng
    }

  override fun onNewIntent(intent: Intent) {
      // Không dùng
    }
}
