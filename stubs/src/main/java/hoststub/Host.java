/*
 * Runs one process-wide host. The constructor opens the H2 database (db.url, or work/db/host by
 * default) and runs hoststub/schema.sql, then the optional host.data script. It then installs the
 * process definitions read from host.processes. start stops any earlier instance first, then
 * loadPlugins registers the shared host beans and reads every plugin.xml on the class path, in
 * discovery order. For each plug-in it refreshes a child web context, runs its Liquibase
 * changelogs and writes only those init configuration files that do not yet exist. Modules are
 * created and enabled only after every plug-in has started, so a module type declared by a later
 * plug-in still applies to earlier ones. get throws until start has set the instance, and stop
 * closes the plug-in contexts, the host context and any session factory built on demand.
 */
package hoststub;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import jakarta.servlet.ServletContext;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.UrlResource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration.InitConfigurationDto;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.initconfiguration.InitConfigurationProvider;
import com.valdador.plugin.pluginconfigurationmanager.configuration.definition.file.service.ConfigurationFileService;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.translation.Translator;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * Stand-in for the workflow host that loads the plug-ins. It keeps the host database (H2), the
 * host beans, and per plug-in (found on the class path by its plugin.xml) a Spring web context,
 * a translator and a store. At start it refreshes each plug-in's context, runs its Liquibase
 * changelog, stores the configuration files its init configuration provider offers, and then
 * enables the modules of all plug-ins.
 */
public final class Host {

    private static Host instance;

    private final File work;
    private final Properties settings;
    private final JdbcDataSource dataSource = new JdbcDataSource();
    private final NamedParameterJdbcTemplate jdbc;
    private final SharkTransactionManager sharkTransactionManager;
    private final hoststub.Contexts contexts;
    private final ProcessDefinitions definitions;
    private final ModuleAccessor moduleAccessor = new ModuleAccessor();
    private final GenericApplicationContext hostContext = new GenericApplicationContext();
    private final Map<String, LoadedPlugin> plugins = new LinkedHashMap<>();
    private SessionFactory hostSessionFactory;

    /** A loaded plug-in: its descriptor, handle, context and translator. */
    public static final class LoadedPlugin {
        private final Element descriptor;
        private final Plugin plugin;
        private final Translator translator;
        private final AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();

        LoadedPlugin(Element descriptor, Plugin plugin, Translator translator) {
            this.descriptor = descriptor;
            this.plugin = plugin;
            this.translator = translator;
        }

        public Element getDescriptor() {
            return descriptor;
        }

        public Plugin getPlugin() {
            return plugin;
        }

        public Translator getTranslator() {
            return translator;
        }

        public AnnotationConfigWebApplicationContext getContext() {
            return context;
        }

        public String getPackage() {
            return descriptor.getAttribute("package");
        }
    }

