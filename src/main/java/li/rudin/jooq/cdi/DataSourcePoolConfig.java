package li.rudin.jooq.cdi;

/**
 * Sizes of the connection pool.
 */
public interface DataSourcePoolConfig {

	/**
	 * When the application supplies no bean of this type, the pool uses minimum 5, maximum 50 and
	 * increment 5.
	 */
	int getMinPoolSize();
	
	int getMaxPoolSize();
	
	int getAcquireIncrement();
	
}
