package valrito.modell;

/**
 * Das XML-Dokument der Zustellanfrage; wie ein Anhang mit Mimetype und Inhalt (als Text) gespeichert.
 */
public class XmlDocument extends Payload {
}
