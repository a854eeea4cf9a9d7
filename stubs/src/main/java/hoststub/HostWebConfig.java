/*
 * Sets up each plug-in's web context with MVC and FreeMarker views named as &lt;view&gt;.ftl under
 * classpath /templates/, in UTF-8. Static files come from classpath /static/ on every path.
 * Messages are resolved by the plug-in's Translator, taken from Host.get(), so the host must
 * already be started; an unknown code gives null, which Spring treats as unresolved.
 */
package hoststub;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.AbstractMessageSource;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.translation.NoTranslationException;
import com.valdador.pwfl.translation.Translator;

/**
 * Stand-in for the host's web set-up of a plug-in's context: MVC with JSON, FreeMarker views (UTF-8)
 * from the plug-in's templates/, its static/ scripts, and its translations as the context's
 * messages (views read them through springMacroRequestContext.getMessage).
 */
@Configuration
@EnableWebMvc
public class HostWebConfig implements WebMvcConfigurer {

    @Bean
    public FreeMarkerConfigurer freeMarkerConfigurer() {
        FreeMarkerConfigurer configurer = new FreeMarkerConfigurer();
        configurer.setTemplateLoaderPath("classpath:/templates/");
        configurer.setDefaultEncoding("UTF-8");
        return configurer;
    }

    @Bean
    public MessageSource messageSource(Plugin plugin) {
        Translator translator = Host.get().getPlugin(plugin.getKey()).getTranslator();
        return new AbstractMessageSource() {
            @Override
            protected String resolveCodeWithoutArguments(String code, Locale locale) {
                try {
                    return translator.getMessage(code);
                } catch (NoTranslationException e) {
                    return null;
                }
            }

            @Override
            protected MessageFormat resolveCode(String code, Locale locale) {
                String message = resolveCodeWithoutArguments(code, locale);
                return message == null ? null : createMessageFormat(message, locale);
            }
        };
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        FreeMarkerViewResolver resolver = new FreeMarkerViewResolver("", ".ftl");
        resolver.setContentType("text/html;charset=UTF-8");
        registry.viewResolver(resolver);
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/**").addResourceLocations("classpath:/static/");
    }
}
