/*
 * Runs the CGA editor plug-in: it keeps the single plug-in instance in a static field, loads the
 * editor message bundle and registers itself as the adapter factory for CGAFileReference. For each
 * reference, getAdapter returns a workbench adapter whose label is the reference prefix. Its
 * children are one styles node filled from the environment of the referent's last build, and a
 * compile is triggered first when no environment exists yet. On stop the global build state is
 * disposed and the factory unregistered before the bundle shuts down.
 */
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ast.Style;

import java.util.Comparator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activates the plug-in and defines the IID statics.
 */
public class Activator extends AbstractUIPlugin implements IAdapterFactory {

    /**
     * Derived from the class through IDUtilities; getImageDescriptor passes it as the plug-in id
     * when looking up the CGA icon.
     */
    public static final String ID = IDUtilities.id(Activator.class);
    /**
     * Access to log.
     */
    public Log log = Log.get(this);
    /**
     * Plug-in instance.
     */
    private static Activator plugin;
    /**
     * Resource bundle.
     */
    private ResourceBundle resourceBundle;
    public static final String CGAC_CONSOLE = "cgacConsole";

    /**
     * Delegates to the natural ordering of Style, so the styles node lists declared styles in
     * Style.compareTo order.
     */
    static final Comparator<Style> STYLE_CMP = new Comparator<Style>() {
        @Override
        public int compare(Style first, Style second) {
            return first.compareTo(second);
        }
    };

    /**
     * The static instance is set before anything can fail, so getDefault returns this object even
     * when the message bundle is missing. Adapter registration sits inside the same try and is
     * skipped in that case, leaving resourceBundle null.
     */
    public Activator() {

        setPlugin(this);

        // Read resources
        try {

            resourceBundle = ResourceBundle.getBundle("com.talmetra.text.cga.CGAEditorMessages");
            // Register adapter factory(ies)
            Platform.getAdapterManager().registerAdapters(this, CGAFileReference.class);

        } catch (MissingResourceException x) {
            log.severe("Could not get editor messages.", x);
        }

    }

    private static void setPlugin(Activator plugin) {
        Activator.plugin = plugin;
    }

    /**
     * Gets the plugin.
     *
     * @return Plugin
     */
    public static Activator getDefault() {
        // When no instance exists yet, one is built here; its constructor stores itself through
        // setPlugin, so later calls get the same object.
        if (plugin == null) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            plugin = new Activator();
        }
        return plugin;
    }

    /**
     * Gets the resource bundle.
     *
     * @return Resource bundle.
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object,
     * java.lang.Class)
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapter(final Object adaptableObject, Class<T> adapterType) {

        // The only adapter type advertised is the workbench adapter; getLabel assumes
        // adaptableObject is a CGAFileReference.
        return (T) new IWorkbenchAdapter() {

            /*
             * (non-Javadoc)
             *
             * @see
             * org.eclipse.ui.model.IWorkbenchAdapter#getParent(java.lang.Object)
             */
            @Override
            public Object getParent(Object element) {
                return null;
            }

            /*
             * (non-Javadoc)
             *
             * @see
             * org.eclipse.ui.model.IWorkbenchAdapter#getLabel(java.lang.Object)
             */
            @Override
            public String getLabel(Object element) {
                // Uses the adaptableObject captured from getAdapter, not the element argument, so
                // the label always belongs to the adapted reference.
                CGAFileReference fileRef = (CGAFileReference) adaptableObject;
                return fileRef.getPrefix();
            }

            /*
             * (non-Javadoc)
             *
             * @see
             * org.eclipse.ui.model.IWorkbenchAdapter#getImageDescriptor(java
             * .lang.Object)
             */
            @Override
            public ImageDescriptor getImageDescriptor(Object element) {
                return ImageRegistry.getPluginImageDescriptor(ID, "/icons/cga.gif");
            }

            /*
             * (non-Javadoc)
             *
             * @see
             * org.eclipse.ui.model.IWorkbenchAdapter#getChildren(java.lang.
             * Object)
             */
            @Override
            public Object[] getChildren(Object element) {

                if (element instanceof CGAFileReference) {

                    CGAFileReference ref = (CGAFileReference) element;
                    // With no environment from the last build, a compile is started through the
                    // global build state to fill lastResult.env. Any failure is dropped and the
                    // method falls through to the empty result.
                    if (((CGABuildState) ref.getFirstReferent()).lastResult.env == null) {
                        try {
                            CGAGlobalBuildState.getDefault().getCGAEnvironment(((ICGABuildState) ref.getFirstReferent()).getFile());
                        } catch (Throwable x) {
                        }
                    }

                    // The instanceof test also rejects a null env left after a failed compile.
                    if (((CGABuildState) ref.getFirstReferent()).lastResult.env instanceof CGAEnvironment) {

                        CGAEnvironment env = (CGAEnvironment) ((CGABuildState) ref.getFirstReferent()).lastResult.env;

                        // One child node is returned, holding the localized styles label, the CGA
                        // icon path, this adapter and the declared styles sorted with STYLE_CMP.
                        return new Object[]{
                                    new CGAEnvironment.StructureNode(
                                    I18N.STYLES.value(),
                                    "/icons/cga.gif",
                                    this,
                                    ArrayUtilities.toSortedArray(env.getCompilationUnit().getDeclaredStyles(), STYLE_CMP))
                                };
                    }

                }
                // Returned for elements that are not CGAFileReference and for references without a
                // CGAEnvironment.
                return ClassUtilities.EMPTY_ObjectA;
            }
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    @Override
    public Class<?>[] getAdapterList() {
        // Only IWorkbenchAdapter is advertised, so the platform requests no other type from
        // getAdapter.
        return new Class<?>[]{
                    IWorkbenchAdapter.class,};
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {

        // dispose the global build state
        CGAGlobalBuildState.dispose();

        // The global build state is disposed and the adapter factory unregistered before the
        // superclass stops the bundle.
        Platform.getAdapterManager().unregisterAdapters(this);
        super.stop(context);
    }
}
