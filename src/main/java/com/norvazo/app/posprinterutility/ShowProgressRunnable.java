/*
 * Posted by PrintTask before it connects, this runnable shows the progress dialog that
 * connectPrinter created on the activity.
 */
package com.norvazo.app.posprinterutility;

public class ShowProgressRunnable implements Runnable
{
    public final PrintTask printTask;

    public ShowProgressRunnable(PrintTask printTask)
    {
        this.printTask = printTask;
    }

    @Override
    public void run()
    {
        this.printTask.activity.progressDialog.show();
    }
}
