/*
 * Exposes JDBC connections for injection by borrowing them from the configuration's connection
 * provider and handing them back when the container disposes them.
 */
package li.rudin.jooq.cdi.producer;

import java.sql.Connection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;

import org.jooq.Configuration;
import org.jooq.exception.DataAccessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ConnectionProducer {
	
	@Inject
	Configuration configuration;

	private static final Logger logger = LoggerFactory.getLogger(ConnectionProducer.class);

	@Produces
	public Connection produceConnection() {
		try {
			// Inside an active transaction on this thread, this returns the transaction's
			// connection, and release below leaves it open.
			return configuration.connectionProvider().acquire();
		} catch (DataAccessException e) {
			// Wraps the jOOQ exception so the failed injection surfaces as an
			// IllegalArgumentException.
			throw new IllegalArgumentException("produceConnection", e);
		}
	}

	public void disposeConnection(@Disposes Connection connection) {
		try {
			configuration.connectionProvider().release(connection);
			logger.debug("closed connection: {}",connection.hashCode());
		} catch (DataAccessException e) {
			logger.error("disposeConnection", e);
		}
	}
}
