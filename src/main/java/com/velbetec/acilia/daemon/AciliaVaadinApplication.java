/*
 * Bootstraps the application as a Spring Boot app that can also run as a servlet deployment, and
 * acts as the Vaadin app shell that holds page-wide settings.
 */
package com.velbetec.acilia.daemon;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.shared.communication.PushMode;
import com.vaadin.flow.shared.ui.Transport;

import org.springframework.ai.autoconfigure.openai.OpenAiAutoConfiguration;
import org.springframework.ai.model.stabilityai.autoconfigure.StabilityAiImageAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Automatic WebSocket push sends UI changes made inside ui.access from background threads to the
 * browser without waiting for a client request, and the excluded AI auto-configurations keep those
 * model clients from being built automatically.
 */
@EnableScheduling
@Push(value = PushMode.AUTOMATIC, transport = Transport.WEBSOCKET)
@ComponentScan({"com.velbetec.acilia.daemon", "com.velbetec.acilia.services",})
@SpringBootApplication(exclude = {
        OpenAiAutoConfiguration.class,
        StabilityAiImageAutoConfiguration.class,
        org.springframework.ai.autoconfigure.stabilityai.StabilityAiImageAutoConfiguration.class
})
public class AciliaVaadinApplication extends SpringBootServletInitializer implements AppShellConfigurator {

}
