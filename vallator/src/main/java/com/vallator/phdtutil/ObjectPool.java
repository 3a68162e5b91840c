package com.vallator.phdtutil;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *  Object Pooling
 */
public abstract class ObjectPool {
	private long m_expirationTime;
	private Hashtable<Reference<Poolable>, Long> m_unlocked;

	private static final int ONE_MINUTE = 60 * 1000;
	
	public ObjectPool() {
		m_expirationTime = 15 * ONE_MINUTE; // 15 minutes
		m_unlocked = new Hashtable<Reference<Poolable>, Long>();
	}
	
	abstract Object create();
	
	synchronized Object checkOut() {
		// 1. get the current time
		long now = System.currentTimeMillis();
		
		// 2. See if there are any reusable objects available
		if ( m_unlocked.size() > 0 ) {
			// 3. Go through the collection of reusable objects
			Iterator<Reference<Poolable>> e = m_unlocked.keySet().iterator();
			// Every entry visited is removed, so expired or cleared ones are discarded along the
			// way.
			while ( e.hasNext() ) {
				Reference r = e.next();
				Object o = r.get();
				
				// if the reference has been cleared
				// skip the timestamp test
				if ( o == null )
					e.remove();
				// Object has expired if absolute time is > alloted time
				else if ( ( now - m_unlocked.get( r ).longValue() ) <= m_expirationTime) {
					// Reused only if checked in within the expiration time, 15 minutes by default.
					e.remove();
					return o;
				}
				else {
					e.remove();
					o = null;
				}
			}
		}
		// 4. Either no instance was found, or they have all expired
		// so return a new instance
		Object o = create();
		return o;
	}
	
	synchronized void checkIn( Poolable o ) {
		// Reset before storing, so checkOut hands out objects already reinitialised.
		o.poolInit();
		// The soft reference lets the collector reclaim idle objects; the time drives expiry.
		m_unlocked.put( new SoftReference<Poolable>( o ), new Long( System.currentTimeMillis() ) );
	}
	
}
