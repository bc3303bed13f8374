/*
 * Queries a delivery-head service over HTTP GET with person or company search attributes, parses
 * its XML answer and picks one delivery server for the addressee. Each queryPerson or queryCompany
 * call goes through queryZKOPF, parseResult and fillData (or fillDataPrivateZustellung), which
 * append candidate server maps to withX509 or noX509. getZs then runs check, which filters those
 * candidates by the client's mime types and merges the preferred or a random server into zuseInfo,
 * and setZuseServer turns that map into a Zuseserver. setPrivateDelivery must be called before
 * querying, because it changes both the request parameters and how the answer is read.
 */
package valrito.external;

import at.gv.egovernment.moa.util.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerException;

import valrito.Constants;
import valrito.api.MoaException;
import valrito.modell.Zuseserver;
import valrito.util.MoaConfig;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * This class is used to query persons at the delivery head
 * ("Zustellkopf").
 *
 */
public class ZkopfRequest {

    private static Logger log = Logger.getLogger(ZkopfRequest.class);

    /**
     * Used both as the XPath element name and as the key under which the person's zbPK is kept in
     * zuseInfo.
     */
    private static final String GVZBPK = "gvZbPK";

    private static final String ZUSEURLID = "ZUSEUrlID";

    private static final String MIMETYPES = "MIMETypes";

    private static final String X509 = "X509";

    private static final String EDID = "edID";

    private static final String SERVER = "Server";

    /**
     * When true, check throws error 4006 if no candidate server with an X509 certificate survives
     * mime type filtering.
     */
    private boolean requiresEncryption = false;

    /**
     * Built by setZuseServer during getZs; it keeps its previous value (null at first) when
     * zuseInfo ends up empty.
     */
    private Zuseserver zs = null;

    private MoaConfig mcfg = null;

    /**
     * Holds the zbPK from the first successful non-private answer, then also the entries of the
     * chosen server after check; getZuseResult returns this same map.
     */
    private HashMap zuseInfo = new HashMap();

    /**
     * Candidate server maps that carry an X509 entry; they are appended across all queries on this
     * instance and replaced by their filtered copy in check.
     */
    private LinkedList withX509 = new LinkedList();

    /**
     * Candidate server maps without an X509 entry, collected and filtered the same way as
     * withX509.
     */
    private LinkedList noX509 = new LinkedList();

    /**
     * Client mime types such as "image/gif"; null means no client type is required, so
     * supportsAllMimeTypes accepts every server.
     */
    private List inputMimeTypes = new ArrayList();

    /**
     * Read from configuration; when false, checkMimeTypes keeps every server whatever its mime
     * types.
     */
    private boolean checkMimeTypes = true;

    /**
     * Switches the request to add private=true and the answer to be read by
     * fillDataPrivateZustellung, where an edID is required.
     */
    private boolean privateDelivery = false;

    /**
     * Initialize class, set input mimetypes.
     * 
     * @param mimeTypes Optional list of mimetypes that the client supports. Can
     *            be null if no input mimetypes are specified.
     */
    public ZkopfRequest(List mimeTypes) {
        // Each instance reads its own configuration; the delivery-head URL, preferred servers and
        // debug switches all come from it.
        mcfg = new MoaConfig();
        // The caller's list is stored as given, not copied.
        this.inputMimeTypes = mimeTypes;

        if (this.inputMimeTypes != null) {
            log.debug("Mimetypes to check against: " +
                    this.inputMimeTypes);
        } else {
            log.debug("No mimetypes to check against.");
        }

        // Fixed at construction, so later configuration changes do not affect this instance.
        this.checkMimeTypes = mcfg.getCheckMimetypes();
    }

    public void queryPerson(
            String nachName,
            String vorName,
            String mailadr,
            String telefon,
            String geburtstag)
            throws MoaException {
        // Search by name, e-mail, phone and birth date; the five parameters go into the query
        // string in this order.
        NameValuePair namen = new NameValuePair("sn", nachName);
        NameValuePair vornamen = new NameValuePair("givenName", vorName);
        NameValuePair email = new NameValuePair("mail", mailadr);
        NameValuePair tel = new NameValuePair("tel", telefon);
        NameValuePair geb = new NameValuePair("gvBirthdate", geburtstag);
        queryZKOPF(new NameValuePair[] { namen, vornamen, email, tel, geb });
    }

