/*
 * Accepts an incoming delivery request as an XML document, validates it and stores it through
 * Hibernate, finds a delivery server for the recipient and hands the stored request id to a work
 * queue. DeliveryRequest drives the whole path. One transaction covers validation, saving, the
 * server lookup through getZuseserver and the queue assignment; a second transaction is opened
 * only when adding to the queue fails. A request carrying a sync id registers its MoaSync instance
 * in a static table keyed by that id, then polls the instance's SyncStatus until the status
 * changes, the wait time runs out or terminate is called. A static counter of requests in progress
 * influences which queue a request is given.
 */
package valrito.api;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import valrito.external.MoaSZR;
import valrito.external.ZkopfRequest;
import valrito.modell.Identification;
import valrito.modell.Internetaddress;
import valrito.modell.Payload;
import valrito.modell.Postaladdress;
import valrito.modell.Rcpt;
import valrito.modell.Request;
import valrito.modell.Zuseserver;
import valrito.util.HibernateUtil;
import valrito.util.MoaConfig;
import valrito.util.MoaFactory;
import valrito.util.MoaXMLUtils;

import net.sf.workqueue.QueueException;
import net.sf.workqueue.WorkQueue;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.w3c.dom.Document;

/**
 * MoaSync nimmt ein Zustelldokument entgegen, speichert es und reiht es in die Zustellwarteschlange ein.
 */
public class MoaSync {

	private static Logger logger = Logger.getLogger(MoaSync.class);
	/**
	 * Number of DeliveryRequest calls in progress across all instances. It is raised at the start
	 * and lowered in the finally block, so it already includes the current call when read during
	 * queue assignment.
	 */
	private static int count = 0;
	/**
	 * Polled by the wait loop of DeliveryRequest. getSyncStatus returns this same object, so
	 * changes made through it are what that loop sees; status -1 keeps the loop waiting.
	 */
	private SyncStatus syncStatus = null;
	/**
	 * Volatile because terminate may run on another thread while DeliveryRequest polls it. It is
	 * set true only once a sync request is detected, and clearing it ends the wait early.
	 */
	private volatile boolean running = false;
	/**
	 * Set true after the wait for a sync request has finished, whatever ended it.
	 */
	private volatile boolean stopped = false;
	/**
	 * Maps each sync id to the MoaSync instance waiting for it and is shared by all instances.
	 * addSyncWatchDogThread allows at most one instance per id.
	 */
	private static Hashtable syncWatchDogThreads = new Hashtable();
	private MoaConfig config = null;
	
	/**
	 * Konstruktor
	 */
	public MoaSync() {
		// Read per instance; request logging, schema validation and the sync wait time all come
		// from this configuration.
		this.config = new MoaConfig();
		// Each instance has its own status object, which the sync wait in DeliveryRequest reads.
		this.syncStatus = new SyncStatus();
	}
	
	/**
	 * Gibt den aktuellen Status des Synchrone-Übertragung-Threads zurück.
	 * 
	 * @return	Aktueller SyncStatus
	 */
	public synchronized SyncStatus getSyncStatus() {
		return this.syncStatus;			
	}
	
	/**
	 * Gibt zurück, ob der Synchrone-Übertragung-Thread beendet ist.
	 * 
	 * @return true, wenn der Thread fertig ist.
	 */
	public boolean isStopped() {
		return this.stopped;
	}
	
	/**
	 * Bereitet den Thread zum Beenden vor.
	 */
	public void terminate() {
		// Only clears the flag. The waiting thread notices it at its next poll, about 50 ms later
		// at most, and then answers with whatever status it holds.
		this.running = false;
	}

	/**
	 * Gibt eine Liste mit allen Synchrone-Übertragung-Threads zurück.
	 * 
	 * @return	Liste der aktuellen Synchrone-Übertragung-Threads.
	 */
	public synchronized static List getSyncWatchDogThreads() {
		// Copies the registered instances into a new list while holding the class lock, so callers
		// get a snapshot that later additions or removals do not change.
		Enumeration threadKeys = syncWatchDogThreads.keys();
		ArrayList resultList = new ArrayList();
		while (threadKeys.hasMoreElements()) {
			resultList.add(syncWatchDogThreads.get(threadKeys.nextElement()));
		}
		return resultList;
	}

