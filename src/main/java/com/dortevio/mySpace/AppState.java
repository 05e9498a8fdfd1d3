/*
 * Holds the app's session and configuration as public static fields shared by every screen. It
 * also has stateless helpers for packet field encoding, number and version formatting, screen
 * size, version code, alert dialogs and password hashing. Screens such as hkMain read and write
 * the fields directly, sometimes from a worker thread, as with the server host and port read by
 * hkMain's network thread. hashPassword is the only helper that writes state, storing its result
 * in passwordHash.
 */
package com.dortevio.mySpace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class AppState {
	/**
	 * Empty strings, zero and false act as the unset values. A field changes only when some code
	 * assigns it, as hkMain's logout does for userId.
	 */
	public static int accountSelType = 0;
	public static ArrayList<String> payMethods = new ArrayList<>();
	public static String beaconMajor = "";
	public static String beaconMinor = "";
	public static String beaconUuid = "00000000-0000-0000-0000-000000000000";
	public static int myLockerButton = -1;
	public static boolean isFirstAdInstall = false;
	public static boolean isBluetoothOn = true;
	public static int authProtocol = 1;
	public static String appVersion = "";
	/**
	 * hkMain sends the beacon major and minor only when this and isBluetoothOn are both true;
	 * otherwise it sends empty strings for them.
	 */
	public static boolean isBeaconInRange = false;
	public static boolean isAreaRegistered = false;
	public static boolean fromAccountSelType = false;
	public static boolean noticeCheck = false;
	public static String areaCode = "";
	public static String areaName = "";
	public static String boxNo = "";
	public static String couplePhone = "";
	public static String endDate = "";
	public static String guideMessage = "";
	public static String groupCode = "";
	public static String groupName = "";
	public static String inputCouplePhone = "";
	public static int siteIconId = 0;
	public static int payAmount = 0;
	public static String password = "";
	public static String siteCode = "";
	public static String siteName = "";
	public static String startDate = "";
	public static String term = "";
	public static String termType = "";
	public static String coupleAllowed = "";
	public static String extendable = "";
	/**
	 * Set from the 3-character locker count in hkMain's locker info response.
	 */
	public static int lockerCount = 0;
	public static boolean isAppLaunched = false;
	public static boolean isFirstAgreeAd = false;
	public static boolean isPayOk = false;
	public static boolean isMyLockerOpened = false;
	public static boolean isBeaconServiceRunning = false;
	public static boolean useBeaconAlways = true;
	public static boolean isStartRequested = false;
	public static boolean isPaid = false;
	public static String noticeDate = "";
	public static String noticeId = "";
	public static String noticeText = "";
	public static int payMethodCount = 0;
	public static boolean isBluetoothChecked = false;
	/**
	 * Sent as the phone field in every locker request that hkMain builds.
	 */
	public static String phoneNumber = "01000000000";
	public static String latestVersion = "";
	public static String pushToken = "";
	public static boolean usePush = true;
	public static String userId = "";
	public static String userName = "";
	public static String passwordHash = "";
	/**
	 * hkMain treats "0000" as no seat. It treats null or the literal text "null" as an account not
	 * linked to seat assignment, and shows any other value as the seat.
	 */
	public static String seatInfo = "";
	public static String userTeam = "";
	public static char versionState = 'S';
	// Locker, payment and seat page server addresses; runs and tests point them at this machine.
	public static String lockerServerHost = System.getProperty("mySpace.lockerServerHost", "203.0.113.10");
	/**
	 * Each host falls back to its default when its system property is unset. Integer.getInteger
	 * below also falls back when the property is not a valid integer.
	 */
	public static String payServerHost = System.getProperty("mySpace.payServerHost", "203.0.113.1");
	public static String seatServerHost = System.getProperty("mySpace.seatServerHost", "203.0.113.2");
	public static int lockerServerPort = Integer.getInteger("mySpace.lockerServerPort", 9920);

	// 고정 길이로 공백을 채워 기록하고, 기록한 바이트의 XOR 체크섬을 돌려준다
	public static byte writePaddedBytes(String inStr, int nLen, byte[] out,
			int startPos, byte prevCryptor) {
		// KSC5601 encodes a Korean character as two bytes, so it counts twice against nLen.
		byte[] byteText = inStr.getBytes(Charset.forName("KSC5601"));
		int iStartPos = startPos;
		int currPos = 0;
		int chkLen = 0;

		// Text longer than nLen is not truncated; the whole field becomes spaces instead. The
		// caller must leave nLen free bytes in out from startPos.
		chkLen = (byteText.length > nLen) ? 0 : byteText.length;

		for (currPos = 0; currPos < chkLen; currPos++) {
			out[iStartPos] = byteText[currPos];
			prevCryptor ^= out[iStartPos];
			iStartPos++;
		}

		// Example: "AB" with nLen 4 and prevCryptor 0 writes 41 42 20 20. The two spaces cancel in
		// the XOR, so 0x41^0x42 = 0x03 is returned. Passing the result as the next call's
		// prevCryptor chains the checksum across fields.
		for (currPos = chkLen; currPos < nLen; currPos++) {
			out[iStartPos] = 0x20;
			prevCryptor ^= out[iStartPos];
			iStartPos++;
		}

		return prevCryptor;
	}

	public static String formatMoney(String money) {
		String str = "";
		// Groups digits from the right and inserts at most two commas. "1234567" gets a comma
		// where 6 and then 3 characters remain, giving "1,234,567". "1000" gives "1,000", and
		// input of three or fewer characters is returned unchanged.
		if (money.length() > 6) {
			for (int i = 0; i < money.length(); i++) {
				if ((money.length() - i == 6) || (money.length() - i == 3)) {
					str += ",";
				}
				str += money.charAt(i);
			}
		} else if (money.length() > 3) {
			for (int i = 0; i < money.length(); i++) {
				if ((money.length() - i == 3)) {
					str += ",";
				}
				str += money.charAt(i);
			}
		} else
			str = money;
		return str;
	}

	public static int getScreenWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo i = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return i.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
	}

	/**
	 * Puts a dot between each pair of characters: "123" becomes "1.2.3", and an empty string stays
	 * empty.
	 */
	public static String formatVersion(String intVer) {
		String verName = "";
		for (int i = 0; i < intVer.length(); i++) {
			verName += intVer.charAt(i);
			if (i != intVer.length() - 1) {
				verName += ".";
			}
		}
		return verName;
	}

	/**
	 * The OK listener does nothing, so pressing OK just closes the dialog. Call this on the UI
	 * thread with a context that can show a dialog.
	 */
	public static void showAlert(String alertmsg, Context context) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setMessage(alertmsg);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		alertbox.show();
	}

	/**
	 * Hashes the password bytes, in the platform default charset, with SHA-512. It stores the
	 * Base64 text in passwordHash and returns true. It returns false, leaving passwordHash
	 * unchanged, only when SHA-512 is unavailable.
	 */
	public static boolean hashPassword(String pwd) {
		try {
			MessageDigest digest;
			digest = MessageDigest.getInstance("SHA-512");
			digest.update(pwd.getBytes());
			storeHash(toBase64(digest.digest()));
			return true;

		} catch (NoSuchAlgorithmException e) {
			return false;
		}
	}
	private static void storeHash(String hash) {
		AppState.passwordHash = hash;
	}

	/**
	 * NO_WRAP keeps the output on one line with no trailing newline.
	 */
	public static String toBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
