package kd.pmgt.pmba.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the pmba form plug-ins: a form plug-in of the platform, which gives the model, the
 * view, the controls, the page cache and the form events.
 */
public abstract class AbstractPmbaFormPlugin extends AbstractFormPlugin {
}
