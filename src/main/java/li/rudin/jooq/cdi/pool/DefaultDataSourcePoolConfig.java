/*
 * Fixed pool sizing: start and keep at least 5 connections, grow 5 at a time, and cap the pool at
 * 50.
 */
package li.rudin.jooq.cdi.pool;

import javax.enterprise.context.ApplicationScoped;

import li.rudin.jooq.cdi.DataSourcePoolConfig;

@ApplicationScoped
public class DefaultDataSourcePoolConfig implements DataSourcePoolConfig {

	@Override
	public int getMinPoolSize() {
		return 5;
	}

	@Override
	public int getMaxPoolSize() {
		return 50;
	}

	@Override
	public int getAcquireIncrement() {
		return 5;
	}
}
