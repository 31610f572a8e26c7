/*
 * The MIDlet entry point hands startup and shutdown to MainController and serves build values and
 * settings to the rest of the program. Every getter goes through getSetting, so a system property
 * always wins over the MIDlet property, and a missing value comes back as "" rather than null. The
 * constructor sets the static instance, so quit and getSetting depend on the MIDlet having been
 * created first.
 */
package com.nimbuzz;

import javax.microedition.midlet.MIDlet;
import unnamed.MainController;

/**
 * The MIDlet: starts the controller and its canvas, and ends the program. The build values
 * (version, brand, branch, model, partner, campaign, resource URL) and the settings come from
 * the MIDlet's properties; a system property of the same lower-case name overrides a setting.
 */
public class Nimbuzz extends MIDlet
{
    private static Nimbuzz instance;
    private boolean started;

    public Nimbuzz()
    {
        instance = this;
    }

    protected void startApp()
    {
        // The platform may call startApp again after pauseApp, and this flag keeps the controller
        // from being started a second time.
        if (!started)
        {
            started = true;
            MainController.start(this);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        MainController.exit();
    }

    /**
     * Ends the program.
     */
    public static void quit()
    {
        // notifyDestroyed does not call destroyApp, so quit calls it first to let the controller
        // exit before the MIDlet ends.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void handleSecurityError()
    {
        MainController.getInstance().showError((short) 11, false);
    }

    /**
     * The system property of that name, else the MIDlet property, else "".
     */
    public static String getSetting(String property, String key)
    {
        String value = System.getProperty(property);
        if (value == null)
            value = instance.getAppProperty(key);
        return value == null ? "" : value;
    }

    public static String getVersion()
    {
        return getSetting("version", "MIDlet-Version");
    }

    public static String getBrand()
    {
        return getSetting("brand", "Brand");
    }

    public static String getBranch()
    {
        return getSetting("branch", "Branch");
    }

    public static String getModel()
    {
        return getSetting("model", "Model");
    }

    public static String getPartnerId()
    {
        return getSetting("partner", "Partner-Id");
    }

    public static String getCampaignId()
    {
        return getSetting("campaign", "Campaign-Id");
    }

    public static String getResourceUrl()
    {
        return getSetting("resources", "Resource-Url");
    }
}
