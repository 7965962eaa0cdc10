/*
 * Registers the plugin's bytecode processors for Mojarra JSF classes and exposes settings that
 * other code in the plugin reads. The static fields read the rebel.mojarra.* properties once, when
 * the class initializes, and keep them as constants. preinit pairs each Mojarra, PortletFaces or
 * JBoss class name with the processor the Integration should apply to that class. Some processors
 * are registered only when the nocache flag is on. checkDependencies looks for one Mojarra class
 * resource, and the getters supply the plugin's id, name and HTML description.
 */
package org.zeroturnaround.jrebel.mojarra;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.mojarra.cbp.AnnotationManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.AnnotationScannerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ApplicationAssociateCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ApplicationImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BaseWebConfigResourceProviderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BeanBuilderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.BeanManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClassFileCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClasspathCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ClientSideStateHelperCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConfigManagerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConfigureListenerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ConstantPoolInfoCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletCacheCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.DefaultFaceletFactoryCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.EventsCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FaceletTaglibConfigProcessorCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FaceletViewHandlingStrategyCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FacesContextImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FacesInitializerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FlowDiscoveryCDIExtensionCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.FlowHandlerImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.InitFacesContextCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.LifecycleImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ManagedBeanConfigHandlerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ManagedBeanFactoryImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.MetaInfFaceletTaglibraryConfigProviderCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.NamedEventConfigHandlerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.NavigationConfigProcessorCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.NavigationHandlerImplCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.NoCacheCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.PerformDeferredFlowProcessingCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.PostConstructApplicationListenerCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.ProvideMetadataToAnnotationScanTaskCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.RecordCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.RenderKitConfigProcessorCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.SingleAfterBeanDiscoveryCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.UtilCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.WebConfigurationCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.jboss.AnnotationScanTaskCBP;
import org.zeroturnaround.jrebel.mojarra.cbp.jboss.JandexAnnotationProviderCBP;

/**
 * Its methods return results without touching instance state, so everything shared lives in the
 * static fields below.
 */
public class MojarraPlugin implements Plugin {
  public static final String PRODUCT_PREFIX_MOJARRA = "Mojarra";

  /**
   * Defaults to true when rebel.mojarra.scan is not set. Because the field is static final and set
   * during class initialization, changing the property later has no effect on a loaded class.
   */
  public static final boolean ANNOTATION_SCAN = ConfigurationFactory.getInstance().getBoolean("rebel.mojarra.scan", true);

  /**
   * Also defaults to true. When false, preinit skips the three DefaultFaceletCache processors, so
   * Facelet caching is left unpatched.
   */
  public static final boolean NOCACHE = ConfigurationFactory.getInstance().getBoolean("rebel.mojarra.nocache", true);

  /**
   * A blank final, assigned exactly once in the static block below rather than inline, which the
   * compiler enforces.
   */
  public static final boolean POSTCONSTRUCT_ENABLED;

  /**
   * A boxed Integer holding 1, in seconds, for other code in the plugin to read.
   */
  public static final Integer REFRESH_PERIOD_SEC = 1;

  /**
   * Private so that isVetoed is the only way to query it. The set is built once in the static
   * block and never changed here.
   */
  private static final Set<String> VETOED_BEAN_CLASSES;

  public static final String PROPERTY_POSTCONSTRUCT = "rebel.mojarra.postconstruct";
  public static final String PROPERTY_VETOED_CLASSES = "rebel.mojarra.reload.vetoed_classes";

  static {
    // The two PROPERTY_ names are compile-time constants, so using them here is fine even though
    // they are declared after the fields that precede this block.
    Configuration config = ConfigurationFactory.getInstance();
    // Uses the one-argument getBoolean, so with no default given here, the value for an unset
    // property comes from Configuration.
    POSTCONSTRUCT_ENABLED = config.getBoolean(PROPERTY_POSTCONSTRUCT);
    // Copying the list into a HashSet collapses duplicate names and gives constant-time lookups
    // for isVetoed.
    VETOED_BEAN_CLASSES = new HashSet<String>(getVetoedClassNames(config));
  }

