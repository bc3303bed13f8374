package valrito.api.dn;

import valrito.util.MoaConfig;

/**
 * Base class of delivery notification plugins. Plugin properties are the configuration keys
 * "DeliveryNotification.plugin.<name>".
 */
public abstract class AbstractDeliveryNotificationHandler implements DeliveryNotificationHandler {

  /**
   * The configuration is read once per handler instance, and later file changes are not seen by
   * it.
   */
  private MoaConfig config = new MoaConfig();

  /**
   * For example, name "url" reads the key "DeliveryNotification.plugin.url", trimmed.
   */
  protected String getPluginProperty(String name) {
    return config.getDeliveryNotificationProperty("plugin." + name);
  }
}
