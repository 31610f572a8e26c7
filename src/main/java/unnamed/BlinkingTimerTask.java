package unnamed;

import java.util.TimerTask;

public final class BlinkingTimerTask extends TimerTask
{

    private int tickState;
    private final MainController controller;

    /**
     * With exactly one non-zero slot, the selection resets to 0. Otherwise it scans from index,
     * wrapping past the end, and stores the first non-zero slot as position plus one.
     */
    private static void selectNextIndex(int value, int index)
    {
        int filled = 0;
        for(int k = 0; k < MainController.slots.length; k++)
            if(MainController.slots[k] > 0)
                filled++;
        
        if(filled == 1 && MainController.selectedIndex != 0 && MainController.selectedIndex != -1)
        {
            MainController.selectedIndex = 0;
            return;
        }
        
        // selectedIndex is one-based, so passing it as index starts the scan at the slot after the
        // selected one. The last slot's value equals the length and wraps to 0.
        if(index == MainController.slots.length)
            index = 0;
        
        do
        {
            if(value != 0 || index >= MainController.slots.length || index == -1)
                break;
            value = MainController.slots[index];
            if(value == 0)
                if(!(index == MainController.slots.length - 1 && value == 0))
                    index++;
                else
                    index = 0;
            else
                MainController.selectedIndex = (short)(index + 1);
        } while(true);
    }

    public final void run()
    {
        try{
        
            boolean blinked = false;
        if((MainController.getCurrentScreen() instanceof ChatScreen) && MainController.getPendingCount() > 0)
        {
            // tickState alternates between 0 and 1, so the selection advances and onBlink fires on
            // every other run.
            if(tickState == 0)
            {
                if(MainController.selectedIndex != -1)
                    selectNextIndex(0, MainController.selectedIndex);
                else
                    selectNextIndex(0, 0);
                if(MainController.getCurrentScreen() != null)
                    MainController.getCurrentScreen().onBlink();
                tickState++;
            } else
            {
                tickState = 0;
            }
            blinked = true;
        }
        
        if(MainController.blinkEnabled)
        {
            blinked = true;
            MainController.blinkState = !MainController.blinkState;
        }
        // A refresh happens only when something blinked. Otherwise scheduleBlink is called
        // instead.
        if(!blinked)
            controller.scheduleBlink();
        else
        {
            MainController.refreshAll();
        }
        
        }
        catch(OutOfMemoryError e)
        {
            MainController.handleOutOfMemory();
        }
        catch(Throwable e)
        {
            HttpPage.handleError(e, "NimbuzzController.BlinkingTimerTask.run()");
        }
    }

    public BlinkingTimerTask(MainController mainController)
    {
        tickState = 0;
        controller = mainController;
    }
}