	/**
	 * Gibt den in der ID angegebenen Synchrone-Übertragung-Thread zurück.
	 * 
	 * @param id	SyncId des gewünschten Threads
	 * @return	Der angeforderte Synchrone-Übertragung-Thread.
	 */
	public synchronized static MoaSync getSyncWatchDogThread(String id) {
		// Returns null when no instance is registered under the id.
		return (MoaSync) syncWatchDogThreads.get(id);
	}

	/**
	 * Entfernt einen Synchrone-Übertragung-Thread aus der Liste der Threads.
	 * 
	 * @param id	SyncId des Threads.
	 * @throws MoaException	Fehler, wenn da Thread nicht gefunden wird.
	 */
	public synchronized void removeSyncWatchDogThread(String id) throws MoaException {
		// Hashtable rejects a null key with NullPointerException, which is turned into
		// MoaException here. An id that is not registered is removed without any error.
		try {
			syncWatchDogThreads.remove(id);
		} catch (NullPointerException npe) {
			throw new MoaException("Thread with id " + id + " not found in thread list.");
		}
	}

	/**
	 * Trägt einen neuen Synchrone-Übertragung-Thread in die Liste ein
	 * 
	 * @param id	SyncId des Threads
	 * @param watchDog	Thread
	 * @throws MoaException	wenn bereits ein Thread mit dieser ID eingetragen ist.
	 */
	public synchronized static void addSyncWatchDogThread(String id, MoaSync watchDog) throws MoaException {
		// The lookup and the put run under the same class lock, so two callers with one id cannot
		// both register. The second caller gets a MoaException, which DeliveryRequest reports as
		// an error response.
		Object o = syncWatchDogThreads.get(id);
		if (o != null) {
			throw new MoaException("Thread with given id already registered.");
		}
		logger.debug("Adding sync watchdog thread (" + id + ")");
		syncWatchDogThreads.put(id, watchDog);
	}
	
	/**
	 * Erhöht Thread-Zähler um 1
	 */
	private synchronized static void inc() {
		count++;
	}
	
	/**
	 * Vermindert Thread-Zähler um 1
	 */
	private synchronized static void dec() {
		count--;
	}
	
	/**
	 * Liefert Zahl der Threads.
	 * 
	 * @return	Zahl der Threads
	 */
	public static int getCount()
	{
		return count;
	}
	
