// Robolectric shadow of IsoDep that hands each APDU to the chip stand-in laid on the reader.
package chip

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ChipIsoDepShadow : ShadowIsoDep() {
  /**
   * Answers from chip instead of from an NFC tag; a null chip throws.
   */
  @Implementation
  public override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)

  companion object {
    var chip: IdCardChip? = null
  }
}
