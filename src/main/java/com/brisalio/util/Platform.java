package com.brisalio.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.brisalio.autour.Autour;
import com.brisalio.db.ExternalConfig;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers built on the application context from Autour.getAndroidApplication().
 */
public class Platform {
	/**
	 * A new formatter is made on each call because SimpleDateFormat is not thread-safe. Locale.US
	 * keeps digits and separators fixed whatever the device locale.
	 */
	public static SimpleDateFormat dateTimeFormatter() {
		return new SimpleDateFormat(iso8601DateTime, Locale.US);
	}

	public static SimpleDateFormat dateFormatter() {
		return new SimpleDateFormat(iso8601Date, Locale.US);
	}

	public static String dateToString(Date date) {
		SimpleDateFormat dt = new SimpleDateFormat(iso8601DateTime, Locale.US);
		return dt.format(date);
	}

	/** Return a java Date object from a String of the format yyyy-MM-dd HH:mm:ss */
	public static Date stringToDateTime(String str) throws ParseException {
		// right now, just assume the basic ISO 8601 date format
		SimpleDateFormat dt = new SimpleDateFormat(iso8601DateTime, Locale.US);
		return dt.parse(str);
	}

	/**
	 * Any failure, including a null input, yields null instead of an exception.
	 */
	public static Date stringToDateTimeOrNull(String str) {
		try {
			return dateTimeFormatter().parse(str);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static Date stringToDateOrNull(String str) {
		try {
			return dateFormatter().parse(str);
		}
		catch (Exception e) {
			return null;
		}
	}

	/** The current system time in milliseconds. */
	public static long currentTick() {
		return System.currentTimeMillis();
	}

	/** Return the current epoch time, in seconds, ignoring DST and time zones */
	public static long getCurrentTimeSeconds() {
		// Integer division truncates, e.g. 1999 ms gives 1 s.
		return System.currentTimeMillis() / 1000;
	}
	
	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** Returns an approximate number of bytes free. */
	public static long getFreeDiskSpace() {
		StatFs stat = new StatFs(Autour.getAndroidApplication().getFilesDir().getAbsolutePath());
		// StatFs.getAvailableBytes exists only from API 18 (JELLY_BEAN_MR2).
		if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			return stat.getAvailableBytes();
		else {
			long blocks = stat.getAvailableBlocks();
			long bytes_per_block = stat.getBlockSize();
			return blocks * bytes_per_block;
		}
	}

	/** Takes a file path and removes any slashes (expands out into double underscores) **/
	private static String cleanFilename(String filename) {
		if(filename == null) return null;
		int len = filename.length();
		// Each '/' becomes two chars, so the worst case of all slashes needs 2*len. For example,
		// "a/b" becomes "a__b".
		char[] cleanedChars = new char[len * 2];
		int k = 0;
		for(int i = 0; i < len; ++i, ++k) {
			char filenameChar = filename.charAt(i);
			if(filenameChar == '/') {
				cleanedChars[k] = '_';
				++k;
				cleanedChars[k] = '_';
			} else {
				cleanedChars[k] = filenameChar;
			}
		}
		// k is the count of chars actually written; only that prefix becomes the result. A null
		// name returns null.
		return new String(cleanedChars, 0, k);
	}

	/** Open a stream for writing an application file. */
	public static FileOutputStream openFileOutput(String filename) throws FileNotFoundException {
		// Reading, writing and getFile all map names through cleanFilename, so all three address
		// the same file.
		String pathOnDisk = cleanFilename(filename);
		return Autour.getAndroidApplication().openFileOutput(pathOnDisk, Context.MODE_PRIVATE);
	}

	/** Open a stream for reading an application file. */
	public static FileInputStream openFileInput(String filename) throws FileNotFoundException {
		String pathOnDisk = cleanFilename(filename);
		return Autour.getAndroidApplication().openFileInput(pathOnDisk);
	}

	/** Get a file object for accessing an application file. */
	public static File getFile(String filename) {
		String pathOnDisk = cleanFilename(filename);
		return Autour.getAndroidApplication().getFileStreamPath(pathOnDisk);
	}

	/** Return true if the file exists in the application directory. */
	public static boolean fileExists(String filename) {
		try {
			File f = getFile(filename);
			// Any exception, such as a null name, reports the file as absent.
			return (f != null && f.exists());
		} catch (Exception e) {
		}
		return false;
	}

	/** Return true if the file exists and was successfully deleted from the application directory. */
	public static boolean deleteFile(String filename) {
		try {
			File f = getFile(filename);
			return (f.exists() && f.delete());
		} catch (Exception e) {
		}
		return false;
	}

	/** Read a 16-bit integer (big endian network order) */
	public static short readShort(DataInputStream o) throws IOException {
		// Masking with 0xff stops a negative byte from sign-extending. For example, bytes 0x01
		// 0x02 give 258.
		byte b0 = o.readByte();
		byte b1 = o.readByte();
		return (short) (
				(b0 & 0xff) << 8 |
				(b1 & 0xff) << 0);
	}

	/** Read a 32-bit integer to a certain byte order (big endian network order) */
	public static int readInt(DataInputStream o, byte[] buf) throws IOException {
		// buf must hold at least 4 bytes; callers can reuse it across reads.
		o.readFully(buf, 0, 4);
		byte b0 = buf[0];
		byte b1 = buf[1];
		byte b2 = buf[2];
		byte b3 = buf[3];
		return (
			(b0 & 0xff) << 24 |
			(b1 & 0xff) << 16 |
			(b2 & 0xff) <<  8 |
			(b3 & 0xff) <<  0);
	}

	/** Read a 64-bit integer to a certain byte order (big endian network order)  */
	public static long readLong(DataInputStream o, byte[] buf) throws IOException {
		o.readFully(buf, 0, 8);
		
		byte b0 = buf[0];
		byte b1 = buf[1];
		byte b2 = buf[2];
		byte b3 = buf[3];
		byte b4 = buf[4];
		byte b5 = buf[5];
		byte b6 = buf[6];
		byte b7 = buf[7];
		
		// The 0xffL mask keeps the shifts in long arithmetic. An int shift by 56 would wrap to a
		// shift by 24.
		return (
			(b0 & 0xffL) << 56 |
			(b1 & 0xffL) << 48 |
			(b2 & 0xffL) << 40 |
			(b3 & 0xffL) << 32 |
			(b4 & 0xffL) << 24 |
			(b5 & 0xffL) << 16 |
			(b6 & 0xffL) <<  8 |
			(b7 & 0xffL) <<  0);
	}

	/** read and convert a utf8 encoded byte[] into String. */
	public static String readString(DataInputStream o) throws IOException {
		// the string bytes are preceded by a signed 16-bit length
		int len = o.readShort();

		// The length comes from a signed short, so at most 32767 bytes. A negative length throws.
		if (len < 0)
			throw new IOException();

		byte[] v = new byte[len];

		int to_read = v.length, read = 0, last_read = 0;
		// read() may return fewer bytes than asked, so keep reading until the buffer is full or
		// the stream ends. A short result throws an IOException below.
		while (read < to_read) {
			last_read = o.read(v, read, v.length - read);
			if (last_read <= 0)
				break;
			read += last_read;
		}

		if (read != v.length)
			throw new IOException();

		// Decodes with the platform default charset.
		return new String(v);
	}

	/** Compute an MD5 hash of a byte array */
	public static byte[] md5(byte[] in) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return md.digest(in);
		}
		catch (NoSuchAlgorithmException ex) {
			// MessageDigest throws a checked exception for an unknown algorithm; it is rethrown
			// unchecked.
			throw new RuntimeException(ex);
		}
	}

