/*
 * Routes transaction calls to per-thread state kept in one static ThreadLocal shared by all
 * proxies. The state is created on first use with a pool connection. After each commit or
 * rollback, the state is dropped and its connection closed once the outermost level ends or a JDBC
 * error has occurred.
 */
package li.rudin.jooq.cdi.transaction.impl;

import java.sql.Connection;

import li.rudin.jooq.cdi.transaction.JooqTransaction;

import org.jooq.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionProxy implements JooqTransaction {

	private static final Logger logger = LoggerFactory.getLogger(TransactionProxy.class);
	private static final ThreadLocal<ThreadLocalData> threadLocalData = new ThreadLocal<ThreadLocalData>();
	
	private final Configuration configuration;

	public TransactionProxy(Configuration configuration) {
		this.configuration = configuration;
	}
	
	public ThreadLocalData getActiveData(){
		return threadLocalData.get();
	}
	
	private ThreadLocalData getData(){
		ThreadLocalData data = threadLocalData.get();
		if(data == null){
			// No data is active yet, so the provider takes a fresh connection from the pool rather
			// than reusing one.
			Connection connection = configuration.connectionProvider().acquire();
			data = new ThreadLocalData(connection);
			threadLocalData.set(data);
		}
		return data;
	}
	
	private void checkCleanup(){
		ThreadLocalData data = getData();
		if(data.isFinished()){
			logger.debug("cleaning up threadlocal tx");
			// Cleared first, so the thread no longer holds the state even if the close fails.
			threadLocalData.set(null);
			try {
				data.getConnection().close();
			} catch(Exception e){
				throw new IllegalArgumentException("checkCleanup",e);
			}
		}
	}
	
	@Override
	public void begin() {
		getData().begin();
	}

	@Override
	public void commit() {
		try {
			getData().commit();
		} finally {
			checkCleanup();
		}
	}

	@Override
	public void rollback() {
		try {
			getData().rollback();
		} finally {
			checkCleanup();
		}
	}
}
