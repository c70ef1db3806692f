/*
 * Opens the Realm database for the current user, keeping one cached configuration per user uuid.
 * The file name carries the major schema version. The minor version is the schema version that
 * triggers Migration.
 */
package com.lanrolor.realm;

import android.content.Context;

import com.lanrolor.LanrolorSettings;
import com.lanrolor.realm.migrations.Migration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealmFactory {
	private static int SCHEMA_MAJOR_VERSION = 1;
	private static int SCHEMA_MINOR_VERSION = 15;

	private static Map<String, RealmConfiguration> realmConfigurations = new ConcurrentHashMap<>();

	private static RealmConfiguration createConfiguration(String uuid) {
		// For uuid "abc" the file is "abc_1.realm"; changing the major version therefore opens a
		// new file instead of migrating the old one.
		String realmName = uuid + "_" + SCHEMA_MAJOR_VERSION + ".realm";

		return new RealmConfiguration.Builder()
			.name(realmName)
			.schemaVersion(SCHEMA_MINOR_VERSION)
			.migration(new Migration())
			.compactOnLaunch()
			.build();
	}

	private static synchronized RealmConfiguration getConfiguration(String uuid) {

		// synchronized stops two threads from both seeing the key missing and building separate
		// configurations for the same uuid.
		if (!realmConfigurations.containsKey(uuid)) realmConfigurations.put(uuid, createConfiguration(uuid));

		return realmConfigurations.get(uuid);
	}

	public static io.realm.Realm getDefault(Context context) {
		// Realm must be initialised with a context before getInstance is called.
		Realm.init(context);

		String uuid = LanrolorSettings.getUuid(context);
		return io.realm.Realm.getInstance(getConfiguration(uuid));
	}
}
