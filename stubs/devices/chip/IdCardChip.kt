// Stand-in for a chip ID card (a device): answers APDUs as an ICAO 9303 chip does, with real BAC and
// 3DES secure messaging, over DG1, DG2, DG13 and a SOD built at run time from plain data.
package chip

import net.sf.scuba.data.Gender
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo
import org.jmrtd.protocol.BACProtocol
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.Key
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO

class IdCardChip(
  documentNumber: String,
  dateOfBirth: String,
  dateOfExpiry: String,
  dg13Fields: Map<Int, List<String>>,
) {
  val dg1 = DG1File(
    MRZInfo.createTD1MRZInfo("ID", "VNM", documentNumber, "", dateOfBirth, Gender.FEMALE, dateOfExpiry,
      "VNM", "", "NGUYEN", "THI<AN"),
  ).encoded
  val faceJpeg: ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it)
  }.toByteArray()
  /**
   * The face is a blank 8 by 8 JPEG rather than a holder's photograph.
   */
  val dg2 = DG2File(listOf(FaceInfo(listOf(FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0,
    0, IntArray(3), IntArray(3), FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
    FaceImageInfo.SOURCE_TYPE_UNSPECIFIED, 0, 0, emptyArray(), 8, 8, ByteArrayInputStream(faceJpeg),
    faceJpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG))))).encoded
  val dg13 = tlv(0x6D, dg13Fields.flatMap { (key, values) ->
    tlv(0x30, tlv(0x02, byteArrayOf(key.toByte())) + values.flatMap { tlv(0x0C, it.toByteArray()).asList() })
      .asList()
  }.toByteArray())
  /**
   * Only these four files can be selected; EF.COM, which ICAO 9303 chips carry, answers 6A82 here.
   */
  private val files = mapOf(0x0101 to dg1, 0x0102 to dg2, 0x010D to dg13, 0x011D to sod())

  private val keySeed = BACProtocol.computeKeySeedForBAC(BACKey(documentNumber, dateOfBirth, dateOfExpiry))
  private val random = SecureRandom()
  private var challenge: ByteArray? = null
  private var sessionEnc: Key? = null
  private var sessionMac: Key? = null
  private var ssc = 0L
  private var selected: ByteArray? = null

  fun transceive(apdu: ByteArray): ByteArray {
    if (apdu[0].toInt() and 0x0C == 0x0C) return secureMessaging(apdu)
    return when (apdu[1].toInt() and 0xFF) {
      // Any plain SELECT answers 9000, whatever it names, and ends the session, where an ISO 7816
      // card answers 6A82 for an application it lacks.
      0xA4 -> SW_OK.also { sessionEnc = null }
      0x84 -> random(8).also { challenge = it } + SW_OK
      0x82 -> mutualAuthenticate(apdu.copyOfRange(5, 45))
      else -> SW_NOT_SUPPORTED
    }
  }

  /** A wrong key answers 6300 and keeps the challenge, as the reader sends the command once more. */
  private fun mutualAuthenticate(data: ByteArray): ByteArray {
    val enc = Util.deriveKey(keySeed, Util.ENC_MODE)
    val mac = Util.deriveKey(keySeed, Util.MAC_MODE)
    val cryptogram = data.copyOfRange(0, 32)
    if (!mac(mac, cryptogram).contentEquals(data.copyOfRange(32, 40))) return SW_AUTH_FAILED
    val plain = crypt(Cipher.DECRYPT_MODE, enc, cryptogram)
    val rndIfd = plain.copyOfRange(0, 8)
    val rndIcc = challenge ?: return SW_AUTH_FAILED
    if (!plain.copyOfRange(8, 16).contentEquals(rndIcc)) return SW_AUTH_FAILED
    val keyIcc = random(16)
    val answer = crypt(Cipher.ENCRYPT_MODE, enc, rndIcc + rndIfd + keyIcc)
    val seed = ByteArray(16) { (plain[16 + it].toInt() xor keyIcc[it].toInt()).toByte() }
    sessionEnc = Util.deriveKey(seed, Util.ENC_MODE)
    sessionMac = Util.deriveKey(seed, Util.MAC_MODE)
    ssc = BACProtocol.computeSendSequenceCounter(rndIcc, rndIfd)
    challenge = null
    return answer + mac(mac, answer) + SW_OK
  }

  private fun secureMessaging(apdu: ByteArray): ByteArray {
    val enc = sessionEnc ?: return SW_SM_MISSING
    val macKey = sessionMac!!
    val objects = parse(apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)))
    val do87 = objects[0x87]?.let { tlv(0x87, it) } ?: ByteArray(0)
    val do97 = objects[0x97]?.let { tlv(0x97, it) } ?: ByteArray(0)
    ssc++
    val header = Util.pad(apdu.copyOfRange(0, 4), 8)
    if (!mac(macKey, counter() + header + do87 + do97).contentEquals(objects[0x8E])) {
      sessionEnc = null
      return SW_SM_WRONG
    }
    var data = ByteArray(0)
    var status = SW_OK
    when (apdu[1].toInt() and 0xFF) {
      0xA4 -> {
        val fid = Util.unpad(crypt(Cipher.DECRYPT_MODE, enc, objects.getValue(0x87).let { it.copyOfRange(1, it.size) }))
        selected = files[ByteBuffer.wrap(fid).short.toInt()]
        if (selected == null) status = SW_NOT_FOUND
      }
      0xB0 -> {
        val file = selected ?: ByteArray(0)
        val offset = (apdu[2].toInt() and 0x7F shl 8) or (apdu[3].toInt() and 0xFF)
        val length = (objects[0x97]?.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) } ?: 0).let { if (it == 0) 256 else it }
        if (offset > file.size) status = SW_WRONG_OFFSET
        else data = file.copyOfRange(offset, minOf(file.size, offset + length))
      }
      else -> status = SW_NOT_SUPPORTED
    }
    ssc++
    val body = (if (data.isEmpty()) ByteArray(0) else tlv(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, enc, Util.pad(data, 8)))) +
      tlv(0x99, status)
    return body + tlv(0x8E, mac(macKey, counter() + body)) + status
  }

  private fun sod(): ByteArray {
    val sha = { bytes: ByteArray -> MessageDigest.getInstance("SHA-256").digest(bytes) }
    // Each chip makes a fresh 1024-bit key and a self-signed signer certificate that is valid for
    // one day, where a real document signer certificate is issued by a CSCA.
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
    val name = X500Name("CN=Document Signer, C=VN")
    val tbs = V3TBSCertificateGenerator().apply {
      setSerialNumber(ASN1Integer(1))
      setIssuer(name)
      setSubject(name)
      setStartDate(Time(Date()))
      setEndDate(Time(Date(System.currentTimeMillis() + 86_400_000)))
      setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
      setSignature(algorithm)
    }.generateTBSCertificate()
    val signature = Signature.getInstance("SHA256withRSA").run {
      initSign(keys.private)
      update(tbs.encoded)
      sign()
    }
    val certificate = CertificateFactory.getInstance("X.509").generateCertificate(
      ByteArrayInputStream(DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded),
    ) as X509Certificate
    val hashes = mapOf(1 to sha(dg1), 2 to sha(dg2), 13 to sha(dg13))
    return SODFile("SHA-256", "SHA256withRSA", hashes, keys.private, certificate).encoded
  }

  private fun counter() = ByteBuffer.allocate(8).putLong(ssc).array()

  private fun random(size: Int) = ByteArray(size).also { random.nextBytes(it) }

  private fun mac(key: Key, data: ByteArray): ByteArray = Util.getMac("ISO9797Alg3Mac", key).doFinal(Util.pad(data, 8))

  private fun crypt(mode: Int, key: Key, data: ByteArray): ByteArray =
    Util.getCipher("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

  /** The data objects of a command, by tag; one-byte tags and BER lengths. */
  private fun parse(data: ByteArray): Map<Int, ByteArray> {
    val objects = HashMap<Int, ByteArray>()
    var i = 0
    while (i < data.size) {
      val tag = data[i++].toInt() and 0xFF
      var length = data[i++].toInt() and 0xFF
      if (length > 0x80) {
        val count = length and 0x7F
        length = (0 until count).fold(0) { acc, k -> (acc shl 8) or (data[i + k].toInt() and 0xFF) }
        i += count
      }
      objects[tag] = data.copyOfRange(i, i + length)
      i += length
    }
    return objects
  }

  companion object {
    private val SW_OK = byteArrayOf(0x90.toByte(), 0)
    private val SW_AUTH_FAILED = byteArrayOf(0x63, 0)
    private val SW_SM_MISSING = byteArrayOf(0x69, 0x82.toByte())
    private val SW_SM_WRONG = byteArrayOf(0x69, 0x88.toByte())
    private val SW_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    private val SW_WRONG_OFFSET = byteArrayOf(0x6B, 0)
    private val SW_NOT_SUPPORTED = byteArrayOf(0x6D, 0)

    fun tlv(tag: Int, value: ByteArray): ByteArray {
      val length = when {
        value.size < 0x80 -> byteArrayOf(value.size.toByte())
        value.size < 0x100 -> byteArrayOf(0x81.toByte(), value.size.toByte())
        else -> byteArrayOf(0x82.toByte(), (value.size shr 8).toByte(), value.size.toByte())
      }
      return byteArrayOf(tag.toByte()) + length + value
    }
  }
}
