package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;

/**
 * Thread for a search field: passes changed input on to the search listener
 * and stops after 4 seconds without input. Also collects version numbers
 * from parsed "major", "minor" and "build" elements.
 */
public final class IdleWatchdog
    implements XmlHandler, Runnable
{
    private volatile boolean running;
    private FieldManager owner;

    /**
     * endElement never clears currentTag, so text after a closing tag counts toward the last
     * opened tag.
     */
    public void startElement(String name, Hashtable attributes)
    {
        currentTag = name;
    }

    public void stop()
    {
        running = false;
    }

    IdleWatchdog(HttpPage page)
    {
        currentTag = "";
        major        = -1;
        minor        = -1;
        build        = -1;
    }

    public IdleWatchdog(RosterItem item, String text)
    {
        label     = "";
        major     = 3;
        currentTag = "";
        label     = text;
    }

    /**
     * Integer.parseInt throws on non-numeric text, and nothing here catches it.
     */
    public void characters(String text)
    {
        if(currentTag.equals("major"))
        {
            major = Integer.parseInt(text);
        }
        if(currentTag.equals("minor"))
        {
            minor = Integer.parseInt(text);
        }
        if(currentTag.equals("build"))
        {
            build = Integer.parseInt(text);
        }
        if(currentTag.equals("descriptive_url"))
        {
            HttpPage.updateUrl = text;
        }
        // Built once all three numbers are set. The RosterItem constructor leaves minor and build
        // at 0 with major 3, so the first text already gives "3.0.0".
        if(major != -1 && minor != -1 && 
            build != -1)
        {
            HttpPage.latestVersion = (new StringBuffer()).append("").append(major).append(".").append(minor).append(".").append(build).toString();
        }
    }

    /**
     * Every 300 ms checks the field: after a pause in typing, or when the
     * text differs from the last query, the text is passed to the search
     * listener. After 4 seconds without input the thread stops.
     */
    public void run()
    {
        long last = 0L;
        this.running = true;
        try
        {
            for (;;)
            {
                if (!this.running) return;
                long now = System.currentTimeMillis();
                // Fires once input has been idle over 300 ms since a new keystroke, or whenever
                // the text differs from the last query.
                if ((this.owner.lastInputTime != 0L
                        && last != this.owner.lastInputTime
                        && now - this.owner.lastInputTime > 300)
                    || FieldManager.getLastQuery(this.owner).compareTo(this.owner.getText()) != 0)
                {
                    last = this.owner.lastInputTime;
                    // Blank or whitespace-only text is never sent to the listener.
                    if (FieldManager.getSearchListener(this.owner) != null
                        && this.owner.getText() != null
                        && this.owner.getText().trim().length() > 0)
                    {
                        FieldManager.setLastQuery(this.owner, this.owner.getText());
                        FieldManager.getSearchListener(this.owner).search(this.owner.getText());
                    }
                }
                // After 4000 ms idle, running is cleared, and continue goes back to the check at
                // the top and returns.
                if (this.owner.lastInputTime != 0L
                    && now - this.owner.lastInputTime > 4000)
                {
                    this.running = false;
                    this.owner.onIdle();
                    continue;
                }
                try
                {
                    // An interrupt is logged, and polling goes on.
                    Thread.sleep(300);  
                }
                catch (InterruptedException ie)
                {
                    HttpPage.handleError(ie,
                        "BaseSearchField."
                        + "FieldManagerThread.run()");
                }
            }
        }
        catch (OutOfMemoryError oome)
        {
            MainController.handleOutOfMemory();
        }
        catch (Throwable t)
        {
            HttpPage.handleError(t,
                "BaseSearchField."
                + "FieldManagerThread.run()");
        }
    }

    IdleWatchdog(FieldManager owner)
    {
        this(owner, (byte)0);
    }

    private IdleWatchdog(FieldManager owner, byte unused)
    {
        this.owner = owner;
    }

    public void endElement(String name) {}

    public String currentTag;
    public String label;
    public int major;
    public int minor;
    public int build;

    /**
     * Matches by substring, not equality.
     */
    public final boolean matchesTag(String part)
    {
        return currentTag != null
            && currentTag.indexOf(part) != -1;
    }
}
