/*
 * Loads customization XML into RConf's static tables. The constructor stores the application
 * context and hands it to RConf, which keeps it statically, so no activity is held.
 * loadLocalCustomization empties RConf and then streams the asset through loadCustomization.
 * Called on its own, loadCustomization lays its entries over what is already loaded. Read and
 * parse errors are only logged, so a failure part way through keeps the entries read up to that
 * point.
 */
package com.norrezo.monrepertoire.customization;

import android.content.Context;
import android.util.Xml;

import com.norrezo.monrepertoire.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Fills RConf from a customization XML (the settings.xml asset):
 * <pre>
 * &lt;customization&gt;
 *   &lt;version value="1"/&gt;
 *   &lt;features&gt;&lt;feature name="SyncAutoRetry" enabled="true" default="true" value="60,300"/&gt;&lt;/features&gt;
 *   &lt;settings&gt;&lt;setting name="BaseURL" value="..."/&gt;&lt;/settings&gt;
 *   &lt;credentials&gt;&lt;credential name="Login" value=""/&gt;&lt;/credentials&gt;
 *   &lt;media-lib&gt;&lt;media name="PricingInfoURL" value="..."/&gt;&lt;/media-lib&gt;
 *   &lt;databases&gt;&lt;database type="1" enabled="true"/&gt;&lt;/databases&gt;
 * &lt;/customization&gt;
 * </pre>
 * A feature's enabled defaults to true, its default to false. An attribute left out of a feature
 * that is already loaded keeps its loaded value.
 */
public class LocalCustomizationHandler {

	private final Context context;

	public LocalCustomizationHandler(Context context) {
		this.context = context.getApplicationContext();
		RConf.setContext(this.context);
	}

	/**
	 * Replaces the whole customization with the given asset's.
	 */
	public void loadLocalCustomization(String asset) {
		// Clearing first means entries missing from the asset don't survive from an earlier load;
		// if the asset cannot be opened, RConf stays empty.
		RConf.clear();
		try {
			InputStream in = context.getAssets().open(asset);
			try {
				loadCustomization(in);
			} finally {
				// loadCustomization catches its own exceptions, so only open or close failures
				// reach the outer catch.
				in.close();
			}
		} catch (Exception e) {
			Log.debug("LocalCustomizationHandler: cannot read " + asset + ": " + e);
		}
	}

	/**
	 * Overrides only the entries the given XML holds.
	 */
	public void loadCustomization(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Only start tags count: wrapper elements such as features and settings, and all end
			// tags, are skipped, so nesting is never checked and a setting tag counts wherever it
			// sits.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				// Both are null when the attribute is absent; Hashtable rejects null keys and
				// values, so such an entry throws, and the catch below ends the whole parse at
				// that element.
				String name = parser.getAttributeValue(null, "name");
				String value = parser.getAttributeValue(null, "value");
				if ("feature".equals(tag)) {
					// An existing feature is updated in place, so attributes the XML leaves out
					// keep their loaded values; a new one starts enabled and not on by default.
					RConf.Feature f = RConf.features.get(name);
					if (f == null) {
						f = new RConf.Feature();
						RConf.features.put(name, f);
					}
					String enabled = parser.getAttributeValue(null, "enabled");
					String defaultOn = parser.getAttributeValue(null, "default");
					if (enabled != null) {
						// parseBoolean gives true only for "true" in any case; any other text
						// gives false.
						f.enabled = Boolean.parseBoolean(enabled);
					}
					if (defaultOn != null) {
						f.defaultOn = Boolean.parseBoolean(defaultOn);
					}
					if (value != null) {
						f.value = value;
					}
				} else if ("setting".equals(tag)) {
					RConf.settings.put(name, value);
				} else if ("credential".equals(tag)) {
					RConf.credentials.put(name, value);
				} else if ("media".equals(tag)) {
					RConf.mediaLib.put(name, value);
				} else if ("database".equals(tag)) {
					String enabled = parser.getAttributeValue(null, "enabled");
					// The type is trimmed and parsed, so a missing or non-numeric type ends the
					// parse. A missing enabled counts as true: <database type="1"/> enables type
					// 1.
					RConf.databases.put(Integer.valueOf(parser.getAttributeValue(null, "type").trim()),
							Boolean.valueOf(enabled == null || Boolean.parseBoolean(enabled)));
				} else if ("version".equals(tag)) {
					RConf.version = value;
				}
			}
		} catch (Exception e) {
			Log.debug("LocalCustomizationHandler: cannot parse the customization: " + e);
		}
	}
}
