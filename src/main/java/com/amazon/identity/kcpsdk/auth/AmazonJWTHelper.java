package com.amazon.identity.kcpsdk.auth;

import android.text.TextUtils;
import android.util.Base64;

import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.ReflectionHelper;
import com.amazon.identity.platform.metric.MetricsHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a signed device token for registration, using the device's Amazon key store, reached by
 * reflection. Any failure is logged, counted as a metric and yields null.
 */
public class AmazonJWTHelper {
	
	private static final String TAG = AmazonJWTHelper.class.getName();

	private final ReflectionHelper mReflectionHelper = new ReflectionHelper();
	private String mDeviceType;
	private String mDSN;
	private String mAccessToken;
	private String mDeviceSecret;
	private String mTimestamp;
	
	// fields for the Amazon key store. Data type is Object.
	// the following fields is for JSON Web Key(JWK) but are in String format
	private Object mAmazonKeyStore;
	private String mModulus;
	private String mExponent;
	private String mHMAC;
	// this field is the "Serial" entry of /proc/cpuinfo. We use it for "cpuid" in dev section of the payload
	private String mCPUId;
	
	public AmazonJWTHelper(final String deviceType, final String DSN, final String access_token, final String device_secret, final String dat) {
		this.mDeviceType = deviceType;
		this.mDSN = DSN;
		this.mAccessToken = access_token;
		this.mDeviceSecret = device_secret;
		this.mTimestamp = dat;
	}
	
	/*
	 * Generate the JSON Web Token
	 * The token is header.payload.signature, each part base64 encoded
	 */
	public String getJWT() {
		// The preparation step fills the key, HMAC, modulus, exponent and cpuid fields that the
		// payload and header read, so it must run first.
		if (!isPreparationDoneSuccessfullyBeforeGenerateJWT()) {
			return null;
		}
		
		// This already returns the full header.payload.signature string, or null on failure.
		return generateTheSignature();
	}
	
