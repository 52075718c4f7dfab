package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMUtils;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Singleton with no session state of its own. Sessions live in a per-request map held by the
 * current FusionContext, keyed by datasource name.
 */
public class HibernateSessionManager {
    private static HibernateSessionManager instance = new HibernateSessionManager(); 

	
    private HibernateSessionManager() {
    }
    
    public static HibernateSessionManager getInstance() {
    	return instance;
    }
    
    private static String getORMDefaultDatasource() {
    	HibernateConfiguration config = ConfigurationManager.getCurrentConfiguration();
    	if (config != null) {
    		return config.getDataSource();
    	}
    	return null;
    }

    /**
     * Retrieves the Hibernate Session for the default Datasource, or <code>null</code>
     * if none exists.
     * <p>
     * Note: This method will not create a session if it doesn't exist.
     *
     * @return a Hibernate <code>Session</code> object.
     */
    public Session getCurrentSession() {
    	String datasource = getORMDefaultDatasource();
    	if (datasource != null) {
    		return getCurrentSession(datasource);
    	}
		// Throws rather than returning null when no default datasource is configured. The
		// per-datasource overload never throws.
		throw new ORMUtils.ORMNotConfiguredException();
    }
    
    /**
     * Retrieves the Hibernate Session for a particular Datasource, or
     * <code>null</code> if none exists.
     * <p>
     * Note: This method will not create a session if it doesn't exist.
     *
     * @return a Hibernate <code>Session</code> object.
     */
    public Session getCurrentSession(String datasource) {
    	Map<String,Session> sessionMap = getORMSession();
    	// Null when there is no FusionContext, no map yet, or no session for this datasource.
    	return sessionMap == null ? null : sessionMap.get(datasource);
    }

    /**
     * Retrieves a Hibernate Session to do database operations on. 
     * <p>
     * Note: This method will create a session if it doesn't exist.
     *
     * @return a Hibernate <code>Session</code> object.
     */	
    public Session getSession() {
    	String datasource = getORMDefaultDatasource();
    	if (datasource != null) {
    		return getSession(datasource);
    	}
		throw new ORMUtils.ORMNotConfiguredException();
    }

    /**
     * Retrieves a Hibernate Session, for a particular Datasource, to do database operations on. 
     * <p>
     * Note: This method will create a session if it doesn't exist.
     *
     * @return a Hibernate <code>Session</code> object.
     */	
    public Session getSession(String datasource) {
    	Map<String,Session> sessionMap = getORMSession();
    	if (sessionMap == null) {
    		// Created lazily on first use. It is case-insensitive, so datasource names differing
    		// only in case share one session.
    		sessionMap = new CaseInsensitiveMap();
    		setORMSession(sessionMap);
    	}
    	Session session = sessionMap.get(datasource);
    	if (session == null) {
        	session = createNewSession(datasource);
        	// Null only when there is no current configuration. Nothing is cached then, and the
        	// check below throws.
        	if (session != null) {
        		sessionMap.put(datasource, session);
        	}
    	}
		if(session == null) {
    		throw new ORMUtils.ORMNotConfiguredException();
    	}
    	return session;
    }
    
	/**
     * Flushes and closes the Hibernate Session of the default Datasource.
     */		
	public void closeSession() {
		closeSession(true);
	}
	
	/**
     * Closes the Hibernate Session of the default Datasource,
     * flushing it first if requested.
     */		
	public void closeSession(boolean flush) {
		String datasource = getORMDefaultDatasource();
		if (datasource != null) {
			closeSession(datasource, flush);
		}
	}
	
	public void closeSession(String datasource) {
		closeSession(datasource, true);
	}

	public void closeSession(String datasource, boolean flush) {
    	Map<String,Session> sessionMap = getORMSession();
    	if (sessionMap != null) {
    		Session session = sessionMap.get(datasource);
    		if(session != null) {
    			try {
    				closeSession(session, flush);
    			}
    			finally {
    				// The entry is removed even if flush or close throws, so a failed session is
    				// never handed out again. The exception still propagates.
    				sessionMap.remove(datasource);
    			}
    		}
    	}
    }

	public void closeSession(Session session, boolean flush) {
		try {
			if(flush) {
				// Flush first so pending changes are written; closing alone would drop them.
				session.flush();
			}
		} finally {
			session.close();
		}
	}
	
	public void closeAllCurrentSessions() {
		closeAllCurrentSessions(true);
	}
	