    public void queryPerson(
            String nachName,
            String vorName,
            String strasse,
            String plz,
            String ort,
            String landesCode,
            String geburtstag)
            throws MoaException {
        // Search by name, postal address and birth date.
        NameValuePair namen = new NameValuePair("sn", nachName);
        NameValuePair vornamen = new NameValuePair("givenName", vorName);
        NameValuePair str = new NameValuePair("StreetName", strasse);
        NameValuePair pc = new NameValuePair("postalCode", plz);
        NameValuePair mun = new NameValuePair("Municipality", ort);
        NameValuePair cc = new NameValuePair("CountryCode", landesCode);
        NameValuePair geb = new NameValuePair("gvBirthdate", geburtstag);
        queryZKOPF(
                new NameValuePair[] {
                    namen,
                    vornamen,
                    str,
                    pc,
                    mun,
                    cc,
                    geb });
    }

    public void queryPerson(String nachName, String vorName, String geburtstag)
            throws MoaException {
        // Search by name and birth date only.
        NameValuePair namen = new NameValuePair("sn", nachName);
        NameValuePair vornamen = new NameValuePair("givenName", vorName);
        NameValuePair geb = new NameValuePair("gvBirthdate", geburtstag);
        queryZKOPF(new NameValuePair[] { namen, vornamen, geb });
    }

    public void queryPerson(String zustellBPK, String stammzahlType)
            throws MoaException {

        // An ERV identifier is sent as gvERVCode; any other type, including null, sends the value
        // as gvZbPK.
        if ("urn:publicid:gv.at:baseid+XERV".equals(stammzahlType)) {
            NameValuePair rootnr = new NameValuePair("gvERVCode", zustellBPK);
            queryZKOPF(new NameValuePair[] { rootnr });
        } else {
            NameValuePair zbPK = new NameValuePair(GVZBPK, zustellBPK);
            queryZKOPF(new NameValuePair[] { zbPK });
        }
    }

    public void queryCompany(String stammzahl, String stammzahlType)
            throws MoaException {

        // ERV codes are sent as gvERVCode alone; other identifiers go as gvSourcePin plus a
        // gvSourcePinType parameter.
        if ("urn:publicid:gv.at:baseid+XERV".equals(stammzahlType)) {
            NameValuePair rootnr = new NameValuePair("gvERVCode", stammzahl);
            queryZKOPF(new NameValuePair[] { rootnr });
        } else {

            NameValuePair rootnr = new NameValuePair("gvSourcePin", stammzahl);
            // Any type other than XZVR or XERSB, null included, is sent as FN; for example type
            // "urn:publicid:gv.at:baseid+XZVR" gives gvSourcePin=value and gvSourcePinType=ZVR.
            String rootTypeString = "FN";

            if ("urn:publicid:gv.at:baseid+XZVR".equals(stammzahlType)) {
                rootTypeString = "ZVR";
            } else if ("urn:publicid:gv.at:baseid+XERSB".equals(stammzahlType)) {
                rootTypeString = "ERSB";
            }

            NameValuePair roottype = new NameValuePair("gvSourcePinType",
                    rootTypeString);
            queryZKOPF(new NameValuePair[] { rootnr, roottype });
        }
    }

    public void queryCompany(String name,
                             String strasse,
                             String plz,
                             String ort,
                             String landesCode)
            throws MoaException {
        // Search for a company by name and postal address.
        NameValuePair company = new NameValuePair("cn", name);
        NameValuePair street = new NameValuePair("StreetName", strasse);
        NameValuePair pc = new NameValuePair("postalCode", plz);
        NameValuePair mun = new NameValuePair("Municipality", ort);
        NameValuePair cc = new NameValuePair("CountryCode", landesCode);
        queryZKOPF(new NameValuePair[] { company, street, pc, mun, cc });
    }

