package valrito.util;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;

/**
 * Hält die eine SessionFactory, konfiguriert aus hibernate.cfg.xml.
 */
public class HibernateUtil {

	/**
	 * Built when the class loads. A configuration failure makes every later use of this class
	 * fail.
	 */
	private static final SessionFactory sessionFactory = new Configuration().configure().buildSessionFactory();

	/**
	 * @return die an den aktuellen Thread gebundene Session
	 */
	public static Session getCurrentSession() {
		return sessionFactory.getCurrentSession();
	}
}
