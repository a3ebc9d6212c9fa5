package li.rudin.jooq.cdi;

/**
 * Database settings, supplied as a bean by the application.
 */
public interface DatabaseConfiguration {

	/**
	 * Lower case is accepted: "h2" yields SQLDialect.H2.
	 */
	String getDialect();
	
	String getDriverClass();
	
	String getUserName();
	
	String getPassword();
	
	String getDatabaseUrl();
	
}
