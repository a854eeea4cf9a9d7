package hoststub;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import jakarta.servlet.DispatcherType;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.web.servlet.DispatcherServlet;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in for the host's start: the settings of hoststub/host.properties (a system property of
 * the same name overrides one), the exchange-rate stand-in on the rates CSV, the host with its H2
 * file database in the work folder and every plug-in of the class path, and one embedded server on
 * 127.0.0.1 with the plug-ins under /plugin/&lt;key&gt;/ and the process form under /form.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new ClassPathResource("hoststub/host.properties").getInputStream()) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String name : settings.stringPropertyNames()) {
            settings.setProperty(name, System.getProperty(name, settings.getProperty(name)));
        }
        File work = new File(settings.getProperty("work.folder", "work")).getAbsoluteFile();
        work.mkdirs();
        if (settings.getProperty("templates.folder") == null) {
            settings.setProperty("templates.folder", new File(work, "templates").getPath());
        }

        Path rates = work.toPath().resolve("rates.csv");
        try (InputStream in = new ClassPathResource(settings.getProperty("rates.csv", "hoststub/rates.csv")).getInputStream()) {
            Files.copy(in, rates, StandardCopyOption.REPLACE_EXISTING);
        }
        RateServer rateServer = RateServer.start(rates);
        for (String property : List.of("nbp.api.url", "ecb.api.url", "nbp.tables.url")) {
            System.setProperty(property, rateServer.getBaseUrl());
        }

        int port = Integer.parseInt(settings.getProperty("http.port", "8080"));
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        Host host = Host.start(work, settings, context.getServletContext());
        copyTemplates(host.getTemplatesFolder());

        context.addFilter(new FilterHolder(new SignInFilter(settings.getProperty("session.user"))), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Host.LoadedPlugin plugin : host.getPlugins()) {
            String key = plugin.getPlugin().getKey();
            context.addServlet(new ServletHolder(key, new DispatcherServlet(plugin.getContext())), "/plugin/" + key + "/*");
        }
        context.addServlet(new ServletHolder(new FormPageServlet()), "/form");
        context.addServlet(new ServletHolder(new PzModuleServlet()), "/host/pz");
        context.addServlet(new ServletHolder(new PlannedTaskServlet()), "/host/task");
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();

        System.out.println("Host started on http://127.0.0.1:" + port + "/ (work folder " + work + ", rates " + rateServer.getBaseUrl() + ")");
        for (JsonNode instance : host.getDefinitions().getRoot().path("instances")) {
            System.out.println("Process form: http://127.0.0.1:" + port + "/form?processId=" + instance.path("processId").asText()
                    + "&activityId=" + instance.path("activityId").asText());
        }
        server.join();
    }

    /** Copies the bundled document templates (hoststub/templates/*.docx) into the host's templates folder. */
    private static void copyTemplates(File folder) throws Exception {
        folder.mkdirs();
        for (Resource template : new PathMatchingResourcePatternResolver(Main.class.getClassLoader()).getResources("classpath*:hoststub/templates/*.docx")) {
            try (InputStream in = template.getInputStream()) {
                Files.copy(in, new File(folder, template.getFilename()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
