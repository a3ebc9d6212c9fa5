/*
 * Tests boot a fresh Weld SE container for each test, register an H2 configuration bean, and check
 * the beans the library provides. These are a shared jOOQ Configuration, a DSLContext over pooled
 * c3p0 connections, injectable Connections, and the nesting rules of JooqTransaction's begin,
 * commit and rollback. The tests judge whether a change is committed by counting rows from another
 * thread with countElsewhere. Each container is shut down after its test unless the test has
 * already done so.
 */
package li.rudin.jooq.cdi;

import static org.junit.Assert.*;
import static org.jooq.impl.DSL.table;

import java.sql.Connection;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import li.rudin.jooq.cdi.transaction.JooqTransaction;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.impl.NewProxyConnection;

/**
 * Runs the library in Weld SE over an H2 database of its own per container.
 */
public class JooqCdiTest {

	public static class H2Configuration implements DatabaseConfiguration {
		/**
		 * The URL is fixed once per instance, so each configuration names its own in-memory
		 * database and the create table t in every test starts on an empty schema.
		 */
		private final String url = "jdbc:h2:mem:test" + System.nanoTime();
		public String getDialect() { return "h2"; }
		public String getDriverClass() { return "org.h2.Driver"; }
		public String getUserName() { return "sa"; }
		public String getPassword() { return ""; }
		public String getDatabaseUrl() { return url; }
	}

	/**
	 * The transaction is its only field, so transactionInjectedFirstWorks can obtain a
	 * JooqTransaction by injection before any DSLContext is requested.
	 */
	public static class TransactionFirst {
		@Inject
		JooqTransaction tx;
	}

	private WeldContainer container;

	@Before
	public void boot() {
		container = new Weld().addBeanClasses(H2Configuration.class, TransactionFirst.class).initialize();
	}

	@After
	public void shutdown() {
		// shutdownClosesPool has already stopped the container, and this guard skips a second
		// shutdown.
		if (container.isRunning())
			container.shutdown();
	}

	private <T> T get(Class<T> type) {
		return container.select(type).get();
	}

	private static ComboPooledDataSource pool() {
		// Takes the first pooled data source in the c3p0 registry as the library's pool.
		return (ComboPooledDataSource) C3P0Registry.getPooledDataSources().iterator().next();
	}

	private static int countElsewhere(DSLContext dsl) throws Exception {
		// Runs the count on a common-pool thread, so it does not share the calling thread's
		// transaction and sees only committed rows.
		return CompletableFuture.supplyAsync(() -> dsl.fetchCount(table("t"))).get();
	}

	@Test
	public void configurationIsSharedWithNamedDialectAndPooledConnections() {
		Configuration config = get(Configuration.class);
		assertSame(config, get(Configuration.class));
		assertEquals(SQLDialect.H2, config.dialect());
		// connectionResult returns the connection passed to the callback, and a c3p0 proxy there
		// shows that connections come from the pool.
		assertTrue(get(DSLContext.class).connectionResult(c -> c) instanceof NewProxyConnection);
	}

	@Test
	public void poolOpensWithDefaultSizes() throws Exception {
		get(DSLContext.class).fetchOne("select 1");
		ComboPooledDataSource pool = pool();
		// No DataSourcePoolConfig bean is registered, so these values are the sizes used without
		// one: 5 initial, 5 minimum, 50 maximum, steps of 5.
		assertEquals(5, pool.getInitialPoolSize());
		assertEquals(5, pool.getMinPoolSize());
		assertEquals(50, pool.getMaxPoolSize());
		assertEquals(5, pool.getAcquireIncrement());
		assertEquals(5, pool.getNumConnectionsDefaultUser());
	}

	@Test
	public void dslContextWritesAndReadsRows() {
		DSLContext dsl = get(DSLContext.class);
		dsl.execute("create table t (id int, name varchar(20))");
		dsl.execute("insert into t values (?, ?), (?, ?)", 1, "a", 2, "b");
		assertEquals(Arrays.asList("a", "b"), dsl.fetch("select name from t order by id").getValues(0, String.class));
	}

	@Test
	public void connectionIsClosedOnDisposeUnlessInTransaction() throws Exception {
		Instance<Connection> connections = container.select(Connection.class);
		Connection c = connections.get();
		c.createStatement().execute("create table t (id int)");
		// Outside a transaction, disposing the injected Connection closes it.
		connections.destroy(c);
		assertTrue(c.isClosed());

		JooqTransaction tx = get(JooqTransaction.class);
		tx.begin();
		c = connections.get();
		c.createStatement().execute("insert into t values (1)");
		connections.destroy(c);
		// Inside a transaction the disposed connection stays open, and the rollback then removes
		// the insert, so the count is 0.
		assertFalse(c.isClosed());
		tx.rollback();
		assertEquals(0, get(DSLContext.class).fetchCount(table("t")));
	}

	@Test
	public void transactionTakesEffectAtOutermostLevel() throws Exception {
		DSLContext dsl = get(DSLContext.class);
		JooqTransaction tx = get(JooqTransaction.class);
		dsl.execute("create table t (id int)");
		tx.begin();
		tx.begin();
		dsl.execute("insert into t values (?)", 1);
		tx.commit();
		// The inner commit of two begins publishes nothing, and another thread still counts 0
		// until the outer commit.
		assertEquals(0, countElsewhere(dsl));
		tx.commit();
		assertEquals(1, countElsewhere(dsl));

		tx.begin();
		dsl.execute("insert into t values (?)", 2);
		tx.rollback();
		assertEquals(1, dsl.fetchCount(table("t")));

		tx.begin();
		tx.begin();
		dsl.execute("insert into t values (?)", 3);
		// Rolling back an inner level throws, and the next rollback at the outermost level
		// discards row 3.
		assertThrows(IllegalArgumentException.class, tx::rollback);
		tx.rollback();
		assertEquals(1, dsl.fetchCount(table("t")));

		// a rollback with nothing begun leaves nothing on the thread
		assertThrows(IllegalArgumentException.class, tx::rollback);
		tx.begin();
		dsl.execute("insert into t values (?)", 4);
		tx.rollback();
		assertEquals(1, dsl.fetchCount(table("t")));

		// a failed outermost commit hands its connection back
		tx.begin();
		// The session id is read on the transaction's connection, and another thread then aborts
		// that session so the outermost commit fails.
		Object session = dsl.fetchValue("select session_id()");
		CompletableFuture.runAsync(() -> dsl.execute("call abort_session(?)", session)).get();
		assertThrows(IllegalArgumentException.class, tx::commit);
		// The count after the failure still works and shows that nothing beyond row 1 was kept.
		assertEquals(1, dsl.fetchCount(table("t")));
	}

	@Test
	public void transactionInjectedFirstWorks() throws Exception {
		JooqTransaction tx = get(TransactionFirst.class).tx;
		DSLContext dsl = get(DSLContext.class);
		dsl.execute("create table t (id int)");
		tx.begin();
		dsl.execute("insert into t values (?)", 1);
		tx.commit();
		assertEquals(1, countElsewhere(dsl));
	}

	@Test
	public void shutdownClosesPool() {
		get(DSLContext.class).fetchOne("select 1");
		ComboPooledDataSource pool = pool();
		container.shutdown();
		// After shutdown the pool is no longer in the c3p0 registry.
		assertFalse(C3P0Registry.getPooledDataSources().contains(pool));
	}
}
