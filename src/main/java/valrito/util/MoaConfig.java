/*
 * Every instance reads the configuration anew in its constructor, so callers that create one per
 * lookup see file changes at once but read the file each time. Every getter trims values. The
 * typed helpers build on getProperty and getSection, and a missing key yields null, false or the
 * given default.
 */
package valrito.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Konfiguration aus der Datei der Systemeigenschaft "moa.config", sonst aus moa.properties im
 * Klassenpfad. Ein Abschnitt ist ein Schlüsselpräfix: getProperty(name, section) liest "section.name".
 */
public class MoaConfig {

	private static Logger logger = Logger.getLogger(MoaConfig.class);
	private Properties properties = new Properties();

	/**
	 * Konstruktor, liest die Konfiguration bei jedem Aufruf neu.
	 */
	public MoaConfig() {
		String file = System.getProperty("moa.config");
		try {
			// A file path in the system property moa.config takes precedence over the classpath
			// resource.
			InputStream in = (file != null) ? new FileInputStream(file) : MoaConfig.class.getResourceAsStream("/moa.properties");
			try {
				this.properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read error is only logged, and the instance keeps whatever was loaded, possibly
			// nothing, so lookups then return null.
			logger.warn("Error reading configuration.", e);
		}
	}

	public String getProperty(String name) {
		return this.getProperty(name, null);
	}

	public String getProperty(String name, String section) {
		// With section "Namespaces" and name "mzs", the key read is "Namespaces.mzs"; a null
		// section reads the name as it is.
		String value = this.properties.getProperty(section == null ? name : section + "." + name);
		return (value == null) ? null : value.trim();
	}

	public int getIntProperty(String name, int defaultValue, String section) {
		String value = this.getProperty(name, section);
		// A value that is blank after trimming falls back to the default; text that is not a
		// number throws NumberFormatException.
		return (value == null || value.equals("")) ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * Liefert alle Schlüssel eines Abschnitts ohne dessen Präfix.
	 */
	public Properties getSection(String section) {
		Properties result = new Properties();
		String prefix = section + ".";
		for (Iterator it = this.properties.keySet().iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			if (key.startsWith(prefix)) {
				// The prefix is stripped from each key and the rest is kept: section
				// "DualDeliveryServer" turns "DualDeliveryServer.x.y" into "x.y". Values are
				// trimmed.
				result.setProperty(key.substring(prefix.length()), this.properties.getProperty(key).trim());
			}
		}
		return result;
	}

	public boolean getDebugRequests() {
		// Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
		// false.
		return Boolean.valueOf(this.getProperty("DebugRequests")).booleanValue();
	}

	public boolean getSchemaValidation() {
		return Boolean.valueOf(this.getProperty("SchemaValidation")).booleanValue();
	}

	public boolean getCheckMimetypes() {
		return Boolean.valueOf(this.getProperty("CheckMimetypes")).booleanValue();
	}

	/**
	 * @return die bevorzugten Zustellserver-URLs in der konfigurierten Reihenfolge
	 */
	public List getPreferredServers() {
		List servers = new ArrayList();
		String value = this.getProperty("PreferredServers");
		if (value != null) {
			// Example: "a, ,b" yields [a, b]. Entries are trimmed, empty ones are dropped, and the
			// order is kept.
			String[] urls = value.split(",");
			for (int i = 0; i < urls.length; i++) {
				if (urls[i].trim().length() > 0) {
					servers.add(urls[i].trim());
				}
			}
		}
		return servers;
	}

	public String getDualDeliveryServer(String friendlyName) {
		return this.getProperty(friendlyName, "DualDeliveryServer");
	}

	/**
	 * @return der dem Namen nach erste duale Zustellserver oder null
	 */
	public String getFirstDualDeliveryServer() {
		// TreeMap sorts the names in natural string order, so "A" comes before "b" and upper case
		// comes before lower case.
		TreeMap servers = new TreeMap(this.getSection("DualDeliveryServer"));
		return servers.isEmpty() ? null : (String) servers.get(servers.firstKey());
	}

	public Properties getSenderInfo(String senderProfile) {
		return this.getSection("Sender." + senderProfile);
	}

	public String getDeliveryNotificationProperty(String name) {
		return this.getProperty(name, "DeliveryNotification");
	}

	public boolean getDeliveryNotificationBooleanProperty(String name) {
		return Boolean.valueOf(this.getDeliveryNotificationProperty(name)).booleanValue();
	}

	public boolean verifyNotificationSignature() {
		return this.getDeliveryNotificationBooleanProperty("verifySignature");
	}
}
