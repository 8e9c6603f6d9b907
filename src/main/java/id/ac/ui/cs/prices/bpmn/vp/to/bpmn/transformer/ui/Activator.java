/*
 * Keeps the running plug-in instance and its OSGi bundle context in static fields, reachable
 * through getDefault and getContext. Both are set in start only after the superclass has started,
 * so callers see null before start and after stop.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "bpmn.vp.to.bpmn.transformer.ui";
	
    private static BundleContext context;

	// The shared instance
	private static Activator plugin;
    
    public static BundleContext getContext() {
        return context;
    }
    
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
        super.start(context);
        Activator.context = context;
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
        // The static fields are cleared before the superclass stops, so no caller gets a context
        // that is being shut down.
        Activator.context = null;
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
