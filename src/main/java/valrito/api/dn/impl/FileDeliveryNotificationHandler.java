/*
 * Writes each delivery notification, ZUSE or MZS, as a serialized XML file in the directory named
 * by the plugin property 'directory'. The constructor checks that property once; if it is missing,
 * blank or not a directory, the field stays null and each later notification is only warned about
 * and dropped. Both public handlers delegate to writeDeliveryNotification, which varies only the
 * file suffix and log wording.
 */
package valrito.api.dn.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import valrito.api.MoaException;
import valrito.api.dn.AbstractDeliveryNotificationHandler;
import valrito.util.MoaXMLUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class FileDeliveryNotificationHandler extends AbstractDeliveryNotificationHandler {

  private static Logger logger = Logger.getLogger(FileDeliveryNotificationHandler.class);

  /**
   * Null means no usable output directory; it is checked on every write rather than failing
   * construction.
   */
  private File directory = null;

  public FileDeliveryNotificationHandler() {
    String directoryString = super.getPluginProperty("directory");

    if (directoryString != null && !"".equals(directoryString)) {
      File configuredDirectory = new File(directoryString);
      if (!configuredDirectory.isDirectory()) {
        logger.warn("Init: Configured directory for plugin " + FileDeliveryNotificationHandler.class.getName() + " is not a valid directory.");
      } else {
        directory = configuredDirectory;
      }
    } else {
      logger.warn("Init: No directory for delivery notification output files for plugin " + FileDeliveryNotificationHandler.class.getName() + " specified. Use the 'directory' property.");
    }
  }

  /**
   * Writes the ZUSE delivery notification (/zus:DeliveryNotification) to a file.
   *
   * @param deliveryNotificationElement zus:DeliveryNotification root <code>Element</code>
   * @throws MoaException
   */
  public void handleZUSEDeliveryNotification(Element deliveryNotificationElement) throws MoaException {
    writeDeliveryNotification(deliveryNotificationElement, true);
  }


  /**
   * Writes the MZS delivery notification to a file.
   *
   * @param deliveryNotificationElement MZS:DeliveryNotification root <code>Element</code>
   * @throws MoaException
   */
  public void handleMZSDeliveryNotification(Element deliveryNotificationElement) throws MoaException {
    writeDeliveryNotification(deliveryNotificationElement, false);
  }

  private void writeDeliveryNotification(Element deliveryNotificationElement, boolean zuse) throws MoaException {
    if (directory == null) {
      logger.warn("No directory for delivery notification output files for plugin " + FileDeliveryNotificationHandler.class.getName() + " specified. Use the 'directory' property.");
    } else {

      // Names have one-second resolution, 14 digits such as 20000101000000, and a counter when that
      // name is taken (20000101000000_1). The ".zus.xml" or ".mzs.xml" suffix tells the two kinds apart.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

      String baseName = directory.getAbsolutePath() + "/" + sdf.format(new Date());
      String suffix = zuse ? ".zus.xml" : ".mzs.xml";
      File out = new File(baseName + suffix);

      // Write permission is checked for each notification; when it is missing nothing is created
      // and only a warning is logged.
      if (!directory.canWrite()) {
        logger.warn("Cannot write delivery notification to file " + out.getAbsoluteFile() + ". Insufficient write rights.");
      } else {
        try {
          // createNewFile creates the file atomically and returns false if it already exists, so
          // the loop claims the first free name: base, then base_1, base_2 and so on. This keeps
          // two notifications in the same second from overwriting each other.
          for (int i = 1; !out.createNewFile(); i++) {
            out = new File(baseName + "_" + i + suffix);
          }
          if (zuse) {
            logger.info("Writing ZUSE delivery notification to file " + out.getAbsoluteFile());
          } else {
            logger.info("Writing MZS delivery notification to file " + out.getAbsoluteFile());
          }
          // The file already exists, empty, from createNewFile; the stream writes into it, and
          // close in finally releases the handle even if serialization or writing throws.
          FileOutputStream fos = new FileOutputStream(out);
          try {
            fos.write(MoaXMLUtils.serializeToByteArray(deliveryNotificationElement, true));
            fos.flush();
          } finally {
            fos.close();
          }
        } catch (IOException e) {
          // I/O failures, including those from createNewFile, are logged and not rethrown.
          logger.warn("Cannot write delivery notification to file " + out.getAbsoluteFile() + ". I/O error: " + e.getMessage(), e);
        }
      }
    }
  }
}
