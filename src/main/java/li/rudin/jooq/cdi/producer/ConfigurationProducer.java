/*
 * Builds the application's single jOOQ Configuration when the container starts. It resolves the
 * SQL dialect from the database settings and creates the per-thread transaction proxy. It then
 * sets up a c3p0 pool sized by the injected pool settings and installs a connection provider that
 * shares a connection with any active transaction. Every injection point receives that one
 * configuration, and the pool is closed when the bean is destroyed.
 */
package li.rudin.jooq.cdi.producer;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;

import li.rudin.jooq.cdi.DataSourcePoolConfig;
import li.rudin.jooq.cdi.DatabaseConfiguration;
import li.rudin.jooq.cdi.producer.util.PooledConnectionProvider;
import li.rudin.jooq.cdi.transaction.impl.TransactionProvider;

import org.jooq.Configuration;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ConfigurationProducer { 

	private static final Logger logger = LoggerFactory.getLogger(ConfigurationProducer.class);
	
	@Inject
	DatabaseConfiguration dbConfig;
	
	@Inject
	DataSourcePoolConfig poolConfig;
	
	@Inject
	TransactionProvider txProvider;
	
	private Configuration configuration;
	private ComboPooledDataSource dataSource;
	private PooledConnectionProvider connectionProvider;

	@PostConstruct
	void init() {
		SQLDialect dialect = null;
		// Matches the configured name against the dialect enum names, ignoring case; if no name
		// matches, dialect stays null.
		for (SQLDialect d : SQLDialect.values()) {
			if (d.toString().equalsIgnoreCase(dbConfig.getDialect())) {
				dialect = d;
			}
		}
		this.configuration = DSL.using(dialect).configuration();
		// Must run before getTransactionProxy below, which returns the proxy that setup creates.
		// The proxy reads the connection provider only when it is used, so installing the provider
		// afterwards still works.
		txProvider.setup(this.configuration);
		try {
			dataSource = new ComboPooledDataSource();
			dataSource.setDriverClass(dbConfig.getDriverClass());
			dataSource.setUser(dbConfig.getUserName());
			dataSource.setPassword(dbConfig.getPassword());
			dataSource.setJdbcUrl(dbConfig.getDatabaseUrl());

			// The pool starts at its minimum size; with DefaultDataSourcePoolConfig that is 5
			// connections, growing by 5 up to 50.
			dataSource.setInitialPoolSize(poolConfig.getMinPoolSize());
			dataSource.setMinPoolSize(poolConfig.getMinPoolSize());
			dataSource.setAcquireIncrement(poolConfig.getAcquireIncrement());
			dataSource.setMaxPoolSize(poolConfig.getMaxPoolSize());
			
			connectionProvider = new PooledConnectionProvider(dataSource,txProvider.getTransactionProxy());
			this.configuration.set(connectionProvider);

		} catch (Exception e) {
			logger.error("init", e);
			throw new IllegalArgumentException("init", e);
		}
	}

	@PreDestroy
	void destroy() {
		dataSource.close();
	}

	@Produces
	public Configuration produceConfiguration(InjectionPoint p) {
		return configuration;
	}
}
