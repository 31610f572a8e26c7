/*
 * Shows a dialog with two fixed texts, waits up to one second on its own monitor (run is
 * synchronized, as wait requires), then quits, even after an out-of-memory error or an interrupt.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

final class ExitThread extends Thread
{
    public synchronized void run()
    {
        try
        {
            MainController.getInstance().showDialog(1, null, AppState.getText((short) 540), AppState.getText((short) 301), null);
            wait(1000);
        }
        catch(OutOfMemoryError e)
        {
            MainController.handleOutOfMemory();
        }
        catch(InterruptedException e) { }
        Nimbuzz.quit();
    }
}