	public void closeAllCurrentSessions(boolean flush) {
		Map<String,Session> sessionMap = getORMSession();
		if (sessionMap == null) {
			return;
		}
		RuntimeException failure = null;
		try	{
			for( Map.Entry<String,Session> entry : sessionMap.entrySet() ) {
		    	if (entry.getValue() instanceof Session) {
		    		try {
		    			closeSession( entry.getValue(), flush );
		    		} catch (RuntimeException e) {
		    			// The other sessions are still closed; the first failure is thrown after them.
		    			if (failure == null) {
		    				failure = e;
		    			}
		    		}
			    }
			}
		} finally {
			sessionMap.clear();
		}
		if (failure != null) {
			throw failure;
		}
	}

	
	/**
     * Clears the Hibernate Session of the default Datasource, if one exists.
     */		
	public void clearCurrentSession() {
		Session session = getCurrentSession();
		if(session != null) {
			session.clear();
		}
	}

	public void clearCurrentSession(String datasource) {
		Session session = getCurrentSession(datasource);
		if(session != null) {
			session.clear();
		}
	}
	
	public void clearSession(Session session) {
		if(session != null) {
			session.clear();
		}
	}
	
	/**
     * Flushes the Hibernate Session of the default Datasource, if one exists.
     */		
    public void flushSession() {
    	String datasource = getORMDefaultDatasource();
    	if (datasource != null) {
    		flushSession(datasource);
    	}
    }
    
    /**
     * Flushes the Hibernate Session for the given Datasource, if one exists.
     */		
    public void flushSession(String datasource) {
    	Session session = getCurrentSession(datasource);
    	if(session != null) {
    		session.flush();
    	}
    }
    
	public void flushSession(Session session) {
		if(session != null) {
			session.flush();
		}
	}

    /**
     * Does not register the session in the map; getSession does that. The returned object is a
     * SessionWrapper, not the raw session.
     */
    public Session createNewSession(String datasource){
    	HibernateConfiguration config = ConfigurationManager.getCurrentConfiguration();
    	SessionFactory sf;
    	if(config != null) {
    		sf = config.getSessionFactory(datasource);
    		Session session = sf.openSession();
    		return new SessionWrapper(config, session, datasource);
    	}
    	return null;
    }
  
    /**
     * Closes the given Hibernate session and removes it from the session map
    */		
	public void discardSession(Session session) {
		try {
			session.close();
		}
		catch (HibernateException e) {
			// A HibernateException from close is swallowed. The finally block still removes the
			// entry.
			return;
		}
		finally {
			discardSessionFromThreadLocal(session);
		}
	}

	/**
	 * Removes the entry of the given Session object
	 * from the current context's ORM session map.
	 */
	private void discardSessionFromThreadLocal(Object session) {
		Map<String,Session> sessionMap = getORMSession();
		if(sessionMap == null) {
			return;
		}
		for(String ds : sessionMap.keySet()) {
			Object obj = sessionMap.get(ds);
			// Identity comparison, so the exact instance stored in the map must be passed. Stops
			// right after removal so iteration does not continue over the changed key set.
			if(obj == session) {
				sessionMap.remove(ds);
				break;
			}
		}
	}
	
	public void flushAllCurrentSessions() {
		Map<String,Session> sessionMap = getORMSession();
		if (sessionMap == null) {
			return;
		}
		for( Map.Entry<String,Session> entry : sessionMap.entrySet() ) {
	    	if (entry.getValue() instanceof Session) {
	    		flushSession( entry.getValue() );
	    	}
		}
	}
	
	public List<Session> getAllDirtySessions() {
		Map<String,Session> sessionMap = getORMSession();
		List dirtySessions = null;
		if (sessionMap != null) {
			for( Session session : sessionMap.values() ) {
				if(session.isDirty()) {
					if(dirtySessions == null) {
						dirtySessions = new ArrayList<>();
					}
					dirtySessions.add(session);
				}
			}
		}
		// Null, not an empty list, when no session is dirty or there is no map.
		return dirtySessions;
	}
	
	
	/**
	 * Gets the Session for the Transaction's datasource.
	 * 
	 * If there is no Transaction, it will return <code>null</code>.
	 */
	public Session getSessionInTransaction() {
    	Map<String,Session> sessionMap = getORMSession();
    	if (sessionMap == null) {
    		return null;
    	}
    	TransactionTag txn = TransactionTag.getCurrent();
    	if(txn == null) {
    		return null;
    	}
    	String txDataSource = txn.getDatasource();
    	// Only looks up an existing session and never creates one for the transaction's
    	// datasource.
    	return txDataSource == null ? null : sessionMap.get(txDataSource);
	}
	
    Map<String,Session> getORMSession() {
    	FusionContext fusionContext = FusionContext.getCurrent();
		if (fusionContext != null ) {
    		return fusionContext.getORMSession();
		}
		return null;
    }
    
    private void setORMSession(Map<String,Session> sessionMap ) {
    	// Requires a current FusionContext.
    	FusionContext.getCurrent().setORMSession( sessionMap );
    }
}
