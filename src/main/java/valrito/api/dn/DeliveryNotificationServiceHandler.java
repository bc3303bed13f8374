/*
 * Receives an incoming delivery notification and dispatches it by the namespace and local name of
 * its root element. The constructor reads the zus and mzs namespace URIs from the Namespaces
 * section of MoaConfig, and DeliveryNotification compares the root against them. Handling runs in
 * a fixed order: the active switch, optional debug logging and optional schema validation. For zus
 * it then does an optional MoaSP signature check, runs a configured plugin or the logging default,
 * and builds a reply with createDeliveryNotificationACK. An mzs notification gets the same plugin
 * dispatch without a signature check or reply, and a MoaException or ParserConfigurationException
 * reaching the outer catch is logged and yields null.
 */
package valrito.api.dn;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import valrito.api.MoaException;
import valrito.api.dn.impl.LogDeliveryNotificationHandler;
import valrito.external.MoaSP;
import valrito.util.MoaConfig;
import valrito.util.MoaXMLUtils;
import valrito.util.MoaXPath;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeliveryNotificationServiceHandler {

  private static Logger logger = Logger.getLogger(DeliveryNotificationServiceHandler.class);

  private MoaConfig config = null;
  /**
   * Namespace URIs are loaded once per instance; the root's namespace is compared to them by exact
   * string equality, so the configured values must match incoming URIs character for character.
   */
  private String NS_MZS = null;
  private String NS_ZUS = null;

  public DeliveryNotificationServiceHandler() {
    config = new MoaConfig();
    NS_ZUS = config.getProperty("zus", "Namespaces");
    NS_MZS = config.getProperty("mzs", "Namespaces");
  }

  /**
   * Handles incoming delivery notifications.
   *
   * @param in DeliveryNotification from zus: or mzs:
   * @return DeliveryNotificationACK if zus: DeliveryNotification, otherwise <code>null</code>.
   */
  public Document DeliveryNotification(Document in) {

    // check if active
    boolean isActive = config.getDeliveryNotificationBooleanProperty("active");
    // When the service is switched off the document is not inspected and the caller gets null, the
    // same result as for an mzs notification or a handled error.
    if (!isActive) {
      logger.info("Delivery Notification Service not active!! Incoming delivery notification request not handled.");
      return null;
    }

    logger.info("MOA-ZS notification request.");

    // A failure to serialize the request for debug output is only logged, so it never stops
    // handling.
    if (config.getDebugRequests()) {
      try {
        logger.debug(MoaXMLUtils.serializeToString(in.getDocumentElement(), true));
      } catch (IOException e1) {
        logger.warn("Error writing incoming request.", e1);
      }
    }

    try {

      // schema validation

      logger.debug("Schema validation of notification: " + config.getSchemaValidation());

      // A document passes if it validates against either the ZUSE or the MZS schema; ZUSE is tried
      // first and MZS only after ZUSE fails. Only when both fail is error 3004 thrown, which the
      // outer catch turns into a null result.
      if (config.getSchemaValidation()) {
        try {
          MoaXMLUtils.validateZUSE(in.getDocumentElement());
          logger.debug("Schema validation successful.");
        } catch (Throwable e) {
          try {
            MoaXMLUtils.validateMZS(in.getDocumentElement());
          } catch (Throwable e1) {
            logger.debug("Schema validation failed.", e);
            throw new MoaException(3004, "Request schema validation failed.");
          }
        }
      }

      // Both namespace and local name must match; a zus root with another local name falls through
      // to the mzs test and then to error 5000.
      if (NS_ZUS.equals(in.getDocumentElement().getNamespaceURI()) &&
              "DeliveryNotification".equals(in.getDocumentElement().getLocalName())) {

        logger.debug("Handling ZUSE delivery notification.");

        // The signature to check depends on the outcome: with a Success child the dsig:Signature
        // inside it is used, otherwise the ZUSESignature under zus:Error. The path is only used
        // when signature verification is enabled.
        Element success = MoaXPath.getFirstElement(in.getDocumentElement(), "/zus:DeliveryNotification/zus:Success");
        String signatureLocation;
        if (success != null) {
          signatureLocation = "/zus:DeliveryNotification/zus:Success/dsig:Signature";
        } else {
          signatureLocation = "/zus:DeliveryNotification/zus:Error/zuse:ZUSESignature";
        }

        // verify signature
        if (config.verifyNotificationSignature()) {
          logger.debug("Verifying signature of delivery notification.");
          MoaSP moaSP = new MoaSP();
          logger.debug("Signature location: " + signatureLocation);
          // An invalid signature aborts before the IDs are read and before any handler runs, so no
          // plugin sees the notification and null is returned instead of an ACK.
          if (!moaSP.verify(in.getDocumentElement(), signatureLocation)) {
            throw new MoaException(7001, "Signature of delivery notification is invalid.");
          } else {
            logger.debug("Signature of delivery notification successfully verified.");
          }
        } else {
          logger.debug("Skipping signature verification of delivery notification.");
        }
        // get IDs
        String appDeliveryId = MoaXPath.getFirstString(in.getDocumentElement(), "//zus:AppDeliveryID/text()");
        // The IDs are read before the handler runs, so the ACK echoes the values in the incoming
        // document whatever the plugin does with the element.
        String zsDeliveryId = MoaXPath.getFirstString(in.getDocumentElement(), "//zus:ZSDeliveryID/text()");

        //
        // handle notification
        //

        String className = config.getDeliveryNotificationProperty("plugin");

        // The plugin class is loaded and instantiated by reflection on every notification, so it
        // needs a public no-argument constructor; a missing or blank plugin property selects
        // LogDeliveryNotificationHandler instead.
        if (className != null && !"".equals(className)) {

          logger.debug("Trying to load delivery notification plugin " + className);

          try {
            Class pluginClass = Class.forName(className);
            Object newInstance = pluginClass.newInstance();

            // A class that loads but does not implement DeliveryNotificationHandler is only warned
            // about; no handler runs, yet the ACK is still returned.
            if (!(newInstance instanceof DeliveryNotificationHandler)) {
              logger.warn("Cannot load plugin: class " + className + " not instanceof " + DeliveryNotificationHandler.class.getName());
            } else {
              logger.debug("Executing delivery notification plugin.");
              DeliveryNotificationHandler notificationHandler = (DeliveryNotificationHandler) newInstance;
              notificationHandler.handleZUSEDeliveryNotification(in.getDocumentElement());
            }

          } catch (ClassNotFoundException e) {
            // Loading failures are logged and processing continues to the ACK, so the sender is
            // acknowledged even though no handler ran.
            logger.warn("Error loading delivery notification plugin: class not found (" + className + ")");
          } catch (InstantiationException e) {
            logger.warn("Error loading delivery notification plugin [" + className + "]: " + e.getMessage());
          } catch (IllegalAccessException e) {
            logger.warn("Error loading delivery notification plugin [" + className + "]: " + e.getMessage());
          } catch (java.lang.NoClassDefFoundError e) {
            logger.warn("Error loading delivery notification plugin: class not found (" + className + ")");
          }
        } else {

          // use default
          logger.debug("Loading default delivery notification handler.");
          LogDeliveryNotificationHandler handler = new LogDeliveryNotificationHandler();
          handler.handleZUSEDeliveryNotification(in.getDocumentElement());
        }

        // Only the zus branch produces a response document.
        return createDeliveryNotificationACK(appDeliveryId, zsDeliveryId);

      } else if (NS_MZS.equals(in.getDocumentElement().getNamespaceURI()) &&
              "DeliveryNotification".equals(in.getDocumentElement().getLocalName())) {

        logger.debug("Handling MZS delivery notification.");

        String className = config.getDeliveryNotificationProperty("plugin");

        // use plugin
        if (className != null && !"".equals(className)) {

          logger.debug("Trying to load plugin " + className);

          try {
            Class pluginClass = Class.forName(className);
            Object newInstance = pluginClass.newInstance();

            if (!(newInstance instanceof DeliveryNotificationHandler)) {
              logger.warn("Cannot load plugin: class " + className + " not instanceof " + DeliveryNotificationHandler.class.getName());
            } else {
              DeliveryNotificationHandler notificationHandler = (DeliveryNotificationHandler) newInstance;
              notificationHandler.handleMZSDeliveryNotification(in.getDocumentElement());
            }

          } catch (ClassNotFoundException e) {
            logger.warn("Error loading delivery notification plugin: class not found (" + className + ")");
          } catch (InstantiationException e) {
            logger.warn("Error loading delivery notification plugin [" + className + "]: " + e.getMessage());
          } catch (IllegalAccessException e) {
            logger.warn("Error loading delivery notification plugin [" + className + "]: " + e.getMessage());
          } catch (Throwable t) {
            logger.warn("Error loading delivery notification plugin [" + className + "]: " + t.getMessage());
          }
        } else {
          // or fallback to default implementation
          LogDeliveryNotificationHandler handler = new LogDeliveryNotificationHandler();
          handler.handleMZSDeliveryNotification(in.getDocumentElement());
        }

        // MZS notifications get no acknowledgement document.
        return null;

      } else {
        // The message gives the root's local name followed by its namespace in brackets, showing
        // why neither branch matched.
        throw new MoaException(5000, "Unknown messsage received: " +
                in.getDocumentElement().getLocalName() +
                "[" + in.getDocumentElement().getNamespaceURI() + "]");
      }

    } catch (MoaException e) {
      // MoaExceptions from validation, signature check, an unknown root or the zus plugin handler,
      // and parser setup failures while building the ACK, all end here in a warning and a null
      // result.
      logger.warn("Error handling delivery notification.", e);
    } catch (ParserConfigurationException e) {
      logger.warn("Error handling delivery notification.", e);
    }
    return null;
  }

  /**
   * Builds a new namespace-aware document whose root zus:DeliveryNotificationACK holds
   * AppDeliveryID and then ZSDeliveryID as text children, in that order.
   */
  private Document createDeliveryNotificationACK(String appDeliveryId, String zsDeliveryId) throws ParserConfigurationException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);

    DocumentBuilder db = dbf.newDocumentBuilder();
    Document retDoc = db.getDOMImplementation().createDocument(this.NS_ZUS, "zus:DeliveryNotificationACK", null);
    // createDocument places the root in NS_ZUS, and the explicit xmlns:zus attribute declares the
    // prefix binding so that serialized output carries it.
    retDoc.getDocumentElement().setAttribute("xmlns:zus", this.NS_ZUS);
    Element deliveryNotificationACKElement = retDoc.getDocumentElement();

    // Create the AppDeliveryID Element
    Element appDeliveryIdElement = retDoc.createElementNS(this.NS_ZUS, "zus:AppDeliveryID");
    appDeliveryIdElement.appendChild(retDoc.createTextNode(appDeliveryId));
    deliveryNotificationACKElement.appendChild(appDeliveryIdElement);

    // Create the ZSDeliveryID Element
    Element zsDeliveryIdElement = retDoc.createElementNS(this.NS_ZUS, "zus:ZSDeliveryID");
    zsDeliveryIdElement.appendChild(retDoc.createTextNode(zsDeliveryId));
    deliveryNotificationACKElement.appendChild(zsDeliveryIdElement);

    return retDoc;
  }
}