	/** Compute a SHA-1 hash of a byte array */
	public static byte[] sha1(byte[] in) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return md.digest(in);
		}
		catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Return the application version. */
	public static String getApplicationVersion() {
		String versionName = "";
		try {
			Context context = Autour.getAndroidApplication();
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// this should never happen
			Debug.print("couldn't find manifest packageinfo: " + e.getMessage());
		}
		// Returns "" when the package info cannot be found.
		return versionName;
	}

	/** Returns a positive number if version1 is "greater than" version2, 0 if equal, and negative if version2 is greater than version1.*/
	public static int compareVersions(String version1, String version2) {
		// Split the version number separated by dots and compare the values of the subversions,
		// if value of one subversion exceeds then it is more recent. Otherwise, if all prior
		// subversions are equal, then the subversion with more subversions is more recent.
		String[] versionSplit1 = version1.split("\\.");
		String[] versionSplit2 = version2.split("\\.");
		// Only the common prefix of parts is compared; ties go to the longer split. For example,
		// "1.2" against "1.2.0" gives -1. A null version throws from split.
		for(int i = 0; i < versionSplit1.length && i < versionSplit2.length; ++i) {
			int result = Util.parseInt32(versionSplit1[i]) - Util.parseInt32(versionSplit2[i]);
			if(result != 0)
				return result;
		}
		// now they must be equal if one of them is longer than the other,
		// the longer one wins.
		return versionSplit1.length - versionSplit2.length;
	}

	/** Returns the revision number of the app (changelist) */
	public static String getApplicationRevision() {
		return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_revision);
	}

	/** Returns the app build configuration */
	public static String getApplicationConfiguration() {
		return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_configuration);
	}

	/** Return the build date of the application. */
	public static String getApplicationDate() {
		return Autour.getAndroidApplication().getResources().getString(com.brisalio.autour.R.string.build_date);
	}

	/** Returns a unique identifier for the current application. */
	public static String getApplicationID() {
		return Autour.getConfig().getSiteIdentifier();
	}

	/** Consider '{@code zh}' and '{@code zt}' equivalent to '{@code zh-rTW}' on devices. */
	public static List<String> mappingDeviceLanguage(Locale deviceLocale) {
		List<String> mappedDeviceLanguages = new ArrayList<String>();
		// Examples: zh_TW gives [tw, zt], zh_HK gives [zt], zh_CN gives [zh] and en_US gives [en].
		// The list always has at least one entry, so get(0) below cannot go out of range.
		if (deviceLocale.getLanguage().startsWith("zh")) {
			if (deviceLocale.toString().contains("TW")) // Taiwan
				mappedDeviceLanguages.add("tw");
			else if (deviceLocale.toString().contains("HK") || deviceLocale.toString().contains("Hant")) // Hong Kong, Hant -> Zt
				mappedDeviceLanguages.add("zt");
			else
				mappedDeviceLanguages.add(deviceLocale.getLanguage()); // zh
		}
		else
			mappedDeviceLanguages.add(deviceLocale.getLanguage());
		// Taiwan users also get zt as a second choice.
		if (mappedDeviceLanguages.contains("tw")) // tw -> zt
			mappedDeviceLanguages.add("zt");
		return mappedDeviceLanguages;
	}

	/** Returns the current device language (with default value) */
	public static String getDeviceLanguage() {
		return mappingDeviceLanguage(Locale.getDefault()).get(0);
	}

	public static List<String> getDeviceLanguages() {
		return mappingDeviceLanguage(Locale.getDefault());
	}

	/** Returns the default language */
	public static String getDefaultLanguage() {
		return Autour.getConfig().getDefaultLanguage();
	}

	/** Returns whether or not a given language is supported by the app. */
	public static boolean isLanguageSupported(String language) {
		if(null != language) {
			for (String targetLanguage: Autour.getConfig().getSupportedLanguages()) {
				if (language.equals(targetLanguage))
					return true;
			}
		}

		return false;
	}

	private static String getIMEI() {
		TelephonyManager mgr =
				(TelephonyManager)Autour.getAndroidApplication().getSystemService(Context.TELEPHONY_SERVICE);
		return mgr.getDeviceId();
	}

	/** Gets the unique per-device ID. */
	public static String getDeviceID() {
		// Computed once, then served from the static cache. Precedence: the ExternalConfig name,
		// then "" when disabled, then emulator, then IMEI, then ANDROID_ID.
		if (cachedDeviceID == null) {
			String deviceID = ExternalConfig.get().device_name;
			if (deviceID == null) {
				if (Autour.getConfig().deviceIdDisabled()) {
					deviceID = "";
				}
				else if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || "google_sdk_x86".equals(Build.PRODUCT) || "sdk_x86".equals(Build.PRODUCT)) {
					deviceID = "android-simulator";
				} else {
					String imeiString = getIMEI();
					if (imeiString != null) {
						deviceID = "android-imei-" + imeiString;
					} else {
						deviceID = "android-id-" + Settings.Secure.getString(Autour.getAndroidApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
					}
				}
			}
			cachedDeviceID = deviceID;
		}
		return cachedDeviceID;
	}

	/** Gets the Mac Address of device */
	public static String getDeviceMacAddress() {
		WifiManager wimanager = (WifiManager)Autour.getActivityContext().getSystemService(Context.WIFI_SERVICE);
		return wimanager.getConnectionInfo().getMacAddress();
	}

	@Deprecated
	public static int diPixels(int pixels, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, context.getResources().getDisplayMetrics());
	}

	/**
	 * The cast truncates, e.g. 3 dp at density 1.5 is 4.5 px, which becomes 4.
	 */
	public static int pxFromDp(float dp, Context c) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,	c.getResources().getDisplayMetrics());
	}

	public static int pxFromSp(float sp, Context c) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
	}

	public static boolean isTabletDevice(Context c) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		// Pixels divided by dpi give inches. For example, 1200x1920 at 320 dpi is 3.75 x 6 in, a
		// diagonal of about 7.1 in, so it counts as a tablet.
		float x = ((float) dm.widthPixels / dm.densityDpi);
		float y = ((float) dm.heightPixels / dm.densityDpi);
		double screenInches = Math.sqrt(x*x + y*y); // inches
		return (screenInches > 6.0); // >6" is a 7" or more tablet
	}

	public static boolean isHighDensityDevice(Context c) {
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		// DENSITY_XHIGH is 320 dpi.
		return (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH);
	}

	public static String getFilePathOnDisk(String filename) {
		return cleanFilename(filename);
	}

	private static String cachedDeviceID = null;

	private final static String iso8601DateTime = "yyyy-MM-dd HH:mm:ss";
	private final static String iso8601Date = "yyyy-MM-dd";
}