	/**
	 * Verwaltet Pooling und Synchronisation des Threads, welcher die Zustellanfrage durchführt.
	 * 
	 * @param in	Das XML-Dokument der eingehenden Anfrage
	 * @return	Deliverresponse
	 */
	public Document DeliveryRequest(Document in) {
		// Logs the complete incoming document only when request debugging is configured. A
		// serialization failure is logged and does not stop the request.
		if (this.config.getDebugRequests()) {
			try {
				logger.debug(MoaXMLUtils.serializeToString(in.getDocumentElement(), true));
			} catch (IOException e) {
				logger.warn("Error writing incoming request.", e);
			} 
		}
				
		// Must be balanced by the dec call in the finally block below, which runs on every exit
		// from the first try, including the error responses.
		inc();
		WorkQueue queue = MoaFactory.getQueue();
		long start = System.currentTimeMillis();
		// Placeholder values. They are only read after a successful commit, because every failure
		// returns from a catch block.
		long requestId = -1;
		int queueId = -1;
		boolean partial = false, sync = false;
		Request r = null;
		
		/*
		 * Lege neue Hibernate-Session an bzw. nutze aktuelle
		 */
		Session sess = HibernateUtil.getCurrentSession();
		/*
		 * Starte neue Transaktion
		 */
		Transaction tx = sess.beginTransaction();
		// Stays true until the commit succeeds; the finally block uses it to unregister a sync
		// instance and roll back.
		boolean error = true;
		try {
			logger.debug("Performing schema validation: " + this.config.getSchemaValidation());
			// Validiere MZS gegen XML-Schema
			if (this.config.getSchemaValidation()) {
				try {
					if (!MoaXMLUtils.validateMZS(in.getDocumentElement())) {
						throw new MoaException(3004, "Request schema validation failed.");
					}
					logger.debug("Schema successfully validated.");
				} catch (Throwable t) {
					logger.debug("Schema validation failed.", t);
					throw new MoaException(3004, "Request schema validation failed.");
				}
			}
			
			logger.debug("Saving request in database.");
			// speichert request und Unterobjekte in DB ...
			r = MoaMapper.saveRequest(sess, in);
			// A non-null sync id makes the call synchronous. The instance is registered under that
			// id right after saving, and the caller waits for the delivery outcome further below.
			sync = (r.getSyncId() != null);
			if (sync) {
				logger.info("Sync request detected.");
				this.running = true;
				addSyncWatchDogThread(r.getSyncId(), this);
			}
			// A server already attached to the saved request skips the lookup entirely.
			Zuseserver zsvr = r.getZuseserver();
			
			// Delivery-Head-Query, lookup in Zustellserverdatenbank
			if (zsvr == null) {
				logger.debug("Starting delivery head query");
				
				// Collects the MIME types of the main XML document and of every payload;
				// getZuseserver builds its ZkopfRequest from this list.
				List mimeTypes = new ArrayList();
				if (r.getXmlDocument() != null) {
					mimeTypes.add(r.getXmlDocument().getMimetype());
				}
								
				if (r.getPayload() != null) {
					Iterator it = r.getPayload().iterator();
					while (it.hasNext()) {
						mimeTypes.add(((Payload) it.next()).getMimetype());
					}
				}
				
				try {
					zsvr = this.getZuseserver(r.getRcpt(), r.getRequiresEncryption(), r.isPrivateDelivery(), r.getSenderProfileId(), mimeTypes);
				} catch (MoaException me) {
					/**
					 * Wenn keine ZS verfügbar, dann DualDelivery machen
					 */
					if (me.getErrorCode() == 4004) {
						if (r.getDualDelivery() != null) {
							logger.info("Dual delivery requested.");
							String dualDeliveryServer = r.getDualDelivery().getDualDeliveryServer();
							// If the request names no server, the first configured one is taken,
							// or 8001 is raised if there is none. Otherwise the value is looked up
							// as a configured friendly name. Only if that lookup fails is the
							// value used unchanged, provided it parses as a URL, else 8002 is
							// raised; a plain word such as backup that is neither fails with 8002.
							if (dualDeliveryServer == null) {
								String firstDualDeliveryServer = this.config.getFirstDualDeliveryServer();
								if (firstDualDeliveryServer == null) {
									logger.info("No dual delivery server found. Neither in request, nor in configuration.");
									throw new MoaException(8001, "No dual delivery server found. Neither in request nor in configuration.");
								} else {
									logger.info("Taking some dual delivery server from configuration.");
									dualDeliveryServer = firstDualDeliveryServer;
								}
							} else {
								String dualDeliveryServerString = r.getDualDelivery().getDualDeliveryServer();
								if (this.config.getDualDeliveryServer(dualDeliveryServerString) == null) {
									try {
										new URL(dualDeliveryServerString);
										logger.info("Dual delivery server url found in request.");
										dualDeliveryServer = dualDeliveryServerString;
									} catch (MalformedURLException err) {
										throw new MoaException(8002, "Given dual delivery server with friendlyname " + dualDeliveryServerString + " not found in configuration");
									}
								} else {
									logger.info("Dual delivery server found in configuration.");
									dualDeliveryServer = this.config.getDualDeliveryServer(dualDeliveryServerString);
								}
							}
							if (dualDeliveryServer != null) {
								logger.info("Dual delivery server url: " + dualDeliveryServer);
								zsvr = new Zuseserver();
								zsvr.setBpk("");
								zsvr.setUrl(dualDeliveryServer);
								zsvr.setMimetypes("*/*");
							}
						}
					} else {
						throw me;
					}
				}
				
				if (zsvr == null) {
					logger.warn("No delivery server available.");
					// Rolls back before throwing; the finally block checks isActive, so the
					// transaction is not rolled back twice.
					if (tx.isActive()) {
						tx.rollback();
					}
					throw new MoaException(4004, "Person unadressable.");
				}
			} else {
				logger.info("Skipping delivery head query.");
			}
						
			// The found or synthesized server is saved in the same transaction as the request.
			sess.save(zsvr);
			r.setZuseserver(zsvr);
			/**
			 * Reihung in die Warteschlange
			 */
			queueId = MoaFactory.getMinload();
			// The request keeps the id from getMinload if it equals MoaFactory.getQueueId or if
			// more than five requests are in progress; otherwise it is stored with -1. Example:
			// with 3 requests running, getMinload 2 and getQueueId 1, it is stored with -1 and not
			// added to the queue below.
			if ((queueId == MoaFactory.getQueueId()) || (MoaSync.getCount() > 5)) {
				logger.debug("Setting queue id.");
				r.setQueueId(queueId);
			} else {
				// keiner bestimmten Warteschlange zuordnen
				logger.debug("Sync: Irgendwer ...");
				r.setQueueId(-1);
			}
				
			// requestId is what the queue receives below; partial decides the response of an
			// asynchronous request.
			requestId = r.getId();
			partial = MoaMapper.isPartialSuccess(r.getPayload());
			tx.commit();
			error = false;
		} catch (HibernateException he) {
			logger.warn("HibernateException", he);
			String appDeliveryId = r != null ? r.getAppDeliveryId() : "";
			String mzsId = r != null ? String.valueOf(r.getId()) : "";
			return MoaResponse.getError(appDeliveryId, mzsId, "500", "Hibernate Exception", null);
		} catch (MoaException me) {
			logger.warn("MoaException", me);
			String mzsId = "";
			String appDeliveryId = "";
			if (r != null) {
				appDeliveryId = r.getAppDeliveryId();
				mzsId = String.valueOf(r.getId()); 
			}
			return MoaResponse.getError(appDeliveryId, mzsId, String.valueOf(me.getErrorCode()), me.getMessage(), null);
		} catch (Exception e) {
			logger.warn("Exception", e);
			String deliverid = "";
			if (r != null) { 
				deliverid = r.getAppDeliveryId();
			}
				
			return MoaResponse.getError(deliverid, "", "500", e.toString(), null);
		} catch (Throwable t) {
			logger.warn("Throwable", t);
			String appDeliveryId = r != null ? r.getAppDeliveryId() : "";
			String mzsId = r != null ? String.valueOf(r.getId()) : "";
			return MoaResponse.getError(appDeliveryId, mzsId, "500", "Internal Error", null);
		} finally {
			// Also runs for the returns in the catch blocks, so the counter and the registry are
			// cleaned up on every failure.
			dec();
			if (error) {
				if (sync) {
					// The two-argument remove drops the entry only if it still maps to this
					// instance. A duplicate sync id that failed to register therefore leaves the
					// instance already waiting under it in place.
					syncWatchDogThreads.remove(r.getSyncId(), this);
				}
				logger.debug("rollback...");
				try {
					// Uses the current session again rather than tx; isActive avoids a second
					// rollback after the explicit one for error 4004.
					if (HibernateUtil.getCurrentSession().getTransaction().isActive()) {
						HibernateUtil.getCurrentSession().getTransaction().rollback();
					}
				} catch (HibernateException err) {
					logger.warn("Could not rollback transaction.");
				}
			}
		}
						
		/*
		 * Enqueue
		 */
		try {
			logger.debug("Sync: enqueue (" + requestId + ") ...");
			// Only requests stored with this node's queue id are added here; requests stored with
			// -1 or another queue id are only kept in the database.
			if (queueId == MoaFactory.getQueueId()) {
				queue.add(new Long(requestId));	
			}
		} catch (QueueException qe) {
			// On a queue failure, the committed request is reset to queue id -1 in a new
			// transaction. A failure there is only logged, and the caller still gets the normal
			// response below.
			logger.warn("QueueException", qe);
				
			sess = HibernateUtil.getCurrentSession();		
			tx = sess.beginTransaction();
			error = true;
				
			try {
				Request req = (Request) sess.load(Request.class, new Long(requestId));
				if(req == null) {
					throw new ObjectNotFoundException( new Long(requestId), Request.class.toString());
				}
				req.setQueueId(-1);
					
				tx.commit();
				error = false;
					
			} catch (HibernateException he) {
				logger.warn("HibernateException", he);		
			} finally {
				if (error) {
					logger.warn("rollback ...");
					try {
						if (HibernateUtil.getCurrentSession().getTransaction().isActive()) {
							HibernateUtil.getCurrentSession().getTransaction().rollback();
						}
					} catch (HibernateException err) {
						logger.warn("Could not rollback transaction.");
					}
				}
			}			
		}	    
						
		long stop = System.currentTimeMillis();
		logger.debug("time: " + (stop - start) + "ms");
		
		/**
		 * Wenn synchrone Operation, dann Ergebnis zurückgeben ...
		 */
		if (sync) {
			// MaxWaitTime is read in seconds from the sync section, with a default of 10, and
			// converted to milliseconds. With the default, the loop sleeps at most 200 times for
			// 50 ms.
			int maxWaitTime = this.config.getIntProperty("MaxWaitTime", 10, "sync");
			
			logger.debug("Waiting for sync thread " + r.getSyncId() + " to terminate (max wait time: " + maxWaitTime + " seconds)");
			long runningTime = 0;
			long sleepMillis = 50;
			maxWaitTime = maxWaitTime * 1000;
			// Status -1: Zustellung läuft noch
			while ((runningTime < maxWaitTime) && (this.syncStatus.getStatus() == -1) && (this.running)) {
				try {
					Thread.sleep(sleepMillis);
					runningTime += sleepMillis;
				} catch (InterruptedException e) {
					logger.warn("InterruptedException:", e);
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Only chooses the log message; the response depends solely on the status below.
			if (runningTime >= maxWaitTime) {
				logger.debug("End of sync watchdog thread: " + r.getSyncId() + ". Wait time exceeded.");
			} else {
				if (this.syncStatus.getStatus() != -1) {
					logger.debug("End of sync watchdog thread: " + r.getSyncId() + ". Status changed to " + this.syncStatus.getStatus());
				} else {
					logger.debug("End of sync watchdog thread: " + r.getSyncId() + ". Thread terminated externally.");
				}
			} 
			// Marks the instance finished and unregisters it before answering, so a later request
			// with the same sync id can register again.
			this.running = false;
			this.stopped = true;
			try {
				this.removeSyncWatchDogThread(r.getSyncId());
			} catch (MoaException e) {
				logger.warn("Error removing sync watchdog thread (" + r.getSyncId() + ")", e);
			}
			// Status -1, meaning still running after the wait, answers partial success; 0 answers
			// success; 3 answers the delivery confirmation held by the status. Any other status
			// gives an error with the status code, text and document reference.
			if (this.syncStatus.getStatus() == -1) {
				return MoaResponse.getPartialSuccess(r.getAppDeliveryId(), String.valueOf(r.getId()));	
			} else if (this.syncStatus.getStatus() == 0) {
				return MoaResponse.getSuccess(r.getAppDeliveryId(), String.valueOf(r.getId()));
			} else if (this.syncStatus.getStatus() == 3) {
				return MoaResponse.getDeliveryConfirmation(this.syncStatus.getDeliveryConfirmation());
			} else {
				return MoaResponse.getError(r.getAppDeliveryId(), String.valueOf(r.getId()), this.syncStatus.getCode(), this.syncStatus.getText(), this.syncStatus.getDocumentReference());	
			}
		} else if (partial) {
			return MoaResponse.getPartialSuccess(r.getAppDeliveryId(), String.valueOf(r.getId()));
		} else {
			return MoaResponse.getSuccess(r.getAppDeliveryId(), String.valueOf(r.getId()));
		}
		
	}

	/**
	 * Findet das richtige Zustellserver-Objekt für den Empfänger.
	 * 
	 * @param rcpt	Das Rcpt-Objekt.
	 * @return	Der gefundene Zustellserver oder null.
	 */
	public Zuseserver getZuseserver(Rcpt rcpt, boolean encryption, boolean privateDelivery, String senderprofile, List mimeTypes) throws MoaException {
				
		// A physical person without a delivery bpk gets one from the first identification whose
		// type starts with the gv.at public id prefix, transformed through MoaSZR. Later
		// identifications are ignored.
		if(rcpt.getPhysicalPerson() &&	(rcpt.getZusebpk() == null || rcpt.getZusebpk().equals(""))) {
			if(rcpt.getIdentification() != null)
			for( Iterator i = rcpt.getIdentification().iterator(); i.hasNext(); ) {
				Identification ident = (Identification) i.next();
				if(ident.getIdType().trim().startsWith("urn:publicid:gv.at:")) {
					/*
					 * SZR Lookup
					 * --> setName
					 */
					MoaSZR mszr = new MoaSZR();
					logger.debug("found bpk ("+ident.getValue()+") ..." );
					rcpt.setZusebpk(mszr.transform(rcpt, ident.getIdType(), ident.getValue()));
					break;
				}	
			}
		}		
		// The lookup request carries the MIME types and the encryption and private delivery flags;
		// the queryPerson or queryCompany calls below add the search criteria.
		ZkopfRequest zr = new ZkopfRequest(mimeTypes);
		zr.setRequiresEncryption(encryption);
		zr.setPrivateDelivery(privateDelivery);
				
		if (rcpt.getPhysicalPerson()) {
			/*
			 * Physische Person
			 */
			if (rcpt.getZusebpk() == null || "".equals(rcpt.getZusebpk())) {
				String gebdate = "";
				/*
				 * Familiennamen und Vornamen, ZKopf lookup
				 */
				if (rcpt.getDateofbirth() != null) {
					gebdate = new SimpleDateFormat("yyyy-MM-dd").format(rcpt.getDateofbirth());
				}
				Internetaddress addr;
				Postaladdress address;
				Set ia = rcpt.getInternetaddress();
				Set pa = rcpt.getPostaladdress();
				if (ia != null) {
					for (Iterator i = ia.iterator(); i.hasNext(); ) {
						addr = (Internetaddress) i.next();
						zr.queryPerson(rcpt.getFamilyname(), rcpt.getGivenname(), addr.getValue(), null, gebdate);
					}
				} else if (pa != null) {
					for (Iterator i = pa.iterator(); i.hasNext(); ) {
						address = (Postaladdress) i.next();
						// The street is built from name, building, unit and door, with each
						// non-empty part appended after a space or slash. For example, Main
						// Street, building 5, unit 2 and door 7 give "Main Street 5/2/7".
						String street = address.getStreetname();
						if (address.getBuilding() != null && ! address.getBuilding().equals("")) street += " " + address.getBuilding();
						if (address.getUnit() != null && ! address.getUnit().equals("")) street += "/" + address.getUnit();
						if (address.getDoor() != null && ! address.getDoor().equals("")) street += "/" + address.getDoor();
						zr.queryPerson(
								rcpt.getFamilyname(), 
								rcpt.getGivenname(),
								street,
								address.getPostalcode(),
								address.getMunicipality(),
								address.getCountrycode(),
								gebdate);
					}
				} else {
					zr.queryPerson(rcpt.getFamilyname(), rcpt.getGivenname(), gebdate);
				}
			} else {
				// With a bpk, the search uses only the bpk and its type.
				zr.queryPerson(rcpt.getZusebpk(), rcpt.getZusebpkType());	
			}
		} else {
			// For a legal person, the identification value is used without transformation. Every
			// matching identification overwrites the previous one, so the last match wins.
			if(rcpt.getIdentification() != null)
			for( Iterator i = rcpt.getIdentification().iterator(); i.hasNext(); ) {
				Identification ident = (Identification) i.next();
				if(ident.getIdType().trim().startsWith("urn:publicid:gv.at:")) {
					rcpt.setZusebpk(ident.getValue());
				} 	
			}
			
			// Without an id, one company query is issued per postal address; a null address set
			// issues none.
			if(rcpt.getZusebpk() == null || rcpt.getZusebpk().equals("")) {
				/* 
				 * Juristische Person, Company-Lookup
				 */
				logger.debug("Company mit Adresse");
				Postaladdress address;
				Set pa = rcpt.getPostaladdress();
				if (pa != null) {
					for(Iterator i = pa.iterator(); i.hasNext(); ) {
						address = (Postaladdress) i.next();
						String street = address.getStreetname();
						if (address.getBuilding() != null && !address.getBuilding().equals("")) street += " " + address.getBuilding();
						if (address.getUnit() != null && !address.getUnit().equals("")) street += "/" + address.getUnit();
						if (address.getDoor() != null && !address.getDoor().equals("")) street += "/" + address.getDoor();
						zr.queryCompany(
								rcpt.getFullname(),
								street,
								address.getPostalcode(),
								address.getMunicipality(),
								address.getCountrycode());
					}
				}
			} else {
				/*
				 * Juristische Person, Company-Lookup
				 */
				logger.debug("Company mit ID");
				zr.queryCompany(rcpt.getZusebpk(), rcpt.getZusebpkType());	
				
			}
		}
		// A found server also sets the recipient's bpk from that server.
		Zuseserver zs = zr.getZs();
		if (zs != null) {
			rcpt.setZusebpk(zr.getZs().getBpk());
		} else {
			// Load from sender
			MoaConfig mcfg = new MoaConfig();
			Properties senderInfo = mcfg.getSenderInfo(senderprofile);
			if (senderInfo.getProperty("DefaultURL") != null) {
				zs = new Zuseserver();
				zs.setUrl(senderInfo.getProperty("DefaultURL"));
				zs.setBpk(senderInfo.getProperty("DefaultBPK"));
				zs.setMimetypes(senderInfo.getProperty("DefaultMIME"));
				rcpt.setZusebpk(zs.getBpk());
			}
		}
		return zs;
	}
}