    /**
     * Sends one GET request with the given parameters, checks the status and hands the parsed
     * answer to fillData; errors from the answer surface as MoaException from fillData.
     */
    private void queryZKOPF(NameValuePair[] nvp) throws MoaException {
        Document mydoc;
        int statuscode;
        InputStream in = null;
        HttpClient client = new HttpClient();
        // The endpoint comes from the "ZUSEurl" configuration property.
        String zuseURL = mcfg.getProperty("ZUSEurl");
        log.debug("Connecting to ZuseKopf: " + zuseURL);
        GetMethod gm = new GetMethod(zuseURL);

        // The array is copied into one that is one element longer, so three search parameters
        // become four with private=true last.
        if (privateDelivery) {
            NameValuePair[] newValues = new NameValuePair[nvp.length + 1];
            System.arraycopy(nvp, 0, newValues, 0, nvp.length);
            newValues[nvp.length] = new NameValuePair("private", "true");
            nvp = newValues;
        }

        gm.setQueryString(nvp);

        if (mcfg.getDebugRequests()) {
            log.debug("ZKopf request:");
            log.debug(gm.getQueryString());
        }

        try {

            // One retry only: an IOException from the second attempt reaches the outer catch and
            // becomes error 4005.
            try {
                statuscode = client.executeMethod(gm);
            } catch (IOException e) { // retry
                statuscode = client.executeMethod(gm);
            }

            // Any status other than 200 is reported as error 4002, with the response body logged
            // first; the finally block still releases the connection.
            if (statuscode != 200) {

                log.debug("Status message: " +
                        gm.getResponseBodyAsString());
                throw new MoaException(
                        4002,
                        "Received status code " +
                                statuscode +
                                " from delivery head.");

            }

            if (mcfg.getDebugRequests()) {
                log.debug(gm.getResponseBodyAsString());
            }

            in = gm.getResponseBodyAsStream();

            // parseResult returns null instead of throwing on a parse or read error, so the null
            // check below turns that case into error 4005.
            mydoc = parseResult(in);

            if (mydoc != null) {
                fillData(mydoc);
            } else {
                // The stream is closed here because the IOException thrown next skips the close
                // after fillData.
                in.close();
                throw new IOException("No document found in delivery head response.");
            }

            in.close();
        } catch (IOException e) {
            log.warn("Error reading delivery head response", e);
            throw new MoaException(4005, "Error reading delivery head response");
        } finally {
            // Runs on every path, including the MoaException thrown for a bad status or by
            // fillData.
            gm.releaseConnection();
        }
    }

    /**
     * Parses the response into a DOM; parse and read errors are only logged, and null is returned
     * in their place.
     */
    private Document parseResult(InputStream in) {
        Document doc = null;
        InputSource is = new InputSource(in);
        DOMParser parser = new DOMParser();

        // Turning off external general and parameter entities and external DTD loading keeps the
        // parser from fetching resources the response refers to.
        try {
            // do not resolve external entities or DTDs from the response
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.parse(is);
            doc = parser.getDocument();
        } catch (SAXException se) {
            log.warn("Fehler bei parsen der Antwort vom ZuseKopf: ", se);
        } catch (IOException ie) {
            log.warn("Fehler beim lesen der Antwort vom Zusekopf", ie);
        }

        return doc;
    }

