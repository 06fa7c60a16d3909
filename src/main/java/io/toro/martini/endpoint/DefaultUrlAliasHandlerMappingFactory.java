/*
 * Creates DefaultUrlAliasHandlerMapping instances that share one base path and the interceptors
 * last set. Each one is initialized as a bean through the application context, so
 * setApplicationContext must have been called before create.
 */
package io.toro.martini.endpoint;

import io.toro.martini.invocation.ServiceGroup;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.servlet.HandlerInterceptor;

final class DefaultUrlAliasHandlerMappingFactory
    implements UrlAliasHandlerMappingFactory, ApplicationContextAware {

    private final String basePath;
    private ApplicationContext context;
    private HandlerInterceptor[] interceptors;

    public void setInterceptors(HandlerInterceptor... interceptors) {
        this.interceptors = interceptors;
    }

    public DefaultUrlAliasHandlerMappingFactory(String basePath) {
        this.basePath = basePath;
    }

    @Override
    public boolean supported(ServiceGroup.Type type) {
        // every service group type is supported
        return true;
    }

    @Override
    public UrlAliasHandlerMapping create() {
        DefaultUrlAliasHandlerMapping mapping = new DefaultUrlAliasHandlerMapping(basePath);
        mapping.setInterceptors(interceptors);
        // initializeBean runs the bean's aware and init callbacks, including afterPropertiesSet,
        // so the mapping's configuration is built before it is returned. The bean name is passed
        // as null.
        context.getAutowireCapableBeanFactory().initializeBean(mapping, null);
        return mapping;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }
}
