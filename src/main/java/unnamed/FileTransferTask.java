/*
 * Sends a pending file in chunks on its own thread and drives the progress bar. The first run
 * turns controller.fileSize into a chunk count and a fixed-point progress step, then hands
 * MainController.pendingFile to the file sender. The loop then takes queued chunk strings from the
 * controller's chunk vector, at most one per wakeup, sends each and advances the queue. Once the
 * controller reports sending finished and no chunk is left, it sends the done message. The finally
 * block ends the transfer and completes the TransactionManager transaction however run exits.
 */
package unnamed;

public final class FileTransferTask extends Thread
{

    private final MainController controller;
    /**
     * Set once the chunk count, steps and send call have been done.
     */
    private boolean prepared;
    private boolean tooLarge;
    /**
     * Steps are scaled by 10 to keep one decimal digit in integer math; only the one matching
     * tooLarge is used.
     */
    private int largeFileStep;
    private int smallFileStep;
    private int sentCount;
    private boolean running;

    /**
     * Takes effect only at the next loop check; a thread blocked in wait stays there until the
     * chunk vector is notified.
     */
    public final void cancel()
    {
        running = false;
    }

    public FileTransferTask(MainController mainController)
    {
        prepared = false;
        tooLarge = false;
        largeFileStep = 0;
        smallFileStep = 0;
        sentCount = 0;
        controller = mainController;
    }

    public final void run()
    {
        // Chosen once per run and passed to both sendChunk and sendDone.
        String sendMode = !MainController.useAvatar ? "saf" : "avatar";
        String chunk = null;
        try
        {
            running = true;
            if(!prepared)
            {
                // Chunks are 8192 bytes, and the count is bumped for a last partial chunk. For
                // example, 20000 bytes gives 2 then 3, 16384 bytes stays 2, and 0 bytes gives 1.
                controller.totalChunks = (int)(controller.fileSize / 8192L);
                if(controller.totalChunks == 0 || controller.fileSize % 8192 != 0)
                    controller.totalChunks++;
                
                if(controller.totalChunks > MainController.progressBar.getMax())
                    tooLarge = true;
                
                // Small file, bar max 100 and 3 chunks: step 1000/3 = 333, so progress is 33 after
                // one chunk and 66 after two. Large file, 250 chunks: step 2500/100 = 25, so 50
                // chunks give 500/25 = 20. Since totalChunks exceeds the max here, largeFileStep
                // is at least 10.
                if(tooLarge)
                    largeFileStep = (controller.totalChunks * 10) / MainController.progressBar.getMax();
                else
                    smallFileStep = (MainController.progressBar.getMax() * 10) / controller.totalChunks;
                AppState.getFileSender().send(MainController.pendingFile);
                prepared = true;
            }
            // Outside avatar mode the loop also stops when no pending item remains; in avatar mode
            // that check is skipped.
            while(running && (MainController.useAvatar || MainController.getPending(controller) != null))
            {
                if(MainController.getPendingChunks(controller) != null)
                {
                    // At most one chunk is taken per wakeup under the vector's lock, then the
                    // thread waits on that vector. Producers must notify it for the loop to
                    // continue.
                    synchronized (MainController.getPendingChunks(controller))
                    {
                        if(MainController.getPendingChunks(controller).size() > 0)
                        {
                            chunk = (String)MainController.getPendingChunks(controller).firstElement();
                            MainController.getPendingChunks(controller).removeElementAt(0);
                        }
                        if(chunk != null)
                        {
                            MainController.sendChunk(sendMode, chunk, MainController.getFromJid(controller), MainController.getToJid(controller));
                            MainController.advanceQueue(controller);
                            sentCount++;
                            chunk = null;
                            if(MainController.progressBar != null)
                            {
                                // The last chunk calls complete rather than a computed value,
                                // which integer division can leave below the maximum.
                                if(sentCount != controller.totalChunks)
                                    if(!tooLarge)
                                    {
                                        int progress = sentCount * smallFileStep / 10;
                                        MainController.progressBar.setValue(progress);
                                    } else
                                    {
                                        int progress = sentCount * 10 / largeFileStep;
                                        MainController.progressBar.setValue(progress);
                                    }
                                else
                                    MainController.progressBar.complete();
                            }
                        }
                        try
                        {
                            MainController.getPendingChunks(controller).wait();
                        }
                        catch(InterruptedException e)
                        {
                            HttpPage.handleError(e, "NimbuzzContrller.FileTransferTask.run()");
                        }
                    }
                }
                // Done only when the controller reports sending finished and the chunk vector is
                // absent or empty.
                if(MainController.isFinishedSending(controller) && (MainController.getPendingChunks(controller) == null || MainController.getPendingChunks(controller).size() == 0))
                {
                    MainController.sendDone(sendMode, MainController.getToJid(controller));
                    controller.finishTransfer();
                }
            }
        }
        catch(OutOfMemoryError e)
        {
            
            MainController.handleOutOfMemory();
        }
        catch(Throwable e)
        {
            HttpPage.handleError(e, "NimbuzzController.FileTransferTask.run()");
        }
        finally // Always end the transfer and release the transaction
        {
            controller.finishTransfer();
            TransactionManager.getInstance().completeTransaction();
        }
    }
}
