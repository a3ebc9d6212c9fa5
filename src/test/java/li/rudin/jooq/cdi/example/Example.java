/*
 * An application runs in Weld SE with an H2 configuration bean, and the container injects a
 * JooqTransaction and a DSLContext into Example. run creates the fruit table outside any
 * transaction, commits apple and pear, then rolls back plum. The printed result therefore lists
 * only apple and pear.
 */
package li.rudin.jooq.cdi.example;

import javax.inject.Inject;

import li.rudin.jooq.cdi.DatabaseConfiguration;
import li.rudin.jooq.cdi.transaction.JooqTransaction;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jooq.DSLContext;

/**
 * An application using the library: one commit, one rollback, then prints the table.
 */
public class Example {

	public static class H2Database implements DatabaseConfiguration {
		public String getDialect() { return "H2"; }
		public String getDriverClass() { return "org.h2.Driver"; }
		public String getUserName() { return "sa"; }
		public String getPassword() { return ""; }
		public String getDatabaseUrl() { return "jdbc:h2:mem:example"; }
	}

	@Inject
	JooqTransaction tx;

	@Inject
	DSLContext dsl;

	void run() {
		dsl.execute("create table fruit (name varchar(20))");
		tx.begin();
		dsl.execute("insert into fruit values (?), (?)", "apple", "pear");
		tx.commit();
		tx.begin();
		dsl.execute("insert into fruit values (?)", "plum");
		tx.rollback();
		System.out.println(dsl.fetch("select name from fruit order by name"));
	}

	public static void main(String[] args) {
		WeldContainer container = new Weld().addBeanClasses(H2Database.class, Example.class).initialize();
		container.select(Example.class).get().run();
		// The container is shut down after run, which, as the tests show, also removes the pool
		// from the c3p0 registry.
		container.shutdown();
	}
}
