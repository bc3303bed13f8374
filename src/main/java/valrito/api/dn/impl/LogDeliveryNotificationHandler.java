/*
 * Default handler, used when no plugin is configured: it serializes the incoming notification
 * element and writes it to the log at info level, for both ZUSE and MZS. A serialization
 * IOException is caught and logged as a warning, so it does not reach the caller.
 */
package valrito.api.dn.impl;

import java.io.IOException;

import valrito.api.MoaException;
import valrito.api.dn.AbstractDeliveryNotificationHandler;
import valrito.util.MoaXMLUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class LogDeliveryNotificationHandler extends AbstractDeliveryNotificationHandler {

  private static Logger logger = Logger.getLogger(LogDeliveryNotificationHandler.class);

  /**
   * Logs the ZUSE delivery notification (/zus:DeliveryNotification).
   *
   * @param deliveryNotificationElement zus:DeliveryNotification root <code>Element</code>
   * @throws valrito.api.MoaException
   */
  public void handleZUSEDeliveryNotification(Element deliveryNotificationElement) throws MoaException {
    try {
      // The whole element, including any signature, goes into a single info entry, so the entry is
      // as large as the notification.
      logger.info(MoaXMLUtils.serializeToString(deliveryNotificationElement, true));
    } catch (IOException e) {
      logger.warn("Error writing ZUSE delivery notification to log-file.", e);
    }
  }


  /**
   * Logs the MZS delivery notification.
   *
   * @param deliveryNotificationElement MZS:DeliveryNotification root <code>Element</code>
   * @throws valrito.api.MoaException
   */
  public void handleMZSDeliveryNotification(Element deliveryNotificationElement) throws MoaException {
    try {
      logger.info(MoaXMLUtils.serializeToString(deliveryNotificationElement, true));
    } catch (IOException e) {
      logger.warn("Error writing MZS delivery notification to log-file.", e);
    }
  }
}
