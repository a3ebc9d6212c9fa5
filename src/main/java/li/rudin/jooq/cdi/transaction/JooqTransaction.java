/*
 * Operations to begin a transaction and end it by commit or rollback.
 */
package li.rudin.jooq.cdi.transaction;

public interface JooqTransaction {

	void begin();
	
	void commit();
	
	void rollback();
	
}
