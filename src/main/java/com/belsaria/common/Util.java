/*
 * Shared helpers for the Android client: hex and big-integer byte conversion, file-name splitting,
 * readable sizes and percentages, opening a stored file in an external viewer, and building alert,
 * list, confirmation and text-entry dialogs. Each dialog helper falls back to a short toast when
 * its window can't be shown. The nested L class writes every log line under the single TAG. The
 * methods keep no state between calls; the only shared data are the constant icon map and strings.
 */
package com.belsaria.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belsaria.web.UTApp;

import java.math.BigInteger;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Util {
	/**
	 * Plain holder for a request outcome: a new one starts with empty msg and body and status 0,
	 * and toString renders it as e.g. "[200] OK - done".
	 */
	public static class Result {
		public String	msg;
		public String	body;
		public int		status;
		
		public Result() {
			body = msg = "";
			status = 0;
		}
		
		@Override
		public String toString() {
			return "[" + status + "] " + msg + " - " + body;
		}
	}
	
	/**
	 * Each mode carries the title that showErrorDialog puts on the dialog.
	 */
	public enum DLG_MODE {
		AD_WARN("Warning"), AD_INFO("Information"), AD_ERR("Error");
		public final String	title;

		private DLG_MODE(String t) {
			this.title = t;
		}
	}
	
	/**
	 * Maps each dialog mode to a built-in platform icon; the entries are added in an instance
	 * initializer of an anonymous HashMap subclass.
	 */
	public static final HashMap<DLG_MODE,Integer>	DLG_ICON_MAP = new HashMap<DLG_MODE,Integer>() {{
		put(DLG_MODE.AD_ERR, android.R.drawable.ic_delete);
		put(DLG_MODE.AD_WARN, android.R.drawable.ic_dialog_alert);
		put(DLG_MODE.AD_INFO, android.R.drawable.ic_dialog_info);
	}};

	/**
	 * Uppercase hex digits indexed by nibble value, shared by the hex encoders and by hexToBytes,
	 * which therefore reads only uppercase input.
	 */
	public static final String HEXES = "0123456789ABCDEF";
	public static final String TAG = "utw";

	/**
	 * Drops the single leading zero byte that BigInteger adds to keep a positive value's sign bit
	 * clear: 255 gives {0x00,0xFF} from toByteArray and {0xFF} here. Zero gives {0x00} from
	 * toByteArray and so an empty array here; a negative value keeps its two's-complement bytes
	 * unchanged.
	 */
	public static byte[] asUnsignedByteArray(BigInteger value) {
		byte[] bytes = value.toByteArray();
		byte[] tmp;
		if (bytes[0] == 0) {
			tmp = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, tmp, 0, tmp.length);
		} else {
			tmp = bytes;
		}
		return tmp;
	}

	/**
	 * Reads a JSON array of decimal strings, e.g. ["12","34"], into BigIntegers in the same order;
	 * returns null after printing the stack trace when the text can't be parsed as JSON.
	 */
	public static BigInteger[] bigintFromJSON(String res) {
		BigInteger[] bis;
		try {
			JSONArray arr = new JSONArray(res);
			bis = new BigInteger[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				bis[i] = new BigInteger(arr.getString(i));
			}
		} catch (JSONException e) {
			bis = null;
			e.printStackTrace();
		}
		return bis;
	}

	/**
	 * Encodes each byte as two uppercase hex digits, high nibble first, so {0x0A,(byte)0xF3} gives
	 * "0AF3"; masking before the shift keeps negative bytes inside the 0 to 15 index range. Null
	 * gives null and an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuffer hex = new StringBuffer(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * Reverse of bytesToHex: expects an even-length string of uppercase digits and turns each pair
	 * into one byte. For example, "7F" gives 7*16+15 = 127, and "FF" gives 255, which the cast
	 * stores as -1.
	 */
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			int val = HEXES.indexOf(s.charAt(i)) * 16 + HEXES.indexOf(s.charAt(i + 1));
			data[i / 2] = (byte) ((val + 256) % 256);
		}
		return data;
	}

	/**
	 * Logged in means a non-empty AESKEY value is stored; a missing key reads as the empty default
	 * and so counts as logged out.
	 */
	public static boolean checkIfLoggedIn(StoreManager store) {
		return (store.getString("AESKEY", "").length() > 0);
	}

	/**
	 * Returns the last path segment, splitting on '/' and, only when that yields a single part, on
	 * backslash. So "dir/a.txt" and "C:\dir\a.txt" both give "a.txt", and a name with neither
	 * separator comes back whole.
	 */
	public static String basename(String name) {
		String[] parts = name.split("/");
		if (parts.length == 1) {
			parts = name.split("\\\\");
		}
		return parts[parts.length - 1];
	}

	/**
	 * Splits the base name at its last dot and keeps the dot with the extension: "a/b.tar.gz"
	 * gives {"b.tar", ".gz"}, and a name without a dot gives {name, ""}.
	 */
	public static String[] getNameExt(String fn) {
		fn = basename(fn);
		int pos = fn.lastIndexOf('.');
		String[] parts;
		if (pos < 0) {
			parts = new String[] { fn, "" };
		} else {
			parts = new String[] { fn.substring(0, pos), fn.substring(pos, fn.length()) };
		}
		return parts;
	}

	/**
	 * Treats val as tenths of a percent and truncates, so 455 gives "45%" and 1000 gives "100%".
	 */
	public static String getMils(int val) {
		return (val / 10) + "%";
	}

	/**
	 * Binary size units, each divisor 1024 times the one before it.
	 */
	public enum ByteUnit {
		KILO(1024.0, "KB"), MEGA(1024.0 * 1024.0, "MB"), GIGA(1024.0 * 1024.0 * 1024.0, "GB"), TERA(1024.0 * 1024.0 * 1024.0 * 1024.0, "TB"), PETA(1024.0 * 1024.0 * 1024.0 * 1024.0 * 1024.0, "PB");
		private final double	divisor;
		private final String	label;

		private ByteUnit(double d, String l) {
			this.divisor = d;
			this.label = l;
		}

		/**
		 * Values under 1024 print as whole bytes, e.g. 512 with "/s" gives "512 B/s". Larger
		 * values use the first unit, in declared order, whose quotient is below 1024, so 1536
		 * gives "1.50 KB". A value too large even for PB falls back to the raw count followed by
		 * "B". String.format uses the default locale, so the decimal mark can vary.
		 */
		public static String getVal(long b, String suffix) {
			if (b >= 1024) {
				String ret = "";
				for (ByteUnit unit : ByteUnit.values()) {
					double res = b / unit.divisor;
					if (res < 1024.0) {
						ret = String.format("%.2f %s", res, unit.label);
						break;
					}
				}
				if (ret.length() == 0) {
					ret = b + "B";
				}
				return ret + suffix;
			} else
				return String.format("%d B%s", b, suffix);
		}
	}

	/**
	 * Big-endian, with the first byte holding the highest 8 bits: 0x01020304 gives {1,2,3,4}, and
	 * -1 gives four 0xFF bytes.
	 */
	public static byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			int offset = (b.length - 1 - i) * 8;
			b[i] = (byte) ((value >>> offset) & 0xFF);
		}
		return b;
	}

	/**
	 * Asks the system to open the stored file with whatever app handles its MIME type, taking the
	 * URI and type from FileStoreManager. If no app matches, or the file manager throws
	 * UTException, a warning dialog is shown instead.
	 */
	public static void viewFile(Context ctx, String fn) {
		try {
			FileStoreManager fileMgr = FileStoreManager.getInstance();
			L.d(fileMgr.getMimeType(fn) + " - " + fileMgr.getUri(fn));
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(fileMgr.getUri(fn), fileMgr.getMimeType(fn));
			ctx.startActivity(intent);
		} catch (android.content.ActivityNotFoundException anfe) {
			Util.showErrorDialog(ctx, "No viewer found for filetype.", DLG_MODE.AD_WARN);
		} catch (UTException e) {
			Util.showErrorDialog(ctx, "Failed to start viewer.", DLG_MODE.AD_WARN);
		}
	}

	/**
	 * color is a color resource id resolved through the context; SRC_ATOP paints it only over the
	 * image's opaque pixels.
	 */
	public static void tintImage(Context ctx, int color, ImageView img) {
		img.setColorFilter(ctx.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Uses the application context, so a toast can appear without an activity, e.g. when a
	 * dialog's window is gone.
	 */
	public static void popUp(String message) {
		Toast.makeText(UTApp.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hex-encodes raw[start..end) with end exclusive, in the same uppercase form as bytesToHex;
	 * start 1 and end 3 over {1,2,3,4} give "0203".
	 */
	public static String printByteRange(byte[] raw, int start, int end) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * (end - start));
		for (int i = start; i < end; i++) {
			hex.append(HEXES.charAt((raw[i] & 0xF0) >> 4)).append(HEXES.charAt((raw[i] & 0x0F)));
		}
		return hex.toString();
	}
	
	/**
	 * A null mode gives the title "Error" and no icon. If the window token is invalid, show throws
	 * BadTokenException and the message goes to a toast instead; the dialog is returned either
	 * way, possibly never shown.
	 */
	public static AlertDialog showErrorDialog(Context ctx, String message, DLG_MODE mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(mode != null ? mode.title : "Error").setCancelable(true).setMessage(message);
		AlertDialog dlg = builder.create();
		if (mode != null) {
			dlg.setIcon(DLG_ICON_MAP.get(mode));
		}
		try {
			dlg.show();
		} catch (WindowManager.BadTokenException e) {
			popUp(message);
		}
		return dlg;
	}
	
	/**
	 * A checkedItem of 0 or more shows radio buttons with that row preselected; a negative value
	 * shows a plain list. In both cases the listener receives the tapped index.
	 */
	public static AlertDialog showListSelectDialog(Context ctx, String title, String[] items, int checkedItem, DialogInterface.OnClickListener selectListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setCancelable(true);
		if (checkedItem >= 0) {
			builder.setSingleChoiceItems(items, checkedItem, selectListener);
		} else {
			builder.setItems(items, selectListener);
		}
		AlertDialog dlg = builder.create();
		dlg.setIcon(DLG_ICON_MAP.get(DLG_MODE.AD_INFO));
		try {
			dlg.show();
		} catch (WindowManager.BadTokenException e) {
			popUp("Cannot show selection dialog");
		}
		return dlg;
	}
	
	/**
	 * Not cancelable, so the back key and outside taps don't close it: only OK, which runs
	 * okListener, or Cancel, which just dismisses.
	 */
	public static AlertDialog showConfirmDialog(Context ctx, String title, String message, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setCancelable(false).setMessage(message).setPositiveButton("OK", okListener).setNegativeButton("Cancel", null);
		AlertDialog dlg = builder.create();
		dlg.setIcon(DLG_ICON_MAP.get(DLG_MODE.AD_INFO));
		try {
			dlg.show();
		} catch (WindowManager.BadTokenException e) {
			popUp("Cannot show confirmation dialog");
		}
		return dlg;
	}
	
	/**
	 * The EditText built here is the dialog's only custom view. Unlike the other helpers, this
	 * dialog sets no icon and keeps the builder's default cancel behaviour.
	 */
	public static AlertDialog showEditDialog(Context ctx, String title, String message, DialogInterface.OnClickListener okListener) {
		EditText input = new EditText(ctx);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title).setMessage(message).setView(input).setPositiveButton("Add", okListener).setNegativeButton("Cancel", null);
		AlertDialog dlg = builder.create();
		try {
			dlg.show();
		} catch (WindowManager.BadTokenException e) {
			popUp("Cannot show edit dialog");
		}
		return dlg;
	}

	/**
	 * Thin wrapper over android.util.Log that tags every line with TAG and replaces a null message
	 * with "-"; each method returns what Log.println returns.
	 */
	public static class L {
		static int _log(int lvl, String m) {
			if (m == null) {
				m = "-";
			}
			return android.util.Log.println(lvl, TAG, m);
		}

		/**
		 * Appends the throwable's stack trace after a newline, so message and trace land in one
		 * log entry.
		 */
		static int _log(int lvl, String m, Throwable c) {
			if (m == null) {
				m = "-";
			}
			return android.util.Log.println(lvl, TAG, m + "\n" + android.util.Log.getStackTraceString(c));
		}

		public static int d(String m) {
			return _log(android.util.Log.DEBUG, m);
		}

		public static int d(String m, Throwable c) {
			return _log(android.util.Log.DEBUG, m, c);
		}

		public static int e(String m) {
			return _log(android.util.Log.ERROR, m);
		}

		public static int e(String m, Throwable c) {
			return _log(android.util.Log.ERROR, m, c);
		}

		public static int i(String m) {
			return _log(android.util.Log.INFO, m);
		}

		public static int i(String m, Throwable c) {
			return _log(android.util.Log.INFO, m, c);
		}

		public static int w(String m) {
			return _log(android.util.Log.WARN, m);
		}

		public static int w(String m, Throwable c) {
			return _log(android.util.Log.WARN, m, c);
		}
	}
}
