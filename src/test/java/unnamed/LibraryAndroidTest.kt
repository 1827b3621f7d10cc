/*
 * Runs EditorUtils helpers that need Android classes or JCA security providers under Robolectric,
 * checking the exact results each one gives. The covered helpers replace a span on a
 * SpannableStringBuilder, read a system property, resolve a DataStore file, resolve and attach a
 * typeface span, pick a DEM helper, and build a CMAC. The CMAC check runs the published AES-CMAC
 * vectors against both implementations that createCmac can return. To get the second
 * implementation, it takes the Conscrypt provider out of the JCA provider list and puts it back in
 * a finally block, so later tests see Conscrypt registered again.
 */
package unnamed

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.test.core.app.ApplicationProvider
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.util.SecretBytes
import org.conscrypt.Conscrypt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.GeneralSecurityException
import java.security.Security
import unnamed.EditorUtils.Companion as U

@RunWith(RobolectricTestRunner::class)
class LibraryAndroidTest {
    @Test
    fun setSpanReplacing() {
        val text = SpannableStringBuilder("hello world")
        val overlapping = StyleSpan(Typeface.BOLD)
        val otherFlags = StyleSpan(Typeface.BOLD)
        text.setSpan(overlapping, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(otherFlags, 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // This bold span has the same range and flags as the italic one added next, so that call
        // replaces it. overlapping stays because it covers only 0..3, and otherFlags stays because
        // its flags are INCLUSIVE_INCLUSIVE, even though its range matches.
        U.setSpanReplacing(text, StyleSpan(Typeface.BOLD), 0, 5)
        val last = StyleSpan(Typeface.ITALIC)
        U.setSpanReplacing(text, last, 0, 5)
        val spans = text.getSpans(0, 11, StyleSpan::class.java)
        assertEquals(setOf(overlapping, otherFlags, last), spans.toSet())
        // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE (0x21), so setSpanReplacing attaches with
        // exclusive flags.
        assertEquals(33, text.getSpanFlags(last))
    }

    @Test
    fun systemPropertyAndDataStoreFile() {
        // Under Robolectric the property reads "35"; the plain JUnit run in LibraryCallsTest
        // expects null for the same key.
        assertEquals("35", U.getSystemProperty("ro.build.version.sdk"))
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The name keeps its subfolder and is resolved under filesDir/datastore.
        assertEquals(File(context.filesDir, "datastore/user/prefs.pb"), U.getDataStoreFile(context, "user/prefs.pb"))
    }

    @Test
    fun typefaceSpan() {
        val resolved = mutableListOf<List<Any?>>()
        // The resolver logs each call's arguments and always answers Typeface.SERIF, so the
        // attached span can be checked by identity.
        val resolver = TypefaceResolver { family, weight, style, synthesis -> resolved += listOf(family, weight, style, synthesis); Typeface.SERIF }
        val text = SpannableString("abcdef")
        // An empty SpanStyle reaches the resolver as null family, Normal weight, style 0 and
        // synthesis All, as resolved[0] shows.
        ComposeContentLambda(text, resolver, 10.toByte()).invoke(SpanStyle(), 1, 4)
        val serif = FontFamily("serif")
        ComposeContentLambda(text, resolver, 10.toByte()).invoke(SpanStyle(serif, FontWeight.Bold, FontStyle(1), FontSynthesis(0)), 2, 3)
        assertEquals(listOf(null, FontWeight.Normal, FontStyle(0), FontSynthesis(FontSynthesis.All)), resolved[0])
        assertEquals(listOf(serif, FontWeight.Bold, FontStyle(1), FontSynthesis(0)), resolved[1])
        // getSpans(1, 4) also returns the 2..3 span because it overlaps, so the span starting at 1
        // is picked out.
        val span = text.getSpans(1, 4, CustomTypefaceSpan::class.java).single { text.getSpanStart(it) == 1 }
        assertSame(Typeface.SERIF, span.typeface)
        assertEquals(4, text.getSpanEnd(span))
        assertEquals(Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, text.getSpanFlags(span))
    }

    /**
     * Each two-digit chunk is parsed as an unsigned value and then narrowed, so "bb" gives 187,
     * which becomes the byte -69.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    // RFC 4493, section 4: key 2b7e1516..., messages of 0, 16, 40 and 64 bytes.
    private val rfcMessage = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e5130c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710")
    private val rfcMacs = mapOf(0 to "bb1d6929e95937287fa37d129b756746", 16 to "070a16b46b4d4144f79bdd9dd04a287c",
        40 to "dfa66747de9ae63030ca32611497c827", 64 to "51f0bebf7e3b9d92fc49741779363cfe")

    /**
     * copyOf(length) takes a prefix of the message (length 0 gives an empty array), and verifyMac
     * passes by not throwing.
     */
    private fun checkRfcVectors(mac: MacPrimitive) = rfcMacs.forEach { (length, expected) ->
        val data = rfcMessage.copyOf(length)
        assertArrayEquals(hex(expected), mac.computeMac(data))
        mac.verifyMac(hex(expected), data)
    }

    @Test
    fun crypto() {
        // The parameters' type picks the helper: Secondary and Tertiary share one helper class,
        // and a bare name has no match and throws with that name in the message.
        assertTrue(U.createDemHelper(EncryptionParameters(PrimaryDemParameters())) is PrimaryDemHelper)
        assertTrue(U.createDemHelper(EncryptionParameters(SecondaryDemParameters())) is SharedDemHelper)
        assertTrue(U.createDemHelper(EncryptionParameters(TertiaryDemParameters())) is SharedDemHelper)
        assertEquals("Unsupported DEM parameters: AES-SIV",
            assertThrows(GeneralSecurityException::class.java) { U.createDemHelper(EncryptionParameters("AES-SIV")) }.message)

        val key = CmacKey(SecretBytes.copyFrom(hex("2b3f4c92420bce57e3989dce43c2c7c5"), InsecureSecretKeyAccess.get()))
        // Conscrypt offers AESCMAC, so the fallback pair is built; without it the software CMAC is.
        val conscrypt = Security.getProvider("Conscrypt") ?: Conscrypt.newProvider().also { Security.insertProviderAt(it, 1) }
        val fallback = U.createCmac(key)
        assertTrue(fallback is FallbackCmac)
        checkRfcVectors(fallback)
        // With the provider gone by name, createCmac finds no AESCMAC and builds SoftwareCmac.
        Security.removeProvider(conscrypt.name)
        try {
            val software = U.createCmac(key)
            assertTrue(software is SoftwareCmac)
            checkRfcVectors(software)
            // The zero tag differs from the expected tag for the empty message, and verifyMac
            // reports the mismatch by throwing GeneralSecurityException.
            assertThrows(GeneralSecurityException::class.java) { software.verifyMac(ByteArray(16), ByteArray(0)) }
        } finally {
            // Runs even when an assertion fails, so Conscrypt is back in the list, at position 1,
            // for later tests.
            Security.insertProviderAt(conscrypt, 1)
        }
    }
}
