// Stand-in for the Jira host's start-up: loads the plug-in from its descriptor and serves its REST modules.
package com.atlassian.jira.startup;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.internal.EntityManagerActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.UnlicensedPluginLicenseManager;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import net.java.ao.RawEntity;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Does the host's part in starting the plug-in: reads {@code atlassian-plugin.xml}, registers the host
 * stand-ins, creates the plug-in's components with constructor injection (Spring calls
 * {@code afterPropertiesSet}) and its custom field types and searchers, creates the ActiveObjects tables,
 * publishes the plug-in enabled event, calls {@link LifecycleAware#onStart()} and serves the REST modules on
 * 127.0.0.1 at the port of the system property {@code raven.port} (default 2990).
 */
public class Launcher implements Plugin, PluginAccessor {

    public static final String DESCRIPTOR = "atlassian-plugin.xml";

    private final GenericApplicationContext context = new GenericApplicationContext();
    private final List<String> restPackages = new ArrayList<>();
    private String key;
    private String name;
    private String version;
    private boolean enabled;
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher();
        launcher.start();
        int port = launcher.serve(Integer.getInteger("raven.port", 2990));
        System.out.println("Plug-in " + launcher.getKey() + " started, serving http://127.0.0.1:" + port + "/rest/");
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
    }

    public void start() throws Exception {
        Element root;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException(DESCRIPTOR + " is not on the class path");
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            root = document.getDocumentElement();
        }
        key = root.getAttribute("key");
        name = root.getAttribute("name");
        for (Element info : children(root, "plugin-info")) {
            children(info, "version").forEach(v -> version = v.getTextContent().trim());
        }

        EntityManagerActiveObjects activeObjects = new EntityManagerActiveObjects();
        registerHost(EventPublisher.class, new InMemoryEventPublisher());
        registerHost(ActiveObjects.class, activeObjects);
        registerHost(PluginLicenseManager.class, new UnlicensedPluginLicenseManager());
        registerHost(PluginAccessor.class, this);
        registerHost(PluginSettingsFactory.class, new InMemoryPluginSettingsFactory());
        registerHost(JiraPropertySetFactory.class, new InMemoryPropertySetFactory());
        registerHost(SchedulerService.class, new InMemorySchedulerService());
        registerHost(ClusterLockService.class, new InMemoryClusterLockService());
        IssueTypeManager issueTypeManager = new InMemoryIssueTypeManager();
        registerHost(IssueTypeManager.class, issueTypeManager);
        registerHost(ConstantsManager.class, new InMemoryConstantsManager(issueTypeManager));
        registerHost(IssueLinkTypeManager.class, new InMemoryIssueLinkTypeManager());
        InMemoryCustomFieldManager customFieldManager = new InMemoryCustomFieldManager();
        registerHost(CustomFieldManager.class, customFieldManager);
        registerHost(FieldScreenManager.class, new InMemoryFieldScreenManager());
        registerHost(FieldScreenSchemeManager.class, new InMemoryFieldScreenSchemeManager());
        registerHost(IssueTypeScreenSchemeManager.class, new InMemoryIssueTypeScreenSchemeManager());
        registerHost(EventTypeManager.class, new InMemoryEventTypeManager());
        registerHost(NotificationSchemeManager.class, new InMemoryNotificationSchemeManager());
        Properties texts = new Properties();
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                String location = resource.getAttribute("location").replace('.', '/') + ".properties";
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(location)) {
                    if (in != null) {
                        texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            }
        }
        I18nHelper.BeanFactory i18nFactory = new InMemoryI18nBeanFactory(texts);
        registerHost(I18nHelper.BeanFactory.class, i18nFactory);
        registerHost(I18nHelper.class, i18nFactory.getInstance(Locale.getDefault()));
        registerHost(JiraAuthenticationContext.class, new InMemoryJiraAuthenticationContext(i18nFactory));

        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element ao : children(root, "ao")) {
            for (Element entity : children(ao, "entity")) {
                entities.add(load(entity.getTextContent()));
            }
        }
        if (!entities.isEmpty()) {
            activeObjects.migrate(entities.toArray(new Class[0]));
        }
        for (Element component : children(root, "component")) {
            RootBeanDefinition definition = new RootBeanDefinition(load(component.getAttribute("class")));
            definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            context.registerBeanDefinition(component.getAttribute("key"), definition);
        }
        for (Element rest : children(root, "rest")) {
            for (Element restPackage : children(rest, "package")) {
                restPackages.add(restPackage.getTextContent().trim());
            }
        }
        context.refresh();
        for (Element module : children(root, "customfield-type")) {
            String completeKey = key + ":" + module.getAttribute("key");
            CustomFieldType<?, ?> type = createModule(module);
            if (type instanceof AbstractCustomFieldType) {
                ((AbstractCustomFieldType<?, ?>) type).init(new CustomFieldTypeModuleDescriptor() {
                    @Override
                    public String getCompleteKey() {
                        return completeKey;
                    }

                    @Override
                    public String getName() {
                        return module.getAttribute("name");
                    }

                    @Override
                    public String getDescription() {
                        return children(module, "description").stream().map(e -> e.getTextContent().trim()).findFirst().orElse(null);
                    }
                });
            }
            customFieldManager.addCustomFieldType(completeKey, type);
        }
        for (Element module : children(root, "customfield-searcher")) {
            String moduleKey = module.getAttribute("key");
            CustomFieldSearcher searcher = createModule(module);
            searcher.init(new CustomFieldSearcherModuleDescriptor() {
                @Override
                public String getKey() {
                    return moduleKey;
                }

                @Override
                public String getCompleteKey() {
                    return key + ":" + moduleKey;
                }
            });
            for (Element valid : children(module, "valid-customfield-type")) {
                customFieldManager.addCustomFieldSearcher(valid.getAttribute("package") + ":" + valid.getAttribute("key"), searcher);
            }
        }
        enabled = true;
        context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(this));
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
    }

    /** Serves the REST modules under /rest/ and answers the port it listens on. */
    public int serve(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        if (!restPackages.isEmpty()) {
            PackagesResourceConfig config = new PackagesResourceConfig(restPackages.toArray(new String[0]));
            config.getClasses().add(JacksonJsonProvider.class);
            server.createContext("/rest", ContainerFactory.createContainer(HttpHandler.class, config, new SpringProviders()));
        }
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (context.isActive()) {
            context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStop);
            context.close();
        }
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    private <T> void registerHost(Class<T> type, T instance) {
        ComponentAccessor.register(type, instance);
        context.registerBean(type, () -> instance);
    }

    @SuppressWarnings("unchecked")
    private <T> T createModule(Element module) throws ClassNotFoundException {
        return (T) context.getAutowireCapableBeanFactory().createBean(load(module.getAttribute("class")),
                AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(String className) throws ClassNotFoundException {
        return (Class<T>) Class.forName(className.trim());
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && tag.equals(nodes.item(i).getNodeName())) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    /** Creates the REST resources of the plug-in's packages through Spring, with constructor injection. */
    private class SpringProviders implements IoCComponentProviderFactory {

        @Override
        public IoCComponentProvider getComponentProvider(Class<?> type) {
            return getComponentProvider(null, type);
        }

        @Override
        public IoCComponentProvider getComponentProvider(ComponentContext componentContext, Class<?> type) {
            if (restPackages.stream().noneMatch(p -> type.getName().startsWith(p + "."))) {
                return null;
            }
            return new IoCInstantiatedComponentProvider() {
                @Override
                public Object getInstance() {
                    return context.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                }

                @Override
                public Object getInjectableInstance(Object instance) {
                    return instance;
                }
            };
        }
    }

    // Plugin: the plug-in this launcher loaded.

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return () -> version;
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
        if (!context.containsBean(moduleKey)) {
            return null;
        }
        return new ModuleDescriptor<Object>() {
            @Override
            public String getKey() {
                return moduleKey;
            }

            @Override
            public Plugin getPlugin() {
                return Launcher.this;
            }

            @Override
            public Object getModule() {
                return context.getBean(moduleKey);
            }
        };
    }

    @Override
    public void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // PluginAccessor: the host holds this one plug-in.

    @Override
    public Plugin getPlugin(String pluginKey) {
        return key.equals(pluginKey) ? this : null;
    }

    @Override
    public Plugin getEnabledPlugin(String pluginKey) {
        return enabled ? getPlugin(pluginKey) : null;
    }

    @Override
    public boolean isPluginEnabled(String pluginKey) {
        return getEnabledPlugin(pluginKey) != null;
    }

    @Override
    public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
        return new ArrayList<>(context.getBeansOfType(moduleClass).values());
    }

    @Override
    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        return Collections.emptyList();
    }
}
