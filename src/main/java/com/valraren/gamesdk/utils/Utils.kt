/*
 * Gathers the SDK's static helpers: device and app identity lookups, image decoding and resizing,
 * money and date formatting, file-backed AES-GCM encryption, and the login analytics flow. Most
 * state lives outside this class, in SplayPrefHelper and SharedPrefHelper, which these methods
 * read and write under keys that are often prefixed with the userId, such as userId + "_time". The
 * agency and device ids are looked up first in a file under external storage, then in a raw
 * resource or in preferences, and a newly generated device id is written back to both stores.
 * showWelcomeMessage drives the login path: it sets login_method, sends events to AppsFlyer, the
 * Facebook logger and Firebase, then runs the retention check and stamps timeOpenApp.
 * getBundleAppsFlyer and getVisit share timeVisit, so building a bundle also moves the visit clock
 * forward.
 */
package com.valraren.gamesdk.utils

import android.app.Activity
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Telephony
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import com.valraren.gamesdk.IngameButtonDialog
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.widgets.DetailTinTucDialog
import com.valraren.splay.R

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONException
import org.json.JSONObject

/**
 * Every helper except changeLanguage sits in the companion object, so callers use Utils.name()
 * without creating an instance.
 */
class Utils {
    companion object {
        /**
         * Log tag shared by all helpers, taken from the class's simple name.
         */
        internal val TAG = Utils::class.java.simpleName

        /**
         * Public key names for callers; of these, only PIXEL_ID is used here, as the bundle entry
         * that carries the Facebook application id in getBundleAppsFlyer.
         */
        const val AF_ID = "af_id"
        const val DEV_KEY = "dev_key"
        const val EVENT_NAME = "event_name"
        const val PIXEL_ID = "pixel_id"

        /**
         * GCM settings shared by the encrypt and decrypt paths: a 12-byte random IV per message,
         * an 8-byte salt, and a 256-bit key derived with 1000 PBKDF2 rounds.
         */
        private val CIPHER_ALGORITHM = "AES/GCM/NoPadding"
        private val IV_SIZE = 12
        private val PKCS5_SALT_LENGTH = 8
        private val KEY_LENGTH = 256
        private val ITERATION_COUNT = 1000
        private val KEY_SIZE = 32
        /**
         * Joins the Base64 fields of an encrypted string. Base64 output never contains ']', so
         * splitting on it in decryptPbkdf2 cannot cut a field in two.
         */
        private val DELIMITER = "]"
        /**
         * Event name sent to AppsFlyer, the Facebook logger and Firebase on each welcome-back
         * login.
         */
        private val VTC_LOGIN_GAME = "vtc_loginGame"

        /**
         * Cached Firebase instance. It is set at the start of showWelcomeMessage and dereferenced
         * with !! later in that same method, so that order must be kept.
         */
        private var mFirebaseAnalytics: FirebaseAnalytics? = null

        /**
         * Key-derivation algorithm used by deriveKeyPbkdf2: PBKDF2 over HMAC-SHA1.
         */
        const val PBKDF2_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1"
        /**
         * Hashes a random UUID joined with the package name, so each call yields a fresh
         * 32-character lowercase hex string. getDeviceId uses it to create a new device id.
         */
        fun generateRandomString(context: Context): String {
            val random = UUID.randomUUID().toString()
            val nameProject = context.packageName
            return generateHashMD5(random + nameProject)
        }

        /**
         * Returns the MD5 digest as hex. BigInteger(1, digest) reads the bytes as a positive
         * number, and toString(16) drops leading zeros, so a digest whose first byte is 0x0a
         * prints as 31 digits and the loop pads it back to 32. A null input throws at the first
         * line; if MD5 is unavailable, the input itself is returned.
         */
        fun generateHashMD5(data: String?): String {
            var str: StringBuilder = StringBuilder(data!!)
            try {
                val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
                messageDigest.update(data.toByteArray())
                val messageDigestMD5: ByteArray = messageDigest.digest()
                val number: BigInteger = BigInteger(1, messageDigestMD5)
                str = StringBuilder(number.toString(16))
                while (str.length < 32)
                    str.insert(0, "0")
            } catch (exception: NoSuchAlgorithmException) {
                exception.printStackTrace()
            }
            return str.toString()
        }

        /**
         * Reads the com.facebook.sdk.ApplicationId meta-data entry from the app's own manifest.
         * Returns "" when the package has no meta-data bundle or cannot be found.
         */
        fun getFacebookAppId(context: Context): String {
            var appId: String = ""
            try {
                val packageManager = context.packageManager
                val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val bundle: Bundle? = applicationInfo.metaData
                if (bundle != null) appId = bundle.getString("com.facebook.sdk.ApplicationId")!!
            } catch (exception: PackageManager.NameNotFoundException) {
                exception.printStackTrace()
            }
            return appId
        }

        /**
         * Multiplies by the screen density and adds 0.5 before truncating, so the result rounds to
         * the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, hence 5 px.
         */
        fun convertDPToPixels(context: Context, dp: Int): Int {
            val density: Float = context.resources.displayMetrics.density
            return (dp * density + 0.5f).toInt()
        }

        /**
         * Returns the installed versionCode of this app's own package. A missing package surfaces
         * as a RuntimeException rather than as a default value.
         */
        fun getAppVersionCode(context: Context): Int {
            var code: Int = 0
            try {
                val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
                code = info.versionCode
            } catch (exception: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: ${exception}")
            }
            return code
        }

        /**
         * Same lookup for versionName. A null context yields "", and versionName itself may be
         * null, which the nullable return type allows.
         */
        fun getAppVersionName(context: Context?): String? {
            var version: String? = ""
            try {
                if (context != null && context.packageManager != null) {
                    val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
                    version = info.versionName
                }
            } catch (exception: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: ${exception}")
            }
            return version
        }

        /**
         * Returns the name of the network the phone is registered on; a null context yields "".
         */
        fun getCarrier(context: Context?): String? {
            if (context != null) {
                val telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                return telephonyManager.networkOperatorName
            } else return ""
        }
        /**
         * Returns the name of the SIM's provider, which can differ from getCarrier while roaming.
         * A null context throws at the !!.
         */
        fun getOperatorName(context: Context?): String {
            val telephonyManager: TelephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.simOperatorName
        }
        /**
         * Resolves the agency id. It prefers a text file under "/valraren" + packageName on
         * external storage and falls back to the bundled raw resource R.raw.agency. Any failure
         * while reading the resource leaves the id as "".
         */
        fun getAgencyId(context: Context?): String {
            var agencyId: String = ""
            val pathFile: String = "/valraren" + SplayPrefHelper.getInstance(context)!!.packageName + "/agency.txt"
            // readFileFromSDCard returns "" for a missing or unreadable file, and that empty
            // result is what sends control to the resource branch. The file is then read a second
            // time to get the value.
            if (!TextUtils.isEmpty(readFileFromSDCard(pathFile))) {
                Log.i(TAG, "get agencyid from file in sdcard")
                agencyId = readFileFromSDCard(pathFile).trim()
            } else {
                try {
                    val iStream: InputStream = context!!.resources.openRawResource(R.raw.agency)
                    // available() is taken as the full length of the resource, and the single read
                    // below is relied on to fill the buffer in one call.
                    val size = iStream.available()

                    val buffer = ByteArray(size)

                    iStream.read(buffer)
                    iStream.close()

                    // The resource text is decoded as UTF-8 but not trimmed, so any trailing
                    // newline stays part of the id. Only the file branch above trims.
                    agencyId = buffer.toString(Charsets.UTF_8)
                } catch (e: Exception) {
                    try {
                        Log.e(TAG, "Exception " + e.message)
                    } catch (e1: Exception) {
                        Log.e(TAG, "Exception " + e1.message)
                    }

                }
            }
            Log.i(TAG, "agencyId =" + agencyId)
            return agencyId
        }

        /**
         * Reads a text file relative to the external storage root line by line, appending a
         * newline after each line, so callers must trim. A missing file yields "", and an I/O
         * error returns whatever text was read before it.
         */
        private fun readFileFromSDCard(pathFile: String): String {
            Log.i(TAG, "readFileFromSDCard")

            // pathFile starts with '/', and File(parent, child) joins it under the storage root
            // instead of treating it as an absolute path.
            val sdcard = File(Environment.getExternalStorageDirectory().path, pathFile)
            val text = StringBuilder()
            if (sdcard.exists()) {
                try {
                    val br = BufferedReader(FileReader(sdcard))
                    var line: String?
                    do {
                        line = br.readLine()
                        if (line == null) {
                            break
                        } else {
                            text.append(line)
                            text.append('\n')
                        }
                    } while (true)
                    br.close()
                } catch (e: FileNotFoundException) {
                    Log.e(TAG, "FileNotFoundException " + e.message)
                } catch (e: IOException) {
                    Log.e(TAG, "IOException " + e.message)
                }

            } else {
                Log.i(TAG, "file not exist")
            }

            return text.toString()
        }

        /**
         * Formats with the German locale, whose grouping separator is '.' and whose decimal
         * separator is ','. For example, 1234567.5 becomes "1.234.567,5".
         */
        fun formatMoney(money: Double): String {
            val formatter: NumberFormat = NumberFormat.getInstance(Locale.GERMAN)
            val symbols: DecimalFormatSymbols = (formatter as DecimalFormat).getDecimalFormatSymbols()
            symbols.setGroupingSeparator('.')
            return formatter.format(money)
        }

        /**
         * Applies the transform for an EXIF orientation tag. The flip, transpose and transverse
         * cases combine a rotation with a horizontal mirror via postScale, so the mirror is
         * applied after the rotation. NORMAL and unknown tags return the input unchanged.
         */
        fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
            val matrix: Matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> return bitmap
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1.0f, 1.0f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180.0f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix.setRotate(180.0f)
                    matrix.postScale(-1.0f, 1.0f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90.0f)
                    matrix.postScale(-1.0f, 1.0f)
                }
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90.0f)
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90.0f)
                    matrix.postScale(-1.0f, 1.0f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90.0f)
                else -> return bitmap
            }
            // createBitmap can return the source itself, so the source is recycled only when a new
            // bitmap was made. After any transform, the caller must use the returned bitmap and
            // not the input. On OutOfMemoryError the result is null.
            var bmRotated: Bitmap? = null
            try {
                bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                if (bitmap != bmRotated) bitmap.recycle()
            } catch (e: OutOfMemoryError) {
                e.printStackTrace()
            }

            return bmRotated
        }

        /**
         * Decodes the image at fileUri, downsampled toward reqWidth x reqHeight, and returns it as
         * JPEG bytes at quality 80. Returns null when external storage is not mounted, when the
         * data cannot be decoded, or when any exception is thrown; a null fileUri ends up in that
         * catch through the !!.
         */
        @Throws(IOException::class)
        fun getImageAsBytes(ctx: Context, fileUri: Uri?, reqWidth: Int, reqHeight: Int): ByteArray? {
            var fileBytes: ByteArray? = null
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return fileBytes
            }
            try {
                var fis: InputStream? = ctx.contentResolver.openInputStream(fileUri!!)
                // First decode with inJustDecodeBounds=true to check dimensions
                val options = BitmapFactory.Options()
                // The bounds-only pass fills outWidth and outHeight without allocating pixels, and
                // calculateInSampleSize needs those values before the real decode.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(fis, null, options)
                fis?.close()
                // Calculate inSampleSize
                options.inSampleSize = this.calculateInSampleSize(options, reqWidth, reqHeight)
                options.inJustDecodeBounds = false

                // The first decode consumed the stream, so it is reopened for the full decode with
                // the chosen sample size.
                fis = ctx.contentResolver.openInputStream(fileUri)
                val bitmap = BitmapFactory.decodeStream(fis, null, options)
                fis!!.close()

                val baos = ByteArrayOutputStream()
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
                    fileBytes = baos.toByteArray()
                }
            } catch (e: Exception) {
                Log.e(TAG, "getImageAsBytes - Exception = " + e.message)
            }
            return fileBytes
        }

        /**
         * Uses the same two-pass sampled decode as getImageAsBytes but returns the Bitmap itself.
         * Any exception gives null.
         */
        @Throws(IOException::class)
        fun getImageFromUri(ctx: Context, fileUri: Uri?, reqWidth: Int, reqHeight: Int): Bitmap? {
            var bitmap: Bitmap? = null
            if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                return bitmap
            }
            try {
                var fis: InputStream? = ctx.contentResolver.openInputStream(fileUri!!)
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeStream(fis, null, options)
                fis?.close()
                // Calculate inSampleSize
                options.inSampleSize = this.calculateInSampleSize(options, reqWidth, reqHeight)
                options.inJustDecodeBounds = false

                fis = ctx.contentResolver.openInputStream(fileUri)
                bitmap = BitmapFactory.decodeStream(fis, null, options)
                fis!!.close()
                val baos = ByteArrayOutputStream()
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
                }
            } catch (e: Exception) {
                bitmap = null
            }
            return bitmap
        }

        /**
         * The returned value is always a power of two. The local named height holds outHeight and
         * is tested against reqHeight, and the same pairing holds for the other side.
         */
        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1
            // The loop only doubles while both halves still exceed the request, so the decoded
            // image stays at least the requested size on each side. Example: outHeight 3000,
            // outWidth 4000, request 1000x1000 gives halves 1500 and 2000. At 1 both exceed 1000,
            // so the value becomes 2; at 2, 750 is not above 1000, so 2 is returned and the decode
            // is 2000x1500. An image already within the request gets 1.
            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2
                while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        /**
         * Decodes the full image without sampling, recompresses it as JPEG at quality 50, and
         * returns the bytes as single-line Base64 (NO_WRAP). Returns "" when the stream is
         * unavailable or the data is not an image. Only IOException is caught, so a null fileUri
         * throws.
         */
        fun getBase64ImageString(fileUri: Uri?, ctx: Context): String {
            var encodedString = ""
            try {
                val bitmap: Bitmap? = ctx.contentResolver.openInputStream(fileUri!!)?.use { BitmapFactory.decodeStream(it) }
                val baos = ByteArrayOutputStream()
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                    val imageBytes: ByteArray = baos.toByteArray()
                    encodedString = Base64.encodeToString(imageBytes, Base64.NO_WRAP)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return encodedString
        }

        /**
         * Returns a per-install id. It looks first in the external file, then in the DEVICE_ID
         * preference, and otherwise creates a new random hash and stores it in both places, so
         * later reads find the same value. A null context yields "".
         */
        fun getDeviceId(context: Context?): String {
            var deviceId: String = ""
            if (context != null) {
                // This path, "/valraren" joined directly to the package name, must match the
                // folder built in writeToFile(context, body).
                val pathFile: String = "/valraren" + SplayPrefHelper.getInstance(context)!!.packageName + "/c6a84842b.txt"
                if (!TextUtils.isEmpty(readFileFromSDCard(pathFile))) {
                    Log.i(TAG, "get deviceId from file in sdcard")
                    // readFileFromSDCard appends a newline to every line, so the id read from the
                    // file is trimmed.
                    deviceId = readFileFromSDCard(pathFile).trim()
                } else
                    deviceId = SharedPrefHelper.readString(context, "DEVICE_ID", "")
                // Reached only when neither store had a value. Writing both keeps them in step,
                // and writeToFile only logs its I/O errors, so the preference copy still holds the
                // id if the file write fails.
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = generateRandomString(context)
                    SharedPrefHelper.writeString(context, "DEVICE_ID", deviceId)
                    writeToFile(context, deviceId)
                }
            }
            return deviceId
        }

        /**
         * Inputs under 100 characters pass through unchanged. Longer ones lose all whitespace and
         * are cut to 100; for example, 150 characters with 10 spaces become 140, then the first
         * 100. A null input throws at the !!.
         */
        fun standardizeLog(log: String?): String {
            var log: String = log!!
            if (log.length >= 100) {
                // remove all whitespace
                log = log.replace("\\s".toRegex(), "")
                log = log.substring(0, Math.min(log.length, 100))
            }
            return log
        }

        /**
         * Checks the app's private files directory, the same place that writeToFile(fileName,
         * bytes, context) writes to and getStringFromFile reads from.
         */
        private fun fileExists(fileName: String, context: Context?): Boolean {
            val file: File = context!!.getFilesDir()
            val filePath = File(file, fileName)
            return filePath.exists()
        }

        /**
         * Writes the bytes into the app's private files directory with MODE_PRIVATE, replacing any
         * earlier content. I/O failures become a RuntimeException.
         */
        private fun writeToFile(fileName: String, bytesFile: ByteArray, context: Context?) {
            try {
                val outputStream: FileOutputStream
                outputStream = context!!.openFileOutput(fileName, Context.MODE_PRIVATE)
                outputStream.use { it.write(bytesFile) }
            } catch (e: IOException) {
                throw RuntimeException("Couldn't write to " + fileName, e)
            }

        }
        /**
         * Encrypts plaintext under a key derived from a fresh 8-byte salt and stores
         * salt]iv]ciphertext in the named private file, which decrypt(fileName, context) reads
         * back. The returned string comes from a second encrypt call, so it has its own random IV
         * but the same salt and key, and decryptPbkdf2 can decrypt it as well.
         */
        fun encrypt(plaintext: String, fileName: String, context: Context?): String {
            val salt = generateSalt()
            val password = "PBKDF2_PASSWORD_PLACEHOLDER"
            val derivedKey = deriveKeyPbkdf2(salt, password)
            val ciphertext = encrypt(plaintext, derivedKey, salt).toByteArray()
            writeToFile(fileName, ciphertext, context)
            return encrypt(plaintext, derivedKey, salt)
        }

        /**
         * Reads the named private file and decrypts it; a missing or empty file gives "". Content
         * that is not in the three-field form, or that fails the GCM tag check, throws.
         */
        fun decrypt(fileName: String?, context: Context?): String {
            if (TextUtils.isEmpty(getStringFromFile(fileName, context)))
                return ""
            return decryptPbkdf2(getStringFromFile(fileName, context), "PBKDF2_PASSWORD_PLACEHOLDER")
        }

        /**
         * Produces a random salt from SecureRandom. Because each encryption uses a new salt, the
         * same password gives a different key each time, so the salt must travel with the
         * ciphertext.
         */
        fun generateSalt(): ByteArray {
            val random = SecureRandom()
            val salt = ByteArray(PKCS5_SALT_LENGTH)
            random.nextBytes(salt)
            return salt
        }

        /**
         * Stretches the password with PBKDF2-HMAC-SHA1 over ITERATION_COUNT rounds into KEY_LENGTH
         * bits, then rewraps the raw bytes so that the cipher receives a key whose algorithm is
         * AES. Any provider failure becomes a RuntimeException.
         */
        fun deriveKeyPbkdf2(salt: ByteArray?, password: String): SecretKey {
            try {
                val before: Long = System.currentTimeMillis()

                val factory: SecretKeyFactory = SecretKeyFactory.getInstance(PBKDF2_DERIVATION_ALGORITHM);
                val spec: PBEKeySpec = PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH);
                val key: SecretKey = factory.generateSecret(spec);
                return SecretKeySpec(key.getEncoded(), "AES");

            } catch (e: GeneralSecurityException) {
                throw RuntimeException(e);
            }
        }

        /**
         * Encrypts with AES-GCM using a fresh 12-byte IV and a 128-bit tag that doFinal appends to
         * the ciphertext. With a salt, the output is salt]iv]ciphertext; with a null salt it is
         * iv]ciphertext, which has only the two fields that decryptPbkdf2 refuses.
         */
        fun encrypt(plaintext: String, key: SecretKey?, salt: ByteArray?): String {
            try {
                val cipher: Cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                val iv: ByteArray = generateIv(IV_SIZE)
                val ivParams: GCMParameterSpec = GCMParameterSpec(128, iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
                val ciphertext: ByteArray  = cipher.doFinal(plaintext.toByteArray(charset("UTF-8")));
                if (salt != null) {
                    return String.format("%s%s%s%s%s", toBase64(salt), DELIMITER,
                            toBase64(iv), DELIMITER,
                            toBase64(ciphertext));
                }
                return String.format("%s%s%s", toBase64(iv), DELIMITER,
                        toBase64(ciphertext));
            } catch (e: GeneralSecurityException) {
                throw RuntimeException(e);
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e);
            }
        }

        /**
         * Fills length bytes from a new SecureRandom. encrypt calls it for every message, so each
         * message gets its own IV.
         */
        fun generateIv(length: Int): ByteArray {
            val random: SecureRandom = SecureRandom();
            val iv: ByteArray = ByteArray(length);
            random.nextBytes(iv);
            return iv;
        }

        /**
         * Encodes without line breaks, so the encoded fields can be joined on ']' into one line.
         */
        fun toBase64(bytes: ByteArray?): String {
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        /**
         * Reverses toBase64. Malformed input makes Base64.decode throw IllegalArgumentException.
         */
        fun fromBase64(base64: String?): ByteArray {
            return Base64.decode(base64, Base64.NO_WRAP);
        }
        /**
         * Splits salt]iv]ciphertext, rebuilds the key from the stored salt and the password, then
         * runs GCM decryption. Exactly three fields are required; for example, iv]ciphertext
         * splits into two fields and throws IllegalArgumentException.
         */
        fun decryptPbkdf2(ciphertext: String, password: String): String {
            val fields: Array<String> = ciphertext.split(DELIMITER.toRegex()).toTypedArray();
            if (fields.size != 3) {
                throw IllegalArgumentException("Invalid encypted text format");
            }
            val salt: ByteArray = fromBase64(fields[0]);
            val iv: ByteArray = fromBase64(fields[1]);
            val cipherBytes: ByteArray = fromBase64(fields[2]);
            val key: SecretKey = deriveKeyPbkdf2(salt, password);

            return decrypt(cipherBytes, key, iv);
        }

        /**
         * GCM checks the 128-bit tag inside doFinal. A wrong key, a wrong IV or altered ciphertext
         * throws AEADBadTagException, a GeneralSecurityException, which surfaces here as a
         * RuntimeException instead of as garbage text.
         */
        fun decrypt(cipherBytes: ByteArray?, key: SecretKey?,
                    iv: ByteArray?): String  {
            try {
                val cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                val ivParams = GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
                val plaintext = cipher.doFinal(cipherBytes)
                return String(plaintext, charset("UTF-8"))
            } catch (e: GeneralSecurityException ) {
                throw RuntimeException(e)
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
        }

        /**
         * Reads a whole file from the app's private files directory into a UTF-8 string. The
         * buffer is sized to the file length and filled by a single read call. A missing file or a
         * read error leaves "", and the finally block closes the stream in every case; a null
         * fileName throws.
         */
        fun getStringFromFile(fileName: String?, context: Context?): String {
            var result: String = ""
            if (fileExists(fileName!!, context)) {
                var stream: FileInputStream? = null
                try {
                    val file: File = File(context!!.getFilesDir(), fileName)
                    stream = FileInputStream(file)

                    val byteArray = ByteArray(file.length().toInt())
                    stream.read(byteArray)

                    result = byteArray.toString(Charsets.UTF_8)
                } catch (e: FileNotFoundException) {
                    println("File not found" + e)
                } catch (ioe: IOException) {
                    println("Exception while reading file $ioe")
                } finally {
                    // close the streams using close method
                    try {
                        stream?.close()
                    } catch (ioe: IOException) {
                        println("Error while closing stream: $ioe")
                    }

                }
            }
            return result
        }

        /**
         * Runs once a user is logged in. It shows a welcome toast at the top of the screen, built
         * from R.layout.login_msg, may open the in-game image activity, records the login method,
         * and sends the login events. Toasts and layout inflation need the main thread, and a null
         * context or username throws at the !!.
         */
        fun showWelcomeMessage(context: Context?, username: String?) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout: View = inflater.inflate(R.layout.login_msg, null)
            val loginMessage: TextView = layout.findViewById<TextView>(R.id.message)
            val msg: String = context.getString(R.string.welcome_back_msg)
            loginMessage.text = String.format(msg, username)
            val toast: Toast = Toast(context)
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.duration = Toast.LENGTH_SHORT
            toast.view = layout
            toast.show()
            if (SplayPrefHelper.getInstance(context)!!.ingameButton)
                SplayGameSDK.getInstance().showImageActivityWhenLogin()
            // Must run before the event maps below, because both of them read login_method from
            // SplayPrefHelper.
            getLoginMethod(context, username!!)


            // The same method value goes to AppsFlyer as a map and to the Facebook logger as a
            // Bundle. params is reused for Firebase in the non-GTM branch.
            val afProperties: HashMap<String, Any> = HashMap()
            afProperties.put("method", SplayPrefHelper.getInstance(context)!!.login_method)

            AppsFlyerLib.getInstance().logEvent(context, VTC_LOGIN_GAME, afProperties)
            val params: Bundle = Bundle()
            params.putString("method", SplayPrefHelper.getInstance(context)!!.login_method)
            val logger = AppEventsLogger.newLogger(context)
            logger.logEvent(VTC_LOGIN_GAME, params)

            AppsFlyerLib.getInstance().logEvent(context, "af_login", null)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, null)
            // With GTM on, Firebase receives the full tracking bundle. Otherwise it receives only
            // the method, and the same event with afProperties is also posted to the VTC server.
            if (SplayPrefHelper.getInstance(context)!!.useGTM) {
                Log.i(TAG, "mFirebaseAnalytics!!.logEvent")
                // getBundleAppsFlyer reads timeOpenApp before it is updated further down, so
                // "_idts" carries the previous open time. Its getVisit call also moves timeVisit
                // to now.
                mFirebaseAnalytics!!.logEvent(VTC_LOGIN_GAME, getBundleAppsFlyer(context, VTC_LOGIN_GAME, ""))
            } else {
                Log.i(TAG, "sendDataToVTCServer")
                mFirebaseAnalytics!!.logEvent(VTC_LOGIN_GAME, params)
                SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_LOGIN_GAME, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, afProperties)
            }
            // A valueday of 0 compares today's midnight against the day this user was first seen.
            Utils.check_user_retention(context, 0)
            // Stamped after the analytics calls above, so the events sent during this login still
            // carry the previous open time.
            SplayPrefHelper.getInstance(context)!!.timeOpenApp = getLocalTime()
            // Links the OneSignal device to the stored userId; ShowWelcomeMessageHandler receives
            // the outcome.
            OneSignal.setExternalUserId(SplayPrefHelper.getInstance(context)!!.userId, null, ShowWelcomeMessageHandler(context))

        }

        /**
         * Builds the success listener for a user-info request. Only a response with status true
         * and error_code 0 is used. It stores the update time in local seconds and whether an
         * email and a phone are present, under keys prefixed with the userId, then starts the
         * OneSignal task with those flags as 0 or 1. Any exception, including a null deserialized
         * info at the !!, is only printed.
         */
        internal fun onCheckInfoSuccess(context: Context?): Response.Listener<JSONObject> {
            return Response.Listener<JSONObject> { response ->
                Log.i(TAG, response.toString())
                try {
                    val status = response.optBoolean("status")
                    val error_code = response.optInt("error_code")
                    if (status && error_code == 0) {
                        val info: SplayUserInfo? = SplayUserInfo.deserialize(response)

                        // Uses the local wall-clock scale from getLocalTimeSecond, not UTC epoch
                        // seconds.
                        val timeUpdate: Long = Utils.getLocalTimeSecond()
                        val key_user_time: String = info!!.userId + "_time"
                        val key_email: String = info!!.userId + "_email"
                        val key_phone: String = info!!.userId + "_phone"
                        Log.i(TAG, "key_user_time = " + key_user_time)
                        SharedPrefHelper.writeLong(context!!, key_user_time, timeUpdate)
                        var hasEmail: Int = 0
                        if (!TextUtils.isEmpty(info.email)) {
                            hasEmail = 1
                            SharedPrefHelper.writeBoolean(context, key_email, true)
                        } else
                            SharedPrefHelper.writeBoolean(context, key_email, false)

                        var hasPhone: Int = 0
                        if (!TextUtils.isEmpty(info.mobile)) {
                            hasPhone = 1
                            SharedPrefHelper.writeBoolean(context, key_phone, true)
                        } else
                            SharedPrefHelper.writeBoolean(context, key_phone, false)
                        requestOneSignalForEmail(context, hasEmail, hasPhone)

                    } else {
                        Log.e(TAG, "onCheckInfoSuccess - error")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        internal fun requestAccessToken(context: Context?) {
            RequestAccessTokenTask(context).execute()
        }
        /**
         * Passes the email and phone flags, each 0 or 1, as computed in onCheckInfoSuccess.
         */
        private fun requestOneSignalForEmail(context: Context, hasEmail: Int, hasPhone: Int) {
            RequestOneSignalForEmailTask(context, hasEmail, hasPhone).execute()
        }


        /**
         * Classifies the login by username prefix, checked in order: "_fastlogin_" gives
         * guest_account, "_gg" google, "_fb" facebook, and anything else, including an empty name,
         * splay_account. For example, "_gg123" is stored as google.
         */
        private fun getLoginMethod(context: Context, username: String) {
            if (username.startsWith("_fastlogin_")) {
                SplayPrefHelper.getInstance(context)!!.login_method = "guest_account"
            } else if (username.startsWith("_gg")) {
                SplayPrefHelper.getInstance(context)!!.login_method = "google"
            } else if (username.startsWith("_fb")) {
                SplayPrefHelper.getInstance(context)!!.login_method = "facebook"
            } else {
                SplayPrefHelper.getInstance(context)!!.login_method = "splay_account"
            }
        }

        /**
         * Success listener for sendDataToVTCServer. It only logs code, message and data. If any of
         * the three is missing, or code is not an integer, a JSONException is logged instead.
         */
        private fun onSendDataToVTCSuccess(): Response.Listener<JSONObject> {

            return Response.Listener { response ->
                try {
                    val code = response.getInt("code")
                    val message = response.getString("message")
                    val data = response.getString("data")
                    Log.i(TAG, "code = " + code)
                    Log.i(TAG, "message = " + message)
                    Log.i(TAG, "data = " + data)
                    Log.i(TAG, "onResponse")
                } catch (e: JSONException) {
                    Log.e(TAG, "JSONException " + e.message)
                }
            }

        }

        /**
         * The error listeners here only log; no retry or state change follows a failed request.
         */
        private fun onSendDataToVTCError(): Response.ErrorListener {

            return Response.ErrorListener { Log.i(TAG, "onErrorResponse") }
        }

        internal fun onGetInfoError(): Response.ErrorListener {
            return Response.ErrorListener { Log.i(TAG, "onGetInfoError") }
        }

        /**
         * Logs that the OneSignal request succeeded without reading the response body.
         */
        private fun onSendDataOneSignalSuccess(): Response.Listener<JSONObject> {

            return Response.Listener { response ->
                try {
                    Log.i(TAG, "onSendDataOneSignalSuccess")
                } catch (e: Exception) {

                    Log.e(TAG, "JSONException " + e.message)
                }
            }

        }
        private fun onSendDataOneSignalError(): Response.ErrorListener {

            return Response.ErrorListener { Log.i(TAG, "onSendDataOneSignalError") }
        }
        /**
         * Fetches the Google advertising id. The Play services call blocks and must run off the
         * main thread. IOException and GooglePlayServicesNotAvailableException are swallowed
         * silently, and only the repairable exception prints a trace.
         */
        fun getAdvertiserId(context: Context?): String {
            //Get advertise id google
            var adInfo: AdvertisingIdClient.Info? = null
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context!!)

            } catch (e: IOException) {
            } catch (e: GooglePlayServicesNotAvailableException) {
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            }
            return adInfo!!.id!!
        }

        /**
         * Returns true only when there is an active network that reports itself connected. A null
         * context gives false.
         */
        fun isNetworkAvailable(context: Context?): Boolean {
            Log.i(TAG, "#isNetworkAvailable")
            if (context != null) {
                val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
                return activeNetworkInfo != null && activeNetworkInfo.isConnected
            } else return false
        }

        /**
         * Creates "<external root>/valraren<packageName>" if missing and overwrites the file on
         * every call. I/O errors are only logged.
         */
        private fun writeToFile(context: Context, body: String) {
            try {

                val path: String = Environment.getExternalStorageDirectory().toString() + "/valraren" + SplayPrefHelper.getInstance(context)!!.packageName

                // Create the folder.
                val folder: File = File(path)

                // Create the folder if it doesn't exist.
                if (!folder.exists()) {
                    // If the folder still does not exist after this, createNewFile below throws
                    // IOException, which the catch logs.
                    folder.mkdirs()
                }
                Log.i(TAG, "path = " + folder.path)
                val file: File = File(folder, "c6a84842b.txt")
                if (!file.exists())
                    file.createNewFile()
                val stream = FileOutputStream(file)
                stream.write(body.toByteArray())
                stream.close()


            } catch (e: IOException) {
                Log.i(TAG, "#writeToFile#IOException" + e.message)
            }

        }

        /**
         * Opens an SMS composer prefilled with "MID OTP " plus value and addressed to the fixed
         * number in the extras. On KitKat and later it targets the default SMS app with
         * ACTION_SEND; before KitKat it uses ACTION_VIEW with the mms-sms type. In both branches,
         * when no activity can handle the intent, nothing is started and the case is only logged.
         */
        fun sendSMS(context: Context, value: String?) {
            val manager: PackageManager = context.getPackageManager()
            val intent: Intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.i(TAG, "send by application default")
                val appPackageName: String? = Telephony.Sms.getDefaultSmsPackage(context)

                intent = Intent(Intent.ACTION_SEND)
                intent.setType("text/plain")
                intent.putExtra("address", "0000")
                intent.putExtra("sms_body", "MID OTP " + value)

                // With no default SMS app, the intent stays open to any app that handles
                // text/plain sends.
                if (appPackageName != null) {
                    intent.setPackage(appPackageName)
                }
                if (intent.resolveActivity(manager) != null)
                    context.startActivity(intent)
                else
                {
                    Log.d(TAG, "Please check sms application");
                }
            } else {
                Log.i(TAG, "send sms")
                try {
                    intent = Intent(Intent.ACTION_VIEW);
                    intent.setType("vnd.android-dir/mms-sms");
                    intent.putExtra("address", "0000");
                    intent.putExtra("sms_body", "MID OTP " + value);
                    if (intent.resolveActivity(manager)!=null)
                        context.startActivity(intent);
                    else
                    {
                        Log.d(TAG,"Please check sms application");
                    }
                }
                catch (e: Exception) {
                    Log.e(TAG, "sendSMS - Exception" + e.message)
                }

            }
        }


        /**
         * Checks only the type of the active network, not whether it is connected. A null context
         * throws at the !!.
         */
        fun isWifiConnected(context: Context?): Boolean {
            val connManager: ConnectivityManager =
                    context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = connManager.activeNetworkInfo
            return netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI
        }

        /**
         * Inserts the separator every three digits, counting from the right; n is the number of
         * separators needed. The - i term steps over the one character added by each earlier
         * insert. Example: 1234567 with "," gives n = 2. At i=0 the insert is at 7-3=4, giving
         * "1234,567"; at i=1 it is at 8-6-1=1, giving "1,234,567".
         */
        fun convertMoneyToString(money: Long, seperatorString: String): String {

            var moneyString: String = money.toString()
            Log.i(TAG, "moneyString = " + moneyString)
            val n: Int = (moneyString.length - 1) / 3
            for (i in 0 until n) {
                moneyString = Utils.insert(moneyString, seperatorString, moneyString.length - 3 * (i + 1) - i)
            }

            return moneyString
        }

        /**
         * Returns source with insertedString placed before position index; index must lie between
         * 0 and the length of source.
         */
        private fun insert(source: String, insertedString: String, index: Int): String {
            Log.i(TAG, "insert - source = " + source + " insertedString = " + insertedString + " index = " + index)
            Log.i(TAG, "source.substring(index) = " + source.substring(0, index) + " source.substring(source.length - index) = " + source.substring(source.length - index))

            return source.substring(0, index) + insertedString + source.substring(index)
        }

        /**
         * Renders epoch millis as a day/month/year string in the device time zone. The value is
         * formatted with the time and AM/PM, parsed back, and reformatted as dd/MM/yyyy. A parse
         * failure returns "".
         */
        fun getDate(time: Long): String {
            val cal: Calendar = Calendar.getInstance()
            val tz: TimeZone = cal.timeZone
            /* date formatter in local timezone */
            val sdf: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy hh:mm a")
            sdf.timeZone = tz
            val localTime: String = sdf.format(Date(time))
            var date: Date? = Date()
            var formattedDate: String = ""
            try {
                date = sdf.parse(localTime)
                formattedDate = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date)

            } catch (e: ParseException) {
                Log.e(TAG, "ParseException = " + e.message)
            }

            Log.i(TAG, "formattedDate = " + formattedDate)
            return formattedDate
        }
        /**
         * Does the same conversion as getDate but outputs dd-MM-yyyy with dashes.
         */
        fun getDateForDetail(time: Long): String {
            val cal: Calendar = Calendar.getInstance()
            val tz: TimeZone = cal.timeZone
            /* date formatter in local timezone */
            val sdf: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy hh:mm a")
            sdf.timeZone = tz
            val localTime: String = sdf.format(Date(time))
            var date: Date? = Date()
            var formattedDate: String = ""
            try {
                date = sdf.parse(localTime)
                formattedDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date)

            } catch (e: ParseException) {
                Log.e(TAG, "ParseException = " + e.message)
            }

            Log.i(TAG, "formattedDate = " + formattedDate)
            return formattedDate
        }
        /**
         * Adds the default zone's offset at the current instant to UTC millis, so the result reads
         * as local wall-clock time when treated as UTC. At UTC+7 it is 25,200,000 ms ahead of
         * System.currentTimeMillis(). getVisit, getBundleAppsFlyer and showWelcomeMessage store
         * and compare values on this scale.
         */
        fun getLocalTime(): Long {
            val cal: Calendar = Calendar.getInstance()
            val tz: TimeZone = TimeZone.getDefault()
            return cal.timeInMillis + tz.getOffset(cal.timeInMillis)
        }
        /**
         * Returns local midnight of today in epoch millis. Today's date is formatted as dd-MM-yyyy
         * and parsed back, which drops the time of day. Returns 0 if parsing fails.
         */
        fun getTimeForDate(): Long {
            val now: String? = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
            val form: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
            var time: Long = 0
            try {
                val date: Date = form.parse(now)!!
                time = date.time

            } catch (e: Exception) {
                Log.e(TAG, "getTimeForDate#Exception")
            }
            return time
        }
        /**
         * Logs each retention milestone at most once. On the user's first call, today's midnight
         * is saved under userId + "_KEY_RETENTION". On later calls, the days since then, shifted
         * by valueday, select an event name. Constants.ONE_DAY is used as seconds, as the * 1000
         * to milliseconds shows. Example: first seen three midnights ago with valueday 0 gives a
         * 3-day difference, value_day 3, and the event vtc_user_retention_r3.
         */
        fun check_user_retention(context: Context, valueday: Int) {
            var timeset: Long = valueday.toLong() * Constants.ONE_DAY * 1000
            Log.i(TAG, "timeset = " + timeset)
            var time_current: Long = Utils.getTimeForDate() + timeset
            Log.i(TAG, "time_current = " + time_current)
            // remember the first day this user was seen
            if (SharedPrefHelper.readBoolean(context, SplayPrefHelper.getInstance(context)!!.userId + "_check_user_retention", true)) {
                Log.i(TAG, "check_user_retention")
                SharedPrefHelper.writeBoolean(context, SplayPrefHelper.getInstance(context)!!.userId + "_check_user_retention", false)
                SharedPrefHelper.writeLong(context, SplayPrefHelper.getInstance(context)!!.userId + "_KEY_RETENTION", Utils.getTimeForDate())
            }
            val time_retention: Long = SharedPrefHelper.readLong(context, SplayPrefHelper.getInstance(context)!!.userId + "_KEY_RETENTION", 0)
            Log.i(TAG, "time_retention = " + time_retention)
            val value: Long = (time_current - time_retention) / 1000
            Log.i(TAG, "check_user_retention - value = " + value)
            val value_day: Int = ((value / Constants.ONE_DAY).toInt())
            val event: String = getStringRetention(value_day)
            if (!TextUtils.isEmpty(event)) {
                // The once-only flag is keyed by the event name alone, without the userId, so each
                // milestone fires once per install.
                if (SharedPrefHelper.readBoolean(context, event, true)) {
                    SharedPrefHelper.writeBoolean(context, event, false)
                    AnalyticsHelper.logUserRetentionDayEvent(context, event)
                }
            }
        }

        /**
         * Only day counts 1, 3, 7 and 30 map to an event. Any other count, including 0 or 2,
         * returns "", and nothing is logged.
         */
        private fun getStringRetention(value: Int): String {
            when (value) {
                1 -> return "vtc_user_retention_r1"
                3 -> return "vtc_user_retention_r3"
                7 -> return "vtc_user_retention_r7"
                30 -> return "vtc_user_retention_r30"
            }
            return ""

        }
        /**
         * Returns local wall-clock time from getLocalTime, truncated to whole seconds.
         */
        fun getLocalTimeSecond(): Long {
            return Utils.getLocalTime() / 1000
        }
        /**
         * Builds the Vietnamese remaining-time label for an end time given in local seconds. A
         * time of 0 or less gets the fixed label for having no end. Otherwise value is the number
         * of seconds left. Above ONE_DAY the label shows months (30-day blocks) and days, or days
         * and hours when under a month. From ONE_HOUR up to ONE_DAY it shows hours and minutes.
         * Under an hour it uses a fixed label, and at or past the end another fixed label.
         */
        fun getTimeSuKien(time: Long): String {
            var result: String? = ""
            if (time <= 0) {
                result = "Vĩnh viễn"
            } else {
                val value: Long = time - Utils.getLocalTime() / 1000
                // Example: 40 days and 5 hours left gives day 40, month 1 and day_month 10, so
                // months and days are shown and the hours are dropped. Exactly 30 days gives month
                // 1 and day_month 0.
                if (value > Constants.ONE_DAY) {
                    val day: Long = value / Constants.ONE_DAY
                    val month: Long = day / 30
                    val day_month: Long = day % 30
                    val hours: Int = ((value % Constants.ONE_DAY) / Constants.ONE_HOUR).toInt()
                    if (month > 0) {
                        result = "Còn " + month + " Tháng " + day_month + " Ngày"
                    } else if (day_month > 0) {
                        result = "Còn " + day + " Ngày " + hours + " Giờ"
                    }
                } else if (value <= Constants.ONE_DAY && value >= Constants.ONE_HOUR) {
                    result = "Còn " + value / Constants.ONE_HOUR + " Giờ " + value % Constants.ONE_HOUR / 60 + " Phút"
                } else if (value > 0 && value < Constants.ONE_HOUR) {
                    result = "Còn nhỏ hơn 1 Giờ "
                } else
                    result = "Đã kết thúc"

            }
            return result!!
        }
        /**
         * Collects the attribution and tracking fields sent with a Firebase event, mostly read
         * from SplayPrefHelper. A non-empty screenName makes the bundle a screen view: action_name
         * takes the screen name and e_c and e_a are blank. An empty screenName makes it an in-app
         * event named eventname. A null context throws in getOperatorName.
         */
        fun getBundleAppsFlyer(context: Context?, eventname: String?, screenName: String): Bundle {
            val params: Bundle = Bundle()
            Log.i(TAG, "appsFlyerId = " + SplayPrefHelper.getInstance(context)!!.appsFlyerId)

            params.putString(PIXEL_ID, SplayPrefHelper.getInstance(context)!!.facebookApplicationId)
            params.putString("clientIp", SplayPrefHelper.getInstance(context)!!.clientIp)
            params.putString("platform", "android")
            params.putString("wifi", "" + isWifiConnected(context))
            params.putString("operatorName", getOperatorName(context))
            params.putString("carrier", getCarrier(context))
            params.putString("orignalUrl", "https://ads.example/ads/v1/log")
            params.putString("deviceType", Build.MODEL)
            params.putString("osVersion", Build.VERSION.RELEASE)
            params.putString("userAgent", System.getProperty("http.agent"))
            params.putString("httpReferrer", "")
            params.putString("advertisingId", SplayPrefHelper.getInstance(context)!!.googleAdvertising)
            params.putString("accountId", SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("accountName", "VTC_" + SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("agency_id", SplayPrefHelper.getInstance(context)!!.agencyId)
            params.putString("deepLink", "")
            params.putString("eventName", eventname)
            params.putString("eventValue", screenName)

            params.putString("appflyersId", SplayPrefHelper.getInstance(context)!!.appsFlyerId)
            params.putString("packageName", SplayPrefHelper.getInstance(context)!!.packageName)
            params.putString("api_key", SplayPrefHelper.getInstance(context)!!.apiKey)
            params.putLong("idsite", SplayPrefHelper.getInstance(context)!!.serviceId)
            params.putInt("rec", 1)
            params.putInt("apiv", 1)
            // getVisit runs here and rewrites timeVisit, so _viewts further down carries the time
            // just stored, not the previous visit.
            params.putInt("new_visit", Utils.getVisit(Utils.getLocalTime(), context))
            if (!TextUtils.isEmpty(screenName)) {
                params.putString("action_name", screenName)
            } else {
                params.putString("action_name", eventname)
            }
            params.putString("uid", SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("ua", System.getProperty("http.agent"))
            if (!TextUtils.isEmpty(screenName)) {
                params.putString("e_c", "")
                params.putString("e_a", "")

            } else {
                params.putString("e_c", "VTC event in_app")
                params.putString("e_a", eventname)
            }
            params.putString("e_n", SplayPrefHelper.getInstance(context)!!.packageName)
            params.putString("dimension3", "VTC_" + SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("dimension5", SplayPrefHelper.getInstance(context)!!.packageName)
            params.putLong("dimension7", SplayPrefHelper.getInstance(context)!!.serviceId)
            params.putString("dimension8", "" + SplayPrefHelper.getInstance(context)!!.userId)
            params.putString("dimension10", SplayPrefHelper.getInstance(context)!!.instanceId)
            params.putString("dimension6", SplayPrefHelper.getInstance(context)!!.appsFlyerId)
            params.putString("url", "app://" + SplayPrefHelper.getInstance(context)!!.packageName)
            Log.i(TAG, "instanceId = " + SplayPrefHelper.getInstance(context)!!.instanceId)
            params.putString("_viewts", "" + SplayPrefHelper.getInstance(context)!!.timeVisit)
            params.putString("_idts", "" + SplayPrefHelper.getInstance(context)!!.timeOpenApp)
            params.putString("cip", SplayPrefHelper.getInstance(context)!!.clientIp)
            params.putInt("send_image", 1)
            return params
        }

        /**
         * Returns 1 for a new visit and 0 for a continued one, and always stores timelocal as the
         * latest visit. A stored 0 means there was no earlier visit, so it counts as new.
         */
        private fun getVisit(timelocal: Long, context: Context?): Int {
            //base on later visit for visit date
            Log.i(TAG, "getVisit")
            var time_lastvisit: Long = SplayPrefHelper.getInstance(context)!!.timeVisit
            Log.i(TAG, "timevisit = " + time_lastvisit)
            Log.i(TAG, "timelocal = " + timelocal)
            if (time_lastvisit != 0.toLong()) {
                // The difference is in milliseconds, so a gap of more than 30 minutes counts as a
                // new visit.
                if ((Utils.getLocalTime() - time_lastvisit) > (30 * 60 * 1000)) {
                    SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                    return 1
                } else {
                    SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                    return 0
                }
            } else {
                SplayPrefHelper.getInstance(context)!!.timeVisit = timelocal
                return 1
            }
        }
        /**
         * Shows IngameButtonDialog through the platform FragmentManager. mContext must be an
         * Activity; otherwise the ClassCastException is caught and only logged, and no dialog
         * appears.
         */
        fun showDialog(value: String, mContext: Context) {
            try {
                val dialogFragment: DialogFragment = IngameButtonDialog.newInstance(value)
                dialogFragment.show((mContext as Activity).fragmentManager, "TAG_DIALOG")
            } catch (e: Exception) {
                Log.e(TAG, "showDialog = " + e.message)
            }
        }

        /**
         * Uses the same pattern for DetailTinTucDialog under its own tag, passing id_new, link and
         * the context to the dialog.
         */
        fun showDialogDetail(id_new: Int, link: String, mContext: Context) {
            try {
                val dialogFragment: DialogFragment = DetailTinTucDialog(id_new, link, mContext)
                dialogFragment.show((mContext as Activity).fragmentManager, "TAG_DETAIL_DIALOG")
            } catch (e: Exception) {
                Log.e(TAG, "showDialog = " + e.message)
            }
        }
        /**
         * Maps the configuration orientation to portrait or landscape. ORIENTATION_UNDEFINED and
         * any other value count as portrait.
         */
        fun getScreenOrientation(activity: Activity): Int {
            val orientation = activity.resources.configuration.orientation
            Log.i(TAG, "orientation = " + orientation)
            when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    return Configuration.ORIENTATION_PORTRAIT
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    return Configuration.ORIENTATION_LANDSCAPE
                }
                else -> return Configuration.ORIENTATION_PORTRAIT
            }
        }

        fun getFacebookPageURL(facebookUrl: String): String {
            var FACEBOOK_URL: String = facebookUrl
            var FACEBOOK_PAGE_ID: String = "fb://facewebmodal/f?href="
            try {
                return FACEBOOK_PAGE_ID + FACEBOOK_URL
            } catch (e: Exception) {
                Log.e(TAG, "getFacebookPageURL - Exception = " + e.message)
                return FACEBOOK_URL
            }

        }
        /**
         * Resolves a link for the installed Facebook app with getFacebookUrl and opens it with
         * ACTION_VIEW. A null or empty result only logs and returns. A failed start, such as no
         * handler, is caught and logged.
         */
        fun startFBbyLink(url: String, activity: Activity) {
            try {
                val intent: Intent = Intent(Intent.ACTION_VIEW)
                val facebookUrl: String? = getFacebookUrl(activity, url)
                if (facebookUrl == null || facebookUrl!!.length == 0) {
                    Log.d(TAG, " is coming as " + facebookUrl);
                    return;
                } else {
                    intent.setData(Uri.parse(facebookUrl));
                    activity.startActivity(intent);
                }
            } catch (e: Exception) {
                Log.i(TAG, "startFBbyLink - Exception " + e.message)
            }
        }

        private fun getFacebookUrl(activity: Activity?, facebook_url: String): String? {
            if (activity != null && !activity.isFinishing()) {
                val packageManager: PackageManager = activity.getPackageManager();
                var url: String? = facebook_url;
                try {
                    if (packageManager.getPackageInfo(
                                    "com.facebook.katana", 0).versionCode >= 3002850) {
                        Log.d(TAG, "new version fb");
                        url = "fb://facewebmodal/f?href=" + facebook_url;
                    } else {
                        Log.d(TAG, "old version fb");
                        val sid = splitUrl(activity, url);
                        url = "fb://page/" + sid;
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "getFacebookUrl - exception = " + e.message);
                }
                return url;
            }
            return null;
        }

        /**
         * Returns the part of url after ".com/"; for example, a url ending in .com/mypage gives
         * "mypage". With no such part, the whole url is kept. A null context gives null, and any
         * exception is logged with sid left at its last value.
         */
        private fun splitUrl(context: Context?, url: String?): String? {
            if (context == null)
                return null
            Log.d(TAG, "splitUrl - " + url + " ");
            var sid: String? = ""
            try {
                sid = url
                val array = url!!.split(".com/".toRegex()).toTypedArray()
                Log.d(TAG, array[1] + " ");
                if (array.size == 2) {
                    sid = array[1]
                }
            } catch (e: Exception) {
                Log.e(TAG, "splitUrl - Exception " + e.message)
            }

            return sid
        }
        /**
         * Stretches the ImageView's bitmap to exactly fill its parent's current size, scaling x
         * and y independently, so the aspect ratio is not kept. The drawable must be a
         * BitmapDrawable and the layout params must be LinearLayout.LayoutParams, otherwise a
         * ClassCastException escapes. The parent must already be laid out so its size is not 0.
         * Example: a 200x100 bitmap in a 400x400 parent is scaled by 2 and 4 to 400x400.
         */
        fun scaleImage(view: ImageView, context: Context) {
            // Get bitmap from the the ImageView.
            val drawable = view.drawable ?: return
            val bitmap = (drawable as BitmapDrawable).bitmap

            // Get current dimensions AND the desired bounding box
            val width = bitmap.width
            val height = bitmap.height
            val xBounding = (view.parent as View).width
            val yBounding = (view.parent as View).height
            Log.i(TAG, "xBounding = " + xBounding)
            Log.i(TAG, "yBounding = " + yBounding)
            // Create a matrix for the scaling and add the scaling data
            val matrix = Matrix()
            matrix.postScale(xBounding.toFloat() / width, yBounding.toFloat() / height)
            // Create a new bitmap and convert it to a format understood by the ImageView
            val scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
            val finalW = scaledBitmap.width
            val finalH = scaledBitmap.height
            view.setImageDrawable(BitmapDrawable(context.resources, scaledBitmap))
            // Resize the ImageView to match the scaled bitmap
            val layoutParams =
                view.layoutParams as LinearLayout.LayoutParams
            // The view is then sized to the new bitmap, so it covers the whole parent area.
            layoutParams.width = finalW
            layoutParams.height = finalH
            view.layoutParams = layoutParams
        }



        /**
         * Scales so the longer side equals maxLength while the other side keeps the aspect ratio,
         * truncated; a square source takes the first branch. Example: 2000 wide by 1000 high with
         * maxLength 500 gives 500 by 250. Any exception returns the source unchanged.
         */
        fun resizeBitmap(source: Bitmap, maxLength: Int): Bitmap {
            try {
                Log.i(TAG, "source.height = " + source.height)
                Log.i(TAG, "source.width = " + source.width)
                Log.i(TAG, "maxLength = " + maxLength)

                if (source.height >= source.width) {
                    return Bitmap.createScaledBitmap(source, (maxLength * (source.width.toDouble() / source.height)).toInt(), maxLength, false);
                } else {
                    return Bitmap.createScaledBitmap(source, maxLength, (maxLength * (source.height.toDouble() / source.width)).toInt(), false);
                }
            } catch (exception: Exception) {
                return source
            }

        }

        /**
         * Stretches the source to the aspect ratio of width x height, keeping one side and
         * enlarging the other. If the source is relatively taller than the box, its height is kept
         * and the width becomes width times source.height / height; otherwise its width is kept.
         * Example: source 1000 wide by 2000 high with a 100 by 100 box gives 20 >= 10 and ratio
         * 20, so the result is 2000 by 2000, stretched horizontally. Any exception returns the
         * source.
         */
        fun resizeBitmap1(source: Bitmap, width: Int, height: Int): Bitmap {
            try {
                Log.i(TAG, "source.height = " + source.height)
                Log.i(TAG, "source.width = " + source.width)
                Log.i(TAG, "width = " + width)
                Log.i(TAG, "height = " + height)

                var targetWidth = 0
                var targetHeight= 0
                if (source.height.toDouble()/height.toDouble() >= source.width.toDouble()/ width.toDouble()) {
                    var ratio = source.height / height.toDouble()
                    Log.i(TAG, "1 = " + ratio)
                    targetWidth = (width * ratio).toInt()
                    Log.i(TAG, "targetWidth = " + targetWidth)
                    return Bitmap.createScaledBitmap(source, targetWidth, source.height, false)
                } else {
                    var ratio = source.width / width.toDouble()
                    Log.i(TAG, "2 = " + ratio)
                    targetHeight = (height * ratio).toInt()
                    Log.i(TAG, "targetHeight = " + targetHeight)
                    return Bitmap.createScaledBitmap(source, source.width, targetHeight, false)
                }
            } catch (exception: Exception) {
                return source
            }

        }

    }

    /**
     * Sets the JVM default locale and pushes a configuration carrying that locale into ctx's
     * resources, so strings loaded afterwards from those resources follow lang, such as "vi" or
     * "en".
     */
    private fun changeLanguage(lang: String, ctx: Context) {   //lang = "language_code"
        val myLocale = Locale(lang)
        Locale.setDefault(myLocale)
        val res = ctx.getResources()
        val dm = res.getDisplayMetrics()
        val conf = Configuration()
        conf.locale = myLocale
        res.updateConfiguration(conf, dm)
    }

}
