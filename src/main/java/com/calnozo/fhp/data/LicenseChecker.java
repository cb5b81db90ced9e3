/*
 * Checks the app's licence by starting a guard service in a helper package and waiting for an
 * encrypted broadcast reply. verifyLicense tries the pers package first, then the validator
 * package via checkValidator, which a failed pers reply also triggers. ServiceResultReceiver
 * handles one reply, checks it against the device's Android ID and passes the outcome to
 * StartupActivity.setStatus; verifyToken later re-checks a stored token with the primary key. The
 * activity must be a StartupActivity, since several paths cast it.
 */
package com.calnozo.fhp.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.fhp.StartupActivity;
import com.calnozo.fhp.games.AesCipher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class LicenseChecker
{
	public static final byte[] PRIMARY_KEY =
		{'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','1'};

	private static final byte[] SECONDARY_KEY =
		{'P','L','A','C','E','H','O','L','D','E','R','_','K','E','Y','2'};
	private static final char[] SALT_CHARS =   {
		'P','L','A','C','E','H','O','L','D','E','R','_','S','A','L','T' };

	Activity activity;

	public LicenseChecker(Activity act) {
		activity = act;
	}

	public final void verifyLicense()
	{
		try
		{
			Context ctx = activity.getApplicationContext();
			String androidId =
				CompatUtils.getAndroidId(activity);
			final String pkgSvr = "com.calnozo.personificator";
			// Only a non-negative version sends the request to the pers package; otherwise the
			// validator is tried next.
			long persVers = CompatUtils.readLongFromService(activity, pkgSvr);
			if (persVers >= 0)
			{
				// Launch guard service asynchronously in pers package:
				AesCipher cipher = new AesCipher(SECONDARY_KEY, SALT_CHARS);
				// The request carries the package name and Android ID joined by a bar, encrypted
				// with the secondary key; the receiver gets the same cipher to decrypt the reply.
				String plain = activity.getPackageName() + "|"
					+ androidId;
				byte[] encrypted = cipher.encrypt(plain.getBytes());
				Intent intent = new Intent()
					.setClassName(pkgSvr, pkgSvr + ".PersService")
					.putExtra(pkgSvr + ".package", encrypted);
				ServiceResultReceiver result =
					new ServiceResultReceiver(this, pkgSvr, cipher, androidId);
				// The receiver is registered before the service starts, and only senders holding
				// the REPLY permission can deliver to it.
				ctx.registerReceiver(result,
					new IntentFilter(pkgSvr
					+ ".BROADCAST"), "com.calnozo.pers.REPLY", null);
				boolean bigApi = (persVers >= 2);
				ComponentName comName = startGuardService(ctx, intent, bigApi);
				if (comName != null) {
					// successful launch, wait for asynchronous report
					return;
				}
				// If the service was not started, no reply will come, so the receiver is removed
				// before falling back.
				ctx.unregisterReceiver(result);
			}
			// launch guard service in validator package:
			if (checkValidator(activity, androidId)) {
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		((StartupActivity) activity).showErrorCode(0, 546);
	}

	protected final boolean checkValidator(Context ctx, String androidId)
	{
		// Without an Android ID, or below platform 14, it shows an error stamped with the current
		// time and returns true, so the caller treats the check as settled and does not also show
		// 546.
		if (CompatUtils.isNullOrEmpty(androidId)
			|| (DeviceUtils.PLATFORM < 14))
		{
			((StartupActivity) activity).showErrorCode(
				System.currentTimeMillis(), -1);
			return(true);
		}
		final String pkgSvr = "com.calnozo.fhp.validator";
		long valVers = CompatUtils.readLongFromService(activity, pkgSvr);
		if (valVers < 0) return(false);
		// The launch intent carries no payload; the reply is decrypted with the primary key and
		// matched against this device's Android ID.
		Intent launcher = new Intent();
		launcher.setClassName(pkgSvr, pkgSvr + ".ValService");
		AesCipher veil = new AesCipher(PRIMARY_KEY, null);
		ServiceResultReceiver result =
			new ServiceResultReceiver(this, pkgSvr, veil, androidId);
		try
		{
			ctx.registerReceiver(result, new IntentFilter(
				pkgSvr + ".BROADCAST"), "com.calnozo.fhp.ACCESS", null);
			boolean bigApi = (valVers >= 12);
			ComponentName comName = startGuardService(ctx, launcher, bigApi);
			if (comName != null)
			{
				return(true);
			}
		}
		catch (SecurityException e)
		{
		}
		// Reached when the service did not start or a SecurityException was thrown; the receiver
		// is removed so it does not linger.
		ctx.unregisterReceiver(result);
		return(false);
	}

	private static ComponentName startGuardService(Context ctx, Intent launcher, boolean bigApi)
	{
		// A foreground start is used only when the service version allows it and the device runs
		// API 26 or later; both calls return null when no matching service exists.
		if (bigApi && (Build.VERSION.SDK_INT >= 26))	// Android 8.0.0
		{
			return(ctx.startForegroundService(launcher));
		}
		else
		{
			return(ctx.startService(launcher));
		}
	}

	public final boolean openStorePage()
	{
		Uri storeUri = Uri.parse(StoreLinks.STORE_URL);
		try
		{
			// Opens the validator's store page with request code 901; any failure, such as no app
			// to handle the view, returns false.
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
				storeUri), 901);
			return(true);
		}
		catch (Exception e)
		{
		}
		return(false);
	}

	public static boolean verifyToken(Context ctx, byte[] token)
	{
		if (DeviceUtils.PLATFORM < 14) {
			return(true);
		}
		if (token == null) {
			return(false);
		}
		AesCipher cipher = new AesCipher(PRIMARY_KEY, null);
		DataInputStream dataIn = new DataInputStream(
			cipher.decryptStream(new ByteArrayInputStream(token)));
		boolean accepted = false;
		// The token holds a timestamp, the Android ID and a name; acceptance rests only on the ID,
		// so a missing trailing name still leaves accepted true.
		try {
			dataIn.readLong();
			accepted = dataIn.readUTF().equals(CompatUtils.getAndroidId(ctx));
			dataIn.readUTF();
		} catch (IOException e) {
		}
		try {
			dataIn.close();
		} catch (IOException e1) {
		}
		return(accepted);
	}

	protected static final class ServiceResultReceiver
		extends BroadcastReceiver
	{
		private LicenseChecker owner;
		private long timeStamp = 0;
		private String name = null;
		private String packageName;
		private AesCipher cipher;
		private String expectedToken;

		public ServiceResultReceiver(LicenseChecker host, String packageName, AesCipher cipher, String expectedToken)
		{
			this.owner = host;
			this.packageName = packageName;
			this.cipher = cipher;
			this.expectedToken = expectedToken;
		}

		@Override
		public final void onReceive(Context ctx, Intent intent)
		{
			ctx.unregisterReceiver(this);
			int errCode = 0;
			byte[] responseBytes = null;
			try
			{
				// A result of -1 means success; a missing result extra counts as error 561.
				errCode = intent.getIntExtra(packageName + ".result", 561);
				if (errCode == -1)
				{
					responseBytes = intent.getByteArrayExtra(packageName + ".bytes");
					if (responseBytes != null)
					{
						byte[] decrypted = cipher.decrypt(responseBytes);
						if (!parseResult(decrypted))
						{
							errCode = 561;
							responseBytes = null;
						}
						else if (packageName.equals("com.calnozo.personificator"))
						{
							// re-encrypt with the key that verifyToken uses
							AesCipher cipher2 =
								new AesCipher(LicenseChecker.PRIMARY_KEY, null);
							responseBytes = cipher2.encrypt(decrypted);
						}
					}
					else
					{
						errCode = 561;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				errCode = 1811;
			}
			if (errCode != -1)
			{
				// On failure the parsed stamp and name are cleared; a pers failure then tries the
				// validator, and if that call returns true, setStatus is left to the validator's
				// own receiver or to the error already shown.
				timeStamp = 0;
				name = null;
				if (packageName.equals("com.calnozo.personificator"))
				{
					if (owner.checkValidator(owner.activity.getApplicationContext(), expectedToken))
					{
						return;
					}
				}
			}
			((StartupActivity) owner.activity).setStatus(timeStamp, errCode, name, responseBytes);
		}

		/**
		 * Reads a timestamp, Android ID and name in that order; the name is read and ok is set
		 * only when the ID matches expectedToken, so a mismatch or short payload returns false.
		 */
		private boolean parseResult(byte[] result)
		{
			boolean ok = false;
			DataInputStream dataIn = null;
			try
			{
				ByteArrayInputStream in = new ByteArrayInputStream(result);
				dataIn = new DataInputStream(in);
				long stamp = dataIn.readLong();
				String hwid = dataIn.readUTF();
				if (hwid.equals(expectedToken))
				{
					timeStamp = stamp;
					name = dataIn.readUTF();
					ok = true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				dataIn.close();
			}
			catch (IOException e2)
			{
			}
			return(ok);
		}
	}
}
