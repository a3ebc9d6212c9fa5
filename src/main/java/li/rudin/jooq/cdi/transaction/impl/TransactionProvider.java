package li.rudin.jooq.cdi.transaction.impl;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

import li.rudin.jooq.cdi.transaction.JooqTransaction;

import org.jooq.Configuration;

@ApplicationScoped
public class TransactionProvider {

	/**
	 * Set by setup, which ConfigurationProducer calls during its own initialisation.
	 */
	private TransactionProxy tx;

	public void setup(Configuration configuration){
		tx = new TransactionProxy(configuration);
	}
	
	public TransactionProxy getTransactionProxy(){
		return tx;
	}
	
	@Produces
	public JooqTransaction produce(InjectionPoint p, Configuration configuration){
		// Asking for the Configuration makes the container run ConfigurationProducer's setup first.
		return tx;
	}
}
