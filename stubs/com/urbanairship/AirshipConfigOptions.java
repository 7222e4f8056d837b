/*
 * Stand-in for the push service's configuration (Urban Airship), which no registry serves: the
 * fields that MyApplication sets, nothing else.
 */
package com.urbanairship;

public class AirshipConfigOptions {
	public String transport;
	public boolean inProduction;
	public String gcmSender;
	public String productionAppKey;
	public String productionAppSecret;
}
