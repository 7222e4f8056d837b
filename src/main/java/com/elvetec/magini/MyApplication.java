/*
 * Starts the push library when the app process starts, picking sender and app credentials by
 * package name so each regional build registers with its own account, then turns push on.
 */
package com.elvetec.magini;

import android.app.Application;
import android.util.Log;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

public class MyApplication extends Application {

	@Override
	public void onCreate() {

		String PACKAGE_NAME = getApplicationContext().getPackageName();
		Log.w("Package", PACKAGE_NAME);

		AirshipConfigOptions options = new AirshipConfigOptions();
		options.transport = "gcm";
		options.inProduction = true;

		// If the package name matches none of the three, the credential fields keep their
		// defaults.
		if (PACKAGE_NAME.equals("com.elvetec.magini")) {
			options.gcmSender = "YOUR_GCM_SENDER_ID";
			options.productionAppKey = "YOUR_PRODUCTION_APP_KEY";
			options.productionAppSecret = "YOUR_PRODUCTION_APP_SECRET";
		}

		if (PACKAGE_NAME.equals("com.elvetec.magini.de")) {
			options.gcmSender = "YOUR_DE_GCM_SENDER_ID";
			options.productionAppKey = "YOUR_DE_PRODUCTION_APP_KEY";
			options.productionAppSecret = "YOUR_DE_PRODUCTION_APP_SECRET";
		}

		if (PACKAGE_NAME.equals("com.elvetec.magini.fr")) {
			options.gcmSender = "YOUR_FR_GCM_SENDER_ID";
			options.productionAppKey = "YOUR_FR_PRODUCTION_APP_KEY";
			options.productionAppSecret = "YOUR_FR_PRODUCTION_APP_SECRET";
		}

		// Take off
		UAirship.takeOff(this, options);
		// Push is enabled only after the library has been started with these options.
		PushManager.enablePush();

	}

}