    /**
     * Reads a StdAnswer document: an Error element is mapped to a MoaException, a Success element
     * fills the candidate lists, and anything else is error 4005.
     */
    private void fillData(Document doc) throws MoaException {

        try {
            Element errorNode = (Element) XPathAPI.selectSingleNode(
                    doc,
                    "/zkopf:StdAnswer/zkopf:Error",
                    Constants.NAMESPACE_NODE);
            Element successNode =
                    (Element) XPathAPI.selectSingleNode(doc,
                            "/zkopf:StdAnswer/zkopf:Success",
                            Constants.NAMESPACE_NODE);

            // Error is checked before Success, so an answer holding both is treated as an error.
            if (errorNode != null) {
                String errCode = DOMUtils.getText(errorNode);

                // Error text "403" gives 4003 (too many hits), "404" gives 4004 (no match), and
                // every other text gives 4000.
                if (errCode.compareTo("403") == 0) {
                    throw new MoaException(
                            4003,
                            "Person unaddressable - too many hits");
                } else if ("404".equals(errCode)) {
                    throw new MoaException(
                            4004,
                            "Person unaddressable - no match found");

                } else {
                    throw new MoaException(
                            4000,
                            "Unclassified error querying delivery head");
                }

            } else if (successNode != null) {

                // The non-private path reads the Success element through namespaced XPath; the
                // private path below reads Server elements by tag name instead.
                if (!privateDelivery) {
                    String gvZbPK =
                            DOMUtils.getText(XPathAPI.selectSingleNode(
                                    successNode,
                                    "zkopf:gvZbPK",
                                    Constants.NAMESPACE_NODE));

                    // ZUSE Liste bleibt nur befüllt, wenn die zuletzt abgefragte
                    // Person noch immer die Selbe ist
                    if (!zuseInfo.isEmpty()) {

                        // Several queries on one instance may combine their servers only while
                        // they hit the same person: a first answer with zbPK A is stored, and a
                        // later answer with zbPK B throws 4003.
                        if (!gvZbPK.equals(zuseInfo.get(GVZBPK))) {
                            throw new MoaException(4003, "Person unaddressable - too many hits");
                        }
                    } else {
                        zuseInfo.put(GVZBPK, gvZbPK);
                    }

                    // Every Server child of Success becomes one map with its ZUSEUrlID and
                    // MIMETypes text.
                    NodeList serverList =
                            XPathAPI.selectNodeList(successNode,
                                    "zkopf:Server",
                                    Constants.NAMESPACE_NODE);
                    HashMap[] servers = new HashMap[serverList.getLength()];

                    for (int i = 0; i < serverList.getLength(); i++) {
                        servers[i] = new HashMap();

                        Element serverElement =
                                (Element) serverList.item(i);
                        String zuseURLIdText =
                                DOMUtils.getText(XPathAPI.selectSingleNode(
                                        serverElement,
                                        "zkopf:ZUSEUrlID",
                                        Constants.NAMESPACE_NODE));
                        servers[i].put(ZUSEURLID, zuseURLIdText);

                        String mimeTypesText =
                                DOMUtils.getText(XPathAPI.selectSingleNode(
                                        serverElement,
                                        "zkopf:MIMETypes",
                                        Constants.NAMESPACE_NODE));
                        servers[i].put(MIMETYPES, mimeTypesText);

                        Element x509Node =
                                (Element) XPathAPI.selectSingleNode(
                                        serverElement,
                                        "zkopf:X509",
                                        Constants.NAMESPACE_NODE);
                        // X509 is stored only when the element exists and has text, which decides
                        // which candidate list the server joins.
                        if (x509Node != null) {
                            String x509Text = DOMUtils.getText(x509Node);
                            if (x509Text != null)
                                servers[i].put(X509, x509Text);
                        }

                        if (servers[i].containsKey(X509)) {
                            withX509.addLast(servers[i]);
                        } else {
                            noX509.addLast(servers[i]);
                        }

                        if (privateDelivery) {
                            String edIdText =
                                    DOMUtils.getText(XPathAPI.selectSingleNode(serverElement,

                                            "zkopf:edID",
                                            Constants.NAMESPACE_NODE));
                            if (edIdText != null)
                                servers[i].put(EDID, edIdText);
                        }
                    }

                    // Ends the non-private path so the private reader below is not also run on the
                    // same document.
                    return;
                }

                fillDataPrivateZustellung(doc);
                return;
            } else {
                log.warn("Antwort vom Zusekopf enthält weder Error noch Success");
                throw new MoaException(4005,
                        "Response of delivery head contains invalid content.");
            }
        } catch (TransformerException e) {
            log.warn(e);
            throw new MoaException(4000,
                    "Unclassified error querying delivery head.");
        }
    }

    /**
     * Reads every Server element in the document and keeps the four known child elements of each,
     * matching their names without regard to case.
     */
    private void fillDataPrivateZustellung(Document doc) throws MoaException {
        NodeList server = doc.getElementsByTagName(SERVER);
        HashMap[] hm = new HashMap[server.getLength()];

        for (int i = 0; i < server.getLength(); i++) {
            hm[i] = new HashMap();

            // Only direct children of each Server are read, walked from the first child through
            // its next siblings.
            Node theNode = server.item(i).getFirstChild();

            while (theNode != null) {
                String nodeName = theNode.getNodeName();

                if (nodeName.compareToIgnoreCase(ZUSEURLID) == 0 ||
                        nodeName.compareToIgnoreCase(MIMETYPES) == 0 ||
                        nodeName.compareToIgnoreCase(X509) == 0 ||
                        nodeName.compareToIgnoreCase(EDID) == 0) {
                    String nodeValue = DOMUtils.getText(theNode);
                    log.debug("Name: " + nodeName + " Value:" + nodeValue);

                    // An edID that is present but null or empty fails at once with 4004.
                    if (nodeName.compareToIgnoreCase(EDID) == 0 &&
                            (nodeValue == null || nodeValue.length() == 0)) {
                        throw new MoaException(
                                4004,
                                "404 Person unaddressable - EDID not filled");
                    }

                    hm[i].put(nodeName, nodeValue);
                }

                theNode = theNode.getNextSibling();
            }

            // A server lacking the URL id or mime types aborts the whole answer with a
            // MoaException that has no numeric code.
            if (!hm[i].containsKey(ZUSEURLID) ||
                    !hm[i].containsKey(MIMETYPES)) {
                throw new MoaException(
                        "404 Person unaddressable - no match found");
            }

            // In private delivery each server must have an edID, because setZuseServer takes the
            // bpk from it.
            if (!hm[i].containsKey(EDID)) {
                throw new MoaException(4004, "404 Person unaddressable - EDID not filled");
            }

            if (hm[i].containsKey(X509)) {
                withX509.addLast(hm[i]);
            } else {
                noX509.addLast(hm[i]);
            }
        }
    }

