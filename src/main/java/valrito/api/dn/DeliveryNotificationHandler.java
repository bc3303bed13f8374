package valrito.api.dn;

import valrito.api.MoaException;

import org.w3c.dom.Element;

/**
 * Plugin interface for delivery notifications, loaded by DeliveryNotificationServiceHandler.
 */
public interface DeliveryNotificationHandler {

  /**
   * Receives a ZUSE notification element. Throw MoaException to report failure.
   */
  void handleZUSEDeliveryNotification(Element deliveryNotificationElement) throws MoaException;

  /**
   * Same contract for MZS notifications.
   */
  void handleMZSDeliveryNotification(Element deliveryNotificationElement) throws MoaException;
}
