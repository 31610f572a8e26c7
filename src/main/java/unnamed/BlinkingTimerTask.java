package unnamed;

import java.util.TimerTask;

public final class BlinkingTimerTask extends TimerTask
{

    private int tickState;
    private final MainController controller;

    /**
     * With exactly one non-zero slot, the selection resets to 0. Otherwise it scans from j,
     * wrapping past the end, and stores the first non-zero slot as position plus one.
     */
    private static void selectNextIndex(int i, int j)
    {
        int state = 0;
        for(int k = 0; k < MainController.slots.length; k++)
            if(MainController.slots[k] > 0)
                state++;
        
        if(state == 1 && MainController.selectedIndex != 0 && MainController.selectedIndex != -1)
        {
            MainController.selectedIndex = 0;
            return;
        }
        
        // selectedIndex is one-based, so passing it as j starts the scan at the slot after the
        // selected one. The last slot's value equals the length and wraps to 0.
        if(j == MainController.slots.length)
            j = 0;
        
        do
        {
            if(i != 0 || j >= MainController.slots.length || j == -1)
                break;
            i = MainController.slots[j];
            if(i == 0)
                if(!(j == MainController.slots.length - 1 && i == 0))
                    j++;
                else
                    j = 0;
            else
                MainController.selectedIndex = (short)(j + 1);
        } while(true);
    }

    public final void run()
    {
        try{
        
            boolean flag = false;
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
            flag = true;
        }
        
        if(MainController.blinkEnabled)
        {
            flag = true;
            MainController.blinkState = !MainController.blinkState;
        }
        // A refresh happens only when something blinked. Otherwise scheduleBlink is called
        // instead.
        if(!flag)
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