    /**
     * Returns a new list holding copies of the server maps that accept all client mime types, or
     * copies of all of them when checking is switched off; the input list is not changed.
     */
    private LinkedList checkMimeTypes(LinkedList nll) {
        HashMap hm;
        LinkedList rl = new LinkedList();

        for (int i = 0; i < nll.size(); i++) {
            hm = new HashMap();
            hm.putAll((Map) nll.get(i));

            if (supportsAllMimeTypes(hm.get(MIMETYPES).toString()) ||
                    !checkMimeTypes) {
                rl.addLast(hm);
            }
        }

        return rl;
    }

    /**
     * True only if every non-null client mime type, trimmed and lower-cased, is supported by the
     * server's list; "Image/GIF " is checked as "image/gif", and a null client list always passes.
     */
    private boolean supportsAllMimeTypes(String mimeTypesString) {
        HashMap map = mimeTypesStringToHashMap(mimeTypesString);

        if (inputMimeTypes != null) {

            for (int i = 0; i < inputMimeTypes.size(); i++) {
                if (inputMimeTypes.get(i) != null) {
                    String mimeType =
                            ((String) inputMimeTypes.get(i)).trim()
                                    .toLowerCase();
                    if (!isMimeTypeSupported(map, mimeType)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * @param map map, that contains mimetypes that are supported
     * @param mimeType       the mime type that is to be checked, like image/gif
     * @return true, if the mime type is supported
     * 
     */
    private boolean isMimeTypeSupported(HashMap map, String mimeType) {

        // A client type without a slash can never match.
        if (mimeType.indexOf("/") == -1) { // mimetype of signatur needs / sign

            return false;
        }

        // "image/gif" gives prefix "image" and postfix "gif".
        String prefix = mimeType.split("/")[0];
        String postfix = mimeType.split("/")[1];

        List wildCardList = (List) map.get("*");
        List specList = (List) map.get(prefix);

        // check if the wildcardtyp * supports everything or the needed type
        if ((wildCardList != null) &&
                (wildCardList.contains("*") || (wildCardList.contains(postfix)))) {

            return true;
        }

        // check if the required type is supported
        if ((specList != null) &&
                (specList.contains("*") || (specList.contains(postfix)))) {

            return true;
        }

        return false;
    }

    /**
     * Transform a String containing mimetypes separated with ',' 
     * into a hashmap, so that it can be easily compared with the input mimetypes.
     * The prefix (for example: image) of the mime type will be the key, the
     * postfixes a list as value (for example: bmp, jpg, ...). 
     * 
     * @param mimeTypesString mimetype string that has to be transformed into a hashmap
     * 
     * @return a hashmap with the supported mimetypes
     * 
     */
    private HashMap mimeTypesStringToHashMap(String mimeTypesString) {
        // "image/gif,image/png,application/pdf" becomes {image=[gif, png], application=[pdf]};
        // entries are not trimmed or lower-cased.
        String[] mimeTypes = mimeTypesString.split(",");
        if ((mimeTypes == null) || (mimeTypes.length == 0)) {
            return new HashMap();
        }

        HashMap ret = new HashMap();
        String prefix;
        String postfix;

        for (int i = 0; i < mimeTypes.length; i++) {
            // Entries without a slash are skipped rather than failing the whole list.
            if (mimeTypes[i].indexOf("/") == -1) { // mimetype of signatur needs / sign

                continue;
            }

            prefix = mimeTypes[i].split("/")[0];
            postfix = mimeTypes[i].split("/")[1];

            List entryList = (List) ret.get(prefix);

            if (entryList == null) {
                entryList = new ArrayList();
            }

            // A repeated entry such as "image/gif" twice keeps only one "gif" in the list.
            if (!entryList.contains(postfix)) {
                entryList.add(postfix);
            }

            ret.put(prefix, entryList);
        }

        return ret;
    }

    /**
     * Filters both candidate lists by mime type, then selects from servers with a certificate
     * first and from the others only when none remain.
     */
    private void check() throws MoaException {

        if (!withX509.isEmpty()) {
            log.debug("Checking mimetypes for servers with encryption certificate.");
            withX509 = checkMimeTypes(withX509);
        }

        if (!noX509.isEmpty()) {
            log.debug("Checking mimetypes for servers without encryption certificate.");
            noX509 = checkMimeTypes(noX509);
        }

        if (!withX509.isEmpty()) {
            log.debug("Searching for delivery server with X509 certificate.");

            if (!setPreferredZuseServer(withX509)) {

                log.debug("No preferred delivery server found. Choosing random one of (" +
                        withX509.size() +
                        ").");
                setRandom(withX509);
            }
        } else {

            // Without a certificate server, required encryption fails with 4006, and zuseInfo is
            // cleared so no stale zbPK is left.
            if (isRequiresEncryption()) {
                zuseInfo.clear();
                throw new MoaException(4006, "No public key available");
            }

            // With no candidates at all zuseInfo is cleared, so setZuseServer builds no server and
            // getZs returns the earlier zs, which is null unless setZs was called.
            if (noX509.isEmpty()) {
                zuseInfo.clear();
            } else {
                log.debug("Searching for delivery server without X509 certificate.");

                if (!setPreferredZuseServer(noX509)) {

                    log.debug("No preferred delivery server found. Choosing random one of (" +
                            noX509.size() +
                            ").");
                    setRandom(noX509);
                }
            }
        }
    }

    /**
     * Walks the configured preferred servers in order and uses the first one that any candidate
     * offers; with preferences [A, B] and candidates [B, A], A is chosen.
     */
    private boolean setPreferredZuseServer(LinkedList ll) {
        List pref = mcfg.getPreferredServers();

        for (int i = 0; i < pref.size(); i++) {

            if (setSinglePreferredZuseServer((String) pref.get(i), ll)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares against each candidate's ZUSEUrlID exactly; a match is merged into zuseInfo so the
     * stored zbPK stays beside the server data.
     */
    private boolean setSinglePreferredZuseServer(String zuseURL, LinkedList ll) {

        for (int i = 0; i < ll.size(); i++) {
            Map props = (Map) ll.get(i);
            String zURL = (String) props.get(ZUSEURLID);

            if (zuseURL.equals(zURL)) {
                log.debug("Found preferred delivery service: " +
                        zuseURL);
                zuseInfo.putAll(props);
                return true;
            }
        }

        return false;
    }

    /**
     * Math.random is in [0, 1), so the index is always below the size; with three servers, 0.7
     * gives 2.1 and index 2. The list must not be empty.
     */
    public void setRandom(LinkedList ll) {
        int number = (int) (Math.random() * ll.size());
        zuseInfo.putAll((Map) ll.get(number));
    }

    /**
     * The live map is returned, so changes by the caller show up in later getZs calls.
     */
    public HashMap getZuseResult() {
        return zuseInfo;
    }

    /**
     * Turns the merged map into a Zuseserver; an empty map leaves zs unchanged.
     */
    private void setZuseServer(HashMap hm) {

        if (!hm.isEmpty()) {
            zs = new Zuseserver();

            // Private delivery identifies the recipient by edID, otherwise by the zbPK from the
            // answer.
            if (privateDelivery) {
                zs.setBpk(hm.get(EDID).toString());
            } else {
                zs.setBpk(hm.get(GVZBPK).toString());
            }

            zs.setUrl(hm.get(ZUSEURLID).toString());
            zs.setMimetypes(hm.get(MIMETYPES).toString());
            // The certificate text is turned into bytes with the platform default charset.
            if (hm.containsKey(X509))
                zs.setCert(hm.get(X509).toString().getBytes());
        }
    }

    public boolean isRequiresEncryption() {
        return requiresEncryption;
    }

    public void setRequiresEncryption(boolean requiresEncryption) {
        this.requiresEncryption = requiresEncryption;
    }

    /**
     * Each call reruns check on the current lists and merges the chosen server into zuseInfo
     * again, so call it after all queries are done.
     */
    public Zuseserver getZs() throws MoaException {
        check();
        setZuseServer(zuseInfo);
        return zs;
    }

    public void setZs(Zuseserver zs) {
        this.zs = zs;
    }

    public boolean isPrivateDelivery() {
        return privateDelivery;
    }

    /**
     * Must be set before any query, since queryZKOPF, fillData and setZuseServer all read it.
     */
    public void setPrivateDelivery(boolean privateDelivery) {
        this.privateDelivery = privateDelivery;
    }

}
