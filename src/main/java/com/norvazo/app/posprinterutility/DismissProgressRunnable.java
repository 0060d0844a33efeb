/*
 * Runs on the thread whose Handler PrintTask posted it to, once the printer work has ended. It
 * dismisses the progress dialog, then shows an error dialog for a failed connection or, if
 * connecting succeeded, for a failed print step. finishActivity is true only when the task's
 * operation was ON_CREATE.
 */
package com.norvazo.app.posprinterutility;

import app.printer.api.PrinterResult;

public class DismissProgressRunnable implements Runnable
{
    public final PrintTask printTask;

    public DismissProgressRunnable(PrintTask printTask)
    {
        this.printTask = printTask;
    }

    @Override
    public void run()
    {
        LogoRegistActivity.Operation logoOperation = LogoRegistActivity.Operation.ON_CREATE;

        this.printTask.activity.progressDialog.dismiss();

        PrinterResult result = PrinterResult.SUCCESS;

        // Connection failure is checked first because printResult is never set when connecting
        // fails.
        if (result != this.printTask.connectResult)
        {
            boolean finishActivity = (logoOperation == this.printTask.operation);

            LogoRegistActivity.showErrorDialog(this.printTask.activity, this.printTask.activity.context, this.printTask.connectResult, this.printTask.interfaceName, this.printTask.address, finishActivity);
        }
        else if (result != this.printTask.printResult)
        {
            boolean finishActivity = (logoOperation == this.printTask.operation);

            LogoRegistActivity.showErrorDialog(this.printTask.activity, this.printTask.activity.context, this.printTask.printResult, this.printTask.interfaceName, this.printTask.address, finishActivity);
            this.printTask.activity.printer.getPrinterStatus();
        }
    }
}