    private Host(File work, Properties settings) throws Exception {
        this.work = work;
        this.settings = settings;
        dataSource.setURL(settings.getProperty("db.url", "jdbc:h2:file:" + new File(work, "db/host").getAbsolutePath()));
        jdbc = new NamedParameterJdbcTemplate(dataSource);
        sharkTransactionManager = new SharkTransactionManager(dataSource);
        contexts = new hoststub.Contexts(jdbc);
        try (Connection connection = dataSource.getConnection()) {
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("hoststub/schema.sql"));
            String data = settings.getProperty("host.data");
            if (data != null) {
                ScriptUtils.executeSqlScript(connection, resource(data));
            }
        }
        try (InputStream in = resource(settings.getProperty("host.processes", "hoststub/processes.json")).getInputStream()) {
            definitions = new ProcessDefinitions(in);
        }
        definitions.install(jdbc, contexts);
    }

    private static org.springframework.core.io.Resource resource(String location) {
        File file = new File(location);
        return file.isFile() ? new org.springframework.core.io.FileSystemResource(file) : new ClassPathResource(location);
    }

    public static Host get() {
        if (instance == null) {
            throw new IllegalStateException("The host is not started");
        }
        return instance;
    }

    /**
     * Starts the host in the work folder with the given settings: the host database, then every
     * plug-in on the class path. The servlet context is the one the plug-ins' web contexts run in.
     */
    public static synchronized Host start(File work, Properties settings, ServletContext servletContext) throws Exception {
        stop();
        work.mkdirs();
        instance = new Host(work, settings);
        instance.loadPlugins(servletContext);
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.plugins.values().forEach(p -> p.context.close());
            instance.hostContext.close();
            if (instance.hostSessionFactory != null) {
                instance.hostSessionFactory.close();
            }
            instance = null;
        }
    }

    private void loadPlugins(ServletContext servletContext) throws Exception {
        hostContext.registerBean(DataSource.class, () -> dataSource);
        hostContext.registerBean(ModuleAccessor.class, () -> moduleAccessor);
        hostContext.registerBean(ConfigurationFileService.class, () -> new ConfigurationFileService(new File(work, "config")));
        hostContext.registerBean(DataSourceService.class, DataSourceService::new);
        hostContext.refresh();

        ClassLoader classLoader = Host.class.getClassLoader();
        Enumeration<URL> descriptors = classLoader.getResources("plugin.xml");
        while (descriptors.hasMoreElements()) {
            URL url = descriptors.nextElement();
            Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream()).getDocumentElement();
            URL root = new URL(url, ".");
            Plugin plugin = new Plugin(descriptor.getAttribute("key"), classLoader, root);
            Properties messages = new Properties();
            UrlResource translations = new UrlResource(new URL(root, "translations/messages.properties"));
            if (translations.exists()) {
                try (InputStream in = translations.getInputStream()) {
                    messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            plugins.put(plugin.getKey(), new LoadedPlugin(descriptor, plugin, new Translator(messages)));
        }
        for (LoadedPlugin loaded : plugins.values()) {
            startPlugin(loaded, servletContext);
        }
        enableModules();
    }

    private void startPlugin(LoadedPlugin loaded, ServletContext servletContext) throws Exception {
        Plugin plugin = loaded.plugin;
        AnnotationConfigWebApplicationContext context = loaded.context;
        context.setParent(hostContext);
        context.setServletContext(servletContext);
        context.setNamespace(plugin.getKey());
        context.register(HostWebConfig.class);
        context.scan(loaded.getPackage());
        PluginStore store = new PluginStore(new File(new File(work, "store"), plugin.getKey()));
        context.addBeanFactoryPostProcessor(factory -> {
            factory.registerSingleton("plugin", plugin);
            factory.registerSingleton("pluginStore", store);
        });
        plugin.setContext(context);
        context.refresh();

        for (Element changelog : children(loaded.descriptor, "liquibase")) {
            try (Connection connection = dataSource.getConnection()) {
                new Liquibase(changelog.getAttribute("changelog"), new ClassLoaderResourceAccessor(plugin.getClassLoader()),
                        new JdbcConnection(connection)).update(new Contexts());
            }
        }

        ConfigurationFileService files = hostContext.getBean(ConfigurationFileService.class);
        for (Element provider : children(loaded.descriptor, "init-configuration-provider")) {
            Class<?> type = plugin.getClassLoader().loadClass(provider.getAttribute("class"));
            InitConfigurationProvider initProvider = (InitConfigurationProvider) context.getAutowireCapableBeanFactory().createBean(type);
            for (InitConfigurationDto offered : initProvider.getInitConfigurations()) {
                if (!files.doesFileExist(plugin.getKey(), offered.getId())) {
                    files.createFile(plugin.getKey(), offered.getId(), offered.getFileType());
                    files.saveFile(plugin.getKey(), offered.getId(), offered.getContent());
                }
            }
        }
    }

    /** Module types are declared as module-type elements; a plug-in's elements of that name are its modules. */
    private void enableModules() throws Exception {
        Map<String, Class<?>> moduleTypes = new LinkedHashMap<>();
        for (LoadedPlugin loaded : plugins.values()) {
            for (Element type : children(loaded.descriptor, "module-type")) {
                moduleTypes.put(type.getAttribute("key"), loaded.plugin.getClassLoader().loadClass(type.getAttribute("class")));
            }
        }
        for (LoadedPlugin loaded : plugins.values()) {
            for (Map.Entry<String, Class<?>> type : moduleTypes.entrySet()) {
                for (Element definition : children(loaded.descriptor, type.getKey())) {
                    ModuleSupport<?> module = (ModuleSupport<?>) type.getValue().getDeclaredConstructor().newInstance();
                    module.init(loaded.plugin, definition);
                    module.enable();
                    moduleAccessor.add(module);
                }
            }
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public Properties getSettings() {
        return settings;
    }

    public File getWork() {
        return work;
    }

    public File getTemplatesFolder() {
        return new File(settings.getProperty("templates.folder", new File(work, "templates").getPath()));
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public NamedParameterJdbcTemplate getJdbc() {
        return jdbc;
    }

    public SharkTransactionManager getSharkTransactionManager() {
        return sharkTransactionManager;
    }

    public hoststub.Contexts getContexts() {
        return contexts;
    }

    public ProcessDefinitions getDefinitions() {
        return definitions;
    }

    public Collection<LoadedPlugin> getPlugins() {
        return plugins.values();
    }

    public LoadedPlugin getPlugin(String key) {
        LoadedPlugin plugin = plugins.get(key);
        if (plugin == null) {
            throw new IllegalArgumentException("No plug-in " + key);
        }
        return plugin;
    }

    /** The plug-in whose package holds the class. */
    public LoadedPlugin getPluginOf(Class<?> type) {
        return plugins.values().stream().filter(p -> type.getName().startsWith(p.getPackage() + "."))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No plug-in for " + type));
    }

    public synchronized SessionFactory getHostSessionFactory() {
        if (hostSessionFactory == null) {
            hostSessionFactory = new LocalSessionFactoryBuilder(dataSource).buildSessionFactory();
        }
        return hostSessionFactory;
    }
}
