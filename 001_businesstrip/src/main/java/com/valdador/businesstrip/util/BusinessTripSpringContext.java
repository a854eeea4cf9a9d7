/*
 * Holds the Spring application context in a static field, which is set when Spring injects it into
 * this component. Code outside Spring can then call getBean, but getInstance returns null until
 * that injection has happened.
 */
package com.valdador.businesstrip.util;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class BusinessTripSpringContext {

	private static ConfigurableApplicationContext instance;
		
	@Autowired
	public void setContext(ConfigurableApplicationContext ctx) {
		instance = ctx;
	}

	public static ConfigurableApplicationContext getInstance() {
		return instance;
	}

	public static <T> T getBean(final Class<T> clazz) {
		return getInstance().getBean(clazz);
	}
	
	
}