	/*
	 * Generate the signed token. The result is header.payload.signature, each part base64 encoded
	 */
	private String generateTheSignature() {
		
		try {
			// the JSONObject of the JSON Web Key (JWK)
			final JSONObject jsonWebKeyObject = new JSONObject();
			jsonWebKeyObject.put("kty", "RSA");	// kty is "RSA"
			jsonWebKeyObject.put("n", mModulus);
			jsonWebKeyObject.put("e", mExponent);
			jsonWebKeyObject.put("mac", mHMAC);
		
			// the JSONObject of the JWT header
			final JSONObject jwtHeaderObject = new JSONObject();
			jwtHeaderObject.put("typ", "drvV1");	// typ is "drvV1"
			
			// alg is "PS256"
			jwtHeaderObject.put("alg", "PS256");
			
			jwtHeaderObject.put("jwk", jsonWebKeyObject);
			String header = jwtHeaderObject.toString();
			// The header and payload are each encoded as UTF-8, then URL-safe Base64 without line
			// breaks, so the dot-joined string has no newlines.
			header = Base64.encodeToString(header.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
			
			// the JSONObject of the device info in the JWT payload
			final JSONObject devInfoHeaderObject = new JSONObject();
			devInfoHeaderObject.put("typ", "v1");	// typ is "v1"
			devInfoHeaderObject.put("dt", mDeviceType);
			devInfoHeaderObject.put("dsn", mDSN);
			// The device secret is included only when non-empty. The cpuid is always included,
			// because preparation rejects an empty one.
			if (!TextUtils.isEmpty(mDeviceSecret)) {
				devInfoHeaderObject.put("ds", mDeviceSecret);
			}
			devInfoHeaderObject.put("cpuid", mCPUId);
			
			// the JSONObject of the Customer info in the JWT payload
			final JSONObject custInfoPayloadObject = new JSONObject();
			custInfoPayloadObject.put("typ", "v1");	// typ is "v1"

			// access_token is only sent when there is one
			if (!TextUtils.isEmpty(mAccessToken)) {
				custInfoPayloadObject.put("access_token", mAccessToken);
			}
			
			// the get the whole JSONObject of the JWT's payload
			final JSONObject jwtPayloadObject = new JSONObject();
			// A supplied timestamp is passed through as given. Otherwise the current UTC time is
			// used at minute precision in the form yyyy-MM-dd'T'HH:mm'Z'.
			if (!TextUtils.isEmpty(mTimestamp)) {
				jwtPayloadObject.put("dat", mTimestamp);
			} else {
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				final Date currentDate = new Date();
				jwtPayloadObject.put("dat", dateFormat.format(currentDate));
			}
			jwtPayloadObject.put("dev", devInfoHeaderObject);
			jwtPayloadObject.put("cust", custInfoPayloadObject);
			
			String payload = jwtPayloadObject.toString();
			// base64 encode the payload
			payload = Base64.encodeToString(payload.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
			
			final String jwsHeadPayload = header + '.' + payload;
			
			// get the signing input
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The key store is handed the SHA-256 digest of the exact header.payload bytes, not
			// the text itself. Any change to the encoding here changes what gets signed.
			final byte[] hash = digest.digest(jwsHeadPayload.getBytes("UTF-8"));
			
			// use the KeyStore to sign the digest
			final byte[] signature = (byte[]) mReflectionHelper.invoke("sign",
					mAmazonKeyStore,
					new Class[] { byte[].class },
					new Object[] { hash } );
			
			// get the signature back
			if (signature != null) {
				final String base64EncodedSignature = Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_WRAP);
				// JWT = Header.Payload.Signature
				return jwsHeadPayload + '.' + base64EncodedSignature;
			} else {
				logError("Get null signature back from sign method!", "nullSignatureReturned");
				return null;
			}
			
		} catch (NoSuchAlgorithmException e) {
			logException("NoSuchAlgorithmException happened when tring to get a MessageDigest instance!",
					"NoSuchAlgorithmException:SHA-256", e);
		} catch (UnsupportedEncodingException e) {
			logException("UnsupportedEncodingException happened! Cannot convert the header or/and playload to byte[]!",
					"UnsupportedEncodingException:failToConverHeaderOrPlayloadtoByteArray", e);
		} catch (ReflectionHelper.CannotCallMethodException e) {
			logException("sign method cannot be called!",
					"MethodCannotBeCalled:sign", e);
		} catch (JSONException e) {
			logException("Cannot generate the JWT header or JWT payload!",
					"CannotGenerateJWTHeaderOrJWTPayload", e);
		} catch (Exception e) {
			logException("Exception thrown when generating the signature!",
					"GenerateTheSignatureFailed:" + e.getClass().getSimpleName(), e);
		}
		
		// Reached only after one of the catch blocks above has logged the failure.
		return null;
	}
	
	/*
	 * Check the preparation work is done successfully through checking the fields this class have
	 */
	private boolean isPreparationDoneSuccessfullyBeforeGenerateJWT() {
		
		// get the AmazonKeyStore from the device
		try {
			// The key store class exists only on some devices. A missing class or method makes
			// preparation fail instead of throwing.
			mAmazonKeyStore = mReflectionHelper.invokeStatic("getAmznInstance",
					Class.forName("amazon.security.AmazonKeyStore"),
					new Class[] {});
				
		} catch (ClassNotFoundException e) {
			return logExceptionAndReturnFalse("amazon.security.AmazonKeyStore cannot be found!",
						"AMAZON_SECURITY_AMAZON_KEY_STORE_CLASS_NAMENotFound",
						e);
		} catch (ReflectionHelper.CannotCallMethodException e) {
			return logExceptionAndReturnFalse("getAmznInstance method cannot be called!",
					"MethodCannotBeCalled:getAmznInstance", 
					e);
		}
		
		if (mAmazonKeyStore == null) {
			logError("Cannot get the Amazon Key Store. Check if the device has the capability!",
					"CannotGetAmazonKeyStore");
			return false;
		}
		
		// The last 32 bytes of the public key is the HMAC
		byte[] pubKey;
		try {
			// get the public key
			pubKey = (byte[]) mReflectionHelper.invoke("getPubkey", mAmazonKeyStore, new Class[] {});
		} catch (ReflectionHelper.CannotCallMethodException e) {
			return logExceptionAndReturnFalse("getPubkey method cannot be called!",
					"MethodCannotBeCalled:getPubkey",
					e);
		}
		
		// check the public key returned
		if ( pubKey == null ) {
			logError("The public key returned is null", "NullpubKeyReturned");
			return false;
		}
		
		// get the HMAC from the last 32 bytes of public key
		try {
			// The HMAC is the last 32 bytes of the public key. A key shorter than 32 bytes makes
			// arraycopy throw, which is caught and returns false.
			final byte[] hmac = new byte[32];
			System.arraycopy(pubKey, pubKey.length - 32, hmac, 0, 32);
			mHMAC = Base64.encodeToString(hmac, Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			return logExceptionAndReturnFalse("Exception thrown when exctracting the HMAC from the last 32 bytes of public key ",
					"ExtractHMACFailed:" + e.getClass().getSimpleName(),
					e);
		}
		
		// check the HMAC
		if (mHMAC == null) {
			logError("The HMAC is null", "NullHMAC");
			return false;
		}
		
		// get the modulus and exponent
		try {
			// The same whole key buffer is also parsed as an X.509 RSA public key.
			final X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pubKey);
			final KeyFactory kf = KeyFactory.getInstance("RSA");
			final RSAPublicKey rsaKey = (RSAPublicKey) kf.generatePublic(x509EncodedKeySpec);
			
			// The modulus is written as a 256-byte big-endian value, while the exponent is written
			// in decimal, e.g. 65537 becomes "65537".
			mModulus = Base64.encodeToString(integerToOctetString(rsaKey.getModulus()),
					Base64.URL_SAFE | Base64.NO_WRAP);
			mExponent = rsaKey.getPublicExponent().toString();
		} catch (NoSuchAlgorithmException e) {
			return logExceptionAndReturnFalse("NoSuchAlgorithmException happened!",
					"NoSuchAlgorithmException:RSA",
					e);
		} catch (InvalidKeySpecException e) {
			return logExceptionAndReturnFalse("InvalidKeySpecException happened!",
					"InvalidKeySpecException", 
					e);
		} catch (Exception e) {
			return logExceptionAndReturnFalse("Exception thrown when getting the modulus and exponent!",
					"GenerateModulusFailed:" + e.getClass().getSimpleName(),
					e);
		}
		
		// check the modulus and exponent
		if (TextUtils.isEmpty(mModulus) || TextUtils.isEmpty(mExponent)) {
			logError("modulus or(and) exponent is (are) empty!", "EmptyModulusOrExponent");
			return false;
		}
		
		// get the cpuid of the device
		mCPUId = getCPUId();
		
		if (TextUtils.isEmpty(mCPUId)) {
			logError("cpuid is empty!", "EmptyCPUID");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the trimmed text after the first colon on the first line that starts with "Serial".
	 * Text after a second colon is dropped. Returns null when no such line exists, the line has no
	 * colon, or reading fails.
	 */
	private String getCPUId() {
		FileReader fileReader = null;
		BufferedReader bufferReader = null;
		String cpuId = null;
		try {
			fileReader = new FileReader("/proc/cpuinfo");
			bufferReader = new BufferedReader(fileReader);
	
			String currentLine = null;
			while ((currentLine = bufferReader.readLine()) != null) {
				if (currentLine.startsWith("Serial")) {
					// a line "Serial : <value>" holds the cpuid
					final String[] cpuinfos = currentLine.split(":");
					cpuId = cpuinfos[1].trim();
					break;
				}
			}
			return cpuId;
		} catch (FileNotFoundException e) {
			logException("FileNotFoundException when tring to get the serial nummber (cpuId) from file /proc/cpuinfo",
					"GetCPUInfoFailed:FileNotFoundException", 
					e);
		} catch (IOException e) {
			logException("IOException when tring to read from file /proc/cpuinfo",
					"GetCPUInfoFailed:IOException", 
					e);
		} catch (IndexOutOfBoundsException e) {
			logException("IndexOutOfBoundsException happened. Cannot find the serial nummber (cpuId) in file /proc/cpuinfo",
					"GetCPUInfoFailed:IndexOutOfBoundsException:SerialNumberNotFound", 
					e);
		} catch (Exception e) {
			logException("Exception thrown when getting the serial number(cpuId)",
					"GetCPUInfoFailed:" + e.getClass().getSimpleName(), 
					e);
		} finally {
			// Closing the BufferedReader also closes the wrapped FileReader.
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					MAPLog.e(TAG, "Error closing bufferReader in getCPUId()!", e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Convert a non-negative BigInteger to a 256-byte octet string.
	 * A leading sign byte of zero is dropped and shorter values are left-padded with zeros.
	 */
	public static byte[] integerToOctetString(final BigInteger x) {
		// toByteArray is big-endian two's complement, so a 2048-bit modulus with its top bit set
		// comes back as 257 bytes with a leading zero.
		final byte[] octetString = x.toByteArray();
		
		// 2048 / 8 = 256 bytes
		final int expectedSize = 256;
		final int currentSize = octetString.length;
		
		if (currentSize == expectedSize) {
			return octetString;
		}
		
		final byte[] returnOctetString = new byte[expectedSize];
		// Example: for 257 bytes with a leading zero, 256 bytes are copied from index 1 to offset
		// 256 - 257 + 1 = 0. For 255 bytes, the copy lands at offset 1 and byte 0 stays zero. A
		// value needing more than 256 magnitude bytes makes arraycopy throw.
		if (octetString[0] == 0) {
			// if the first byte is '0', the BigInteger sign byte was padded. We ignore it(that place is for the sign)
			System.arraycopy(octetString, 1, returnOctetString, expectedSize - currentSize + 1, currentSize - 1);
		} else {
			System.arraycopy(octetString, 0, returnOctetString, expectedSize - currentSize, currentSize);
		}
		
		return returnOctetString;
	}
	
	/**
	 * Lets each failure branch log, count and return false in one statement.
	 */
	private boolean logExceptionAndReturnFalse(final String message, final String metricsName, final Exception e) {
		logException(message, metricsName, e);
		return false;
	}
	
	private void logException(final String message, final String metricsName, final Exception e) {
		MAPLog.e(TAG, message + " Cannot generate the JSON Web Token (JWT) during registration!", e);
		// Every failure metric shares the "GenerateJWTFailure:" prefix, followed by a
		// cause-specific name.
		MetricsHelper.increasePeriodicCounter("GenerateJWTFailure:" + metricsName);
	}
	
	private void logError(final String message, final String metricsName) {
		MAPLog.e(TAG, message + " Cannot generate the JSON Web Token (JWT) during registration!");
		MetricsHelper.increasePeriodicCounter("GenerateJWTFailure:" + metricsName);
	}

}
