/* Stand-in for Capacitor's Plugin (see Bridge): the base class of the plugins the bridge creates. */
package com.getcapacitor;

public class Plugin {
}
