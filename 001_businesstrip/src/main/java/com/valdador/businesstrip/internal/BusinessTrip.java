/*
 * Spring configuration for the business-trip module: registers a servlet-based multipart resolver,
 * a Hibernate session factory that picks up mapped classes under the module's package, and a
 * Hibernate transaction manager bound to that factory, which @Transactional methods then use.
 */
package com.valdador.businesstrip.internal;

import com.valdador.pwfl.persistence.support.hibernate.SystemBaseSessionFactoryBean;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

@Configuration
@EnableTransactionManagement
public class BusinessTrip {

    @Bean
    public MultipartResolver multipartResolver() {
        // Relies on the servlet container's own multipart parsing, so upload limits come from the
        // servlet's multipart configuration.
        return new StandardServletMultipartResolver();
    }

    @Bean
    public LocalSessionFactoryBean sessionFactory() {
        SystemBaseSessionFactoryBean sessionFactoryBean = new SystemBaseSessionFactoryBean();
        // Includes subpackages.
        sessionFactoryBean.setPackagesToScan("com.valdador.businesstrip");
        return sessionFactoryBean;
    }

    @Bean
    public PlatformTransactionManager transactionManager() {
        // In a @Configuration class this call goes through Spring's proxy, so the manager shares
        // the container's single session factory bean.
        return new HibernateTransactionManager(sessionFactory().getObject());
    }

}
