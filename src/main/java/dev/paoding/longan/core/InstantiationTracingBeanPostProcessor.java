package dev.paoding.longan.core;

import dev.paoding.longan.exception.SystemException;
import dev.paoding.longan.http.HttpServer;

import javax.annotation.Resource;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class InstantiationTracingBeanPostProcessor implements ApplicationListener<ContextRefreshedEvent> {

    @Resource
    private HttpServer httpServer;

    /**
     * Runs on each refresh event; a start failure is rethrown, so the context fails to come up.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        try{
            httpServer.start();
        } catch (Exception e){
            throw new SystemException(e.getMessage(), e);
        }

    }
}
