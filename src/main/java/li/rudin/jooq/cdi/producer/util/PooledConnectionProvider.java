/*
 * Supplies connections to jOOQ from a pool while honouring the thread's transaction. When a
 * transaction is active, its connection is reused and is not closed on release. Every statement in
 * the transaction therefore runs on one connection, which the transaction proxy closes when the
 * transaction finishes.
 */
package li.rudin.jooq.cdi.producer.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import li.rudin.jooq.cdi.transaction.impl.ThreadLocalData;
import li.rudin.jooq.cdi.transaction.impl.TransactionProxy;

import org.jooq.ConnectionProvider;
import org.jooq.exception.DataAccessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledConnectionProvider implements ConnectionProvider {

	private static final Logger logger = LoggerFactory.getLogger(PooledConnectionProvider.class);
	private final DataSource source;
	private final TransactionProxy txProxy;
	
	public PooledConnectionProvider(DataSource source,TransactionProxy txProxy) {
		this.source = source;
		this.txProxy = txProxy;
	}

	@Override
	public Connection acquire() throws DataAccessException {
		// getActiveData returns null when this thread has no transaction data.
		ThreadLocalData data = txProxy.getActiveData();
		if(data != null){
			logger.debug("Re-using connection from active transaction");
			return data.getConnection();
		}
				
		try {
			Connection c = source.getConnection();
			logger.debug("Acquired connection: {}",c.hashCode());
			return c;
		} catch (Exception e) {
			throw new DataAccessException("acquire",e);
		}
	}

	@Override
	public void release(Connection connection) throws DataAccessException {
		ThreadLocalData data = txProxy.getActiveData();
		// Closing here would end the transaction's connection early; the transaction proxy closes
		// it when the transaction finishes.
		if(data != null)
			return;
		
		try {
			connection.close();
			logger.debug("Closed connection: {}",connection.hashCode());
		} catch (SQLException e) {
			throw new DataAccessException("release",e);
		}
	}
}
