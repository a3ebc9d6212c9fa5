/*
 * Holds one thread's transaction state: its connection, a nesting depth and a failure flag. Only
 * the outermost begin and the matching last commit or rollback touch the connection. Inner calls
 * only move the depth, and an inner rollback also throws.
 */
package li.rudin.jooq.cdi.transaction.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import li.rudin.jooq.cdi.transaction.JooqTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadLocalData implements JooqTransaction {

	private static final Logger logger = LoggerFactory.getLogger(ThreadLocalData.class);
	private Savepoint savepoint;
	
	public ThreadLocalData(Connection connection){
		this.connection = connection;
	}
	
	/**
	 * Counts open begins. For example, begin, begin, commit leaves it at 1, and the next commit
	 * reaches 0 and commits.
	 */
	private int depth = 0;
	private boolean failed = false;
	private final Connection connection;
	
	@Override
	public void begin() {
		if(depth == 0){
			logger.debug("Beginning transaction");
			try {
				connection.setAutoCommit(false);
				savepoint = connection.setSavepoint();
			} catch (SQLException e) {
				this.failed = true;
				throw new IllegalArgumentException("begin",e);
			}
		}
		depth++;
	}

	@Override
	public void commit() {
		depth--;
		if(depth == 0){
			logger.debug("Commiting transaction");
			try {
				connection.commit();
			} catch (SQLException e) {
				this.failed = true;
				throw new IllegalArgumentException("commit",e);
			}
		}
	}

	@Override
	public void rollback() {
		depth--;
		if(depth == 0){
			logger.debug("Rolling back transaction");
			try {
				connection.rollback(savepoint);
			} catch (SQLException e) {
				this.failed = true;
				throw new IllegalArgumentException("rollback",e);
			}	
		}
		else{
			// An inner rollback has already lowered the depth, so a depth of 2 becomes 1 and the
			// message reports level 2.
			throw new IllegalArgumentException("rollback in tx-level: "+(depth+1));
		}
	}
	
	public boolean isFinished(){
		// Also true after any JDBC error, so the proxy discards the state even in the middle of a
		// transaction.
		return depth <= 0 || failed;
	}
	
	public Connection getConnection(){
		return connection;
	}
}
