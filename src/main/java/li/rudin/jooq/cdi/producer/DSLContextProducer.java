/*
 * Hands each injection point a new DSLContext wrapping the shared configuration, so every context
 * uses the same connection provider and dialect.
 */
package li.rudin.jooq.cdi.producer;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;

import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

@ApplicationScoped
public class DSLContextProducer {
	
	@Inject
	Configuration config;
	
	@Produces 
	public DSLContext produceContext(InjectionPoint p) {
		return DSL.using(config);
	}

}
