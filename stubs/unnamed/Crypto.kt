// Stand-in for Tink internals (DEM choice, CMAC key access and CMAC primitives), handing the AES-CMAC work to Tink.
package unnamed

import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.Mac
import com.google.crypto.tink.SecretKeyAccess
import com.google.crypto.tink.internal.ConscryptUtil
import com.google.crypto.tink.subtle.PrfAesCmac
import com.google.crypto.tink.subtle.PrfMac
import com.google.crypto.tink.util.SecretBytes
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.Provider
import javax.crypto.spec.SecretKeySpec

interface MacPrimitive : Mac

class EncryptionParameters(val demParameters: Any)

class PrimaryDemParameters

class SecondaryDemParameters

class TertiaryDemParameters

interface DemHelper

class PrimaryDemHelper(val parameters: PrimaryDemParameters) : DemHelper

// One helper type for secondary and tertiary parameters.
class SharedDemHelper private constructor(val parameters: Any) : DemHelper {
    constructor(parameters: SecondaryDemParameters) : this(parameters as Any)
    constructor(parameters: TertiaryDemParameters) : this(parameters as Any)
}

class CmacKey(val keyBytes: SecretBytes)

object SecretAccess {
    val granted: SecretKeyAccess = InsecureSecretKeyAccess.get()
}

object SecurityProviders {
    // The installed Conscrypt provider (GmsCore_OpenSSL, AndroidOpenSSL or Conscrypt), or null.
    fun conscrypt(): Provider? = ConscryptUtil.providerOrNull()
}

// AES-CMAC with a 16-byte tag, computed by Tink.
class SoftwareCmac(key: ByteArray) : MacPrimitive, Mac by PrfMac(PrfAesCmac(key), 16)

// AES-CMAC computed by the provider's "AESCMAC" Mac.
class ProviderCmac(key: ByteArray, private val provider: Provider) : MacPrimitive {
    private val keySpec = SecretKeySpec(key, "AES")

    override fun computeMac(data: ByteArray): ByteArray =
        javax.crypto.Mac.getInstance("AESCMAC", provider).run { init(keySpec); doFinal(data) }

    override fun verifyMac(mac: ByteArray, data: ByteArray) {
        if (!MessageDigest.isEqual(mac, computeMac(data))) throw GeneralSecurityException("invalid MAC")
    }
}

// Uses the provider-backed CMAC and falls back to the software one when it fails.
class FallbackCmac(private val software: SoftwareCmac, private val provider: ProviderCmac) : MacPrimitive {
    override fun computeMac(data: ByteArray): ByteArray =
        try { provider.computeMac(data) } catch (e: GeneralSecurityException) { software.computeMac(data) }

    override fun verifyMac(mac: ByteArray, data: ByteArray) =
        try { provider.verifyMac(mac, data) } catch (e: GeneralSecurityException) { software.verifyMac(mac, data) }
}