  /**
   * Returns an empty list when the property is unset. Otherwise it splits on commas with no
   * trimming, so "a.B,c.D," gives ["a.B", "c.D"], because String.split drops trailing empty
   * strings.
   */
  private static List<String> getVetoedClassNames(Configuration config) {
    String vetoProperty = config.getProperty(PROPERTY_VETOED_CLASSES);
    return vetoProperty != null ? Arrays.asList(vetoProperty.split(","))
        : Collections.<String>emptyList();
  }

  /**
   * The match is exact and case-sensitive on the strings split above. With the property "a.B,
   * c.D", the stored entry is " c.D" with a leading space, so isVetoed("c.D") returns false.
   */
  public static boolean isVetoed(String beanClassName) {
    return VETOED_BEAN_CLASSES.contains(beanClassName);
  }

  /**
   * Every registration except the two JBoss ones passes this plugin's own class loader as the
   * first argument.
   */
  public void preinit() {
    ClassLoader cl = MojarraPlugin.class.getClassLoader();
  
    Integration integration = IntegrationFactory.getInstance();
    // Each call takes a fully qualified class name, using $ for nested classes, and the processor
    // for that class. A misspelled name fails silently, because the processor never matches.
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.WebConfiguration", new WebConfigurationCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.ApplicationAssociate", new ApplicationAssociateCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.ManagedBeanFactoryImpl", new ManagedBeanFactoryImplCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.context.FacesContextImpl", new FacesContextImplCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.mgbean.BeanBuilder", new BeanBuilderCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.mgbean.BeanManager", new BeanManagerCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.annotation.ManagedBeanConfigHandler", new ManagedBeanConfigHandlerCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigManager", new ConfigManagerCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.lifecycle.LifecycleImpl", new LifecycleImplCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.processor.RenderKitConfigProcessor", new RenderKitConfigProcessorCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFaceletFactory", new DefaultFaceletFactoryCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFacelet", new DefaultFaceletCBP());
    // Guards the Facelet cache processors, including the nested Record and NoCache classes, so
    // setting rebel.mojarra.nocache to false leaves them unregistered.
    if (NOCACHE) {
      integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFaceletCache", new DefaultFaceletCacheCBP());
      integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFaceletCache$Record", new RecordCBP());
      integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.impl.DefaultFaceletCache$NoCache", new NoCacheCBP());
    }
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigureListener", new ConfigureListenerCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.ApplicationImpl", new ApplicationImplCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.applicationimpl.Events", new EventsCBP());
    // The same processor type is registered for three scanner class names, with "2.0" for this one
    // and "2.1" for the two JavaClassScanning variants.
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.AnnotationScanner", new AnnotationScannerCBP("2.0"));
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.JavaClassScanningAnnotationScanner", new AnnotationScannerCBP("2.1"));
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.manager.spi.JavaClassScanningAnnotationScanner", new AnnotationScannerCBP("2.1"));
    // The array form attaches one processor instance to both ClassFile class names, so whichever
    // of them is present gets the same handling.
    integration.addIntegrationProcessor(cl,
        new String[]{"com.sun.faces.config.AnnotationScanner$ClassFile", "com.sun.faces.config.JavaClassScanningAnnotationScanner$ClassFile"},
        new ClassFileCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.JavaClassScanningAnnotationScanner$ConstantPoolInfo", new ConstantPoolInfoCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.configprovider.BaseWebConfigResourceProvider",
        new BaseWebConfigResourceProviderCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.processor.FaceletTaglibConfigProcessor", new FaceletTaglibConfigProcessorCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.annotation.AnnotationManager", new AnnotationManagerCBP());
    // One processor covers the nested ConfigManager task and the task class in the manager.tasks
    // package.
    integration.addIntegrationProcessor(cl, new String[] {"com.sun.faces.config.ConfigManager$ProvideMetadataToAnnotationScanTask", "com.sun.faces.config.manager.tasks.ProvideMetadataToAnnotationScanTask"}, new ProvideMetadataToAnnotationScanTaskCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.ConfigManager$AnnotationScanTask", new AnnotationScanTaskCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.facelets.util.Classpath", new ClasspathCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.configprovider.MetaInfFaceletTaglibraryConfigProvider",
        new MetaInfFaceletTaglibraryConfigProviderCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.annotation.NamedEventConfigHandler", new NamedEventConfigHandlerCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.InitFacesContext", new InitFacesContextCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.flow.FlowDiscoveryCDIExtension", new FlowDiscoveryCDIExtensionCBP());
    // The string concatenation yields
    // FacesFlowDefinitionConfigProcessor$PerformDeferredFlowProcessing, the binary name of the
    // nested class.
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.processor.FacesFlowDefinitionConfigProcessor" + "$PerformDeferredFlowProcessing",
        new PerformDeferredFlowProcessingCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.ApplicationAssociate" + "$PostConstructApplicationListener",
        new PostConstructApplicationListenerCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.view.FaceletViewHandlingStrategy", new FaceletViewHandlingStrategyCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.flow.FlowHandlerImpl", new FlowHandlerImplCBP());
    // Written fully qualified because an ApplicationImplCBP from the cbp package is already
    // imported for the Mojarra ApplicationImpl on the line above.
    integration.addIntegrationProcessor(cl, "org.portletfaces.bridge.application.ApplicationImpl", new org.zeroturnaround.jrebel.mojarra.portletfaces.ApplicationImplCBP());
    // A single SingleAfterBeanDiscoveryCBP is shared by the view-scope and flow CDI extension
    // classes.
    integration.addIntegrationProcessor(cl, new String[] {"com.sun.faces.application.view.ViewScopeExtension", "com.sun.faces.flow.FlowCDIExtension"},
        new SingleAfterBeanDiscoveryCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.application.NavigationHandlerImpl", new NavigationHandlerImplCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.processor.NavigationConfigProcessor", new NavigationConfigProcessorCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.renderkit.ClientSideStateHelper", new ClientSideStateHelperCBP());
    // Unlike the other registrations, the two JBoss providers use the overload without a class
    // loader. Each gets its own JandexAnnotationProviderCBP, created with true here and false for
    // the web.deployment variant.
    integration.addIntegrationProcessor("org.jboss.as.jsf.injection.JandexAnnotationProvider", new JandexAnnotationProviderCBP(true).
      withDuplicatePatchingProtection());
    integration.addIntegrationProcessor("org.jboss.as.web.deployment.jsf.JandexAnnotationProvider", new JandexAnnotationProviderCBP(false).
      withDuplicatePatchingProtection());

    integration.addIntegrationProcessor(cl, "com.sun.faces.util.Util", new UtilCBP());
    integration.addIntegrationProcessor(cl, "com.sun.faces.config.FacesInitializer", new FacesInitializerCBP());
  }

  /**
   * The resource is looked up through the ClassResourceSource, so the class does not need to be
   * loaded to pass the check.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Only active when this Mojarra class is available
    return crs.getClassResource("com.sun.faces.application.ViewHandlerResponseWrapper") != null;
  }

  /**
   * No author is supplied, and the same holds for getWebsite below.
   */
  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    // Three HTML list items joined into one string, which suggests the caller wraps them in a list
    // element.
    return "<li>Reloads JSF configuration and reconfigures managed beans.</li>" + "<li>Refreshes Mojarra annotation and XML-based configuration.</li>"
        + "<li>Turns on Mojarra development mode and Facelet refreshing.</li>";
  }

  /**
   * A fixed id string, separate from the display name returned by getName.
   */
  public String getId() {
    return "mojarra_plugin";
  }

  public String getName() {
    return "Mojarra plugin";
  }

  public String getWebsite() {
    return null;
  }
}
