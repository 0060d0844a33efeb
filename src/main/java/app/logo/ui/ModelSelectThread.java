/*
 * Runs a printer connection off the UI thread for the model select screen and reports back through
 * a Handler. The worker shows the progress dialog and connects. For the first two ConnectPhase
 * values it also reads the model name and a version reply and saves them into PrinterState and
 * preferences. Unless keepOpen is set, it then disconnects. A second posted task dismisses the
 * progress dialog and shows an error dialog when connectResult or errorResult is not SUCCESS. In
 * the ON_CREATE phase it fills printerFiles with the asset names that match the reported model.
 */
package app.logo.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.printer.api.ConnectionType;
import app.printer.api.CtsPrinter;
import app.printer.api.PrinterResult;
import app.pos.core.model.ListItem;
import app.pos.core.model.PrinterState;
import app.util.AlertUtils;

import com.norvazo.app.posprinterutility.ModelSelectActivity;
import com.norvazo.app.posprinterutility.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ModelSelectThread extends Thread {
    public final ModelSelectActivity activity;
    public final String address;
    public final boolean keepOpen;
    public final ModelSelectActivity.ConnectPhase mode;
    public final String printerName;
    public final ConnectionType connection;
    public PrinterResult connectResult;
    /**
     * Set to SUCCESS after the model and version reads. The UI task passes it to showErrorDialog
     * when it is not SUCCESS.
     */
    public PrinterResult errorResult;
    /**
     * Created in a field initializer, so it is bound to the Looper of the thread that builds this
     * object. That thread must be the UI thread for the posted tasks to touch dialogs and views.
     */
    public final Handler handler = new Handler();

    public ModelSelectThread(ModelSelectActivity modelSelectActivity, ConnectionType conn, String address, ModelSelectActivity.ConnectPhase connectPhase, boolean keepOpen, String printerName) {
        this.activity = modelSelectActivity;
        this.connection = conn;
        this.address = address;
        this.mode = connectPhase;
        this.keepOpen = keepOpen;
        this.printerName = printerName;
    }

    @Override
    public void run() {
        PrinterResult printerResult = PrinterResult.SUCCESS;
        // Posted rather than called directly, because run executes on the worker thread and
        // dialogs must be shown on the UI thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ModelSelectThread.this.activity.progressDialog.show();
            }
        });
        // Stores the connect result in connectResult and compares it with SUCCESS in one step. A
        // failed connect skips the reads and the disconnect.
        if (printerResult == (this.connectResult = this.activity.connection.connect(this.connection, this.address, 9100))) {
            int ordinal = this.mode.ordinal();
            // Only ordinals 0 and 1 read model data. Any other phase only connects and, unless
            // keepOpen is set, disconnects.
            if (ordinal == 0 || ordinal == 1) {
                ModelSelectActivity modelSelectActivity = this.activity;
                String[] modelReply = new String[1];
                int firmwareVersion = 0;
                modelReply[0] = "";
                ((CtsPrinter) modelSelectActivity.connection).readWithRetry((byte) 67, modelReply);
                modelSelectActivity.modelName = modelReply[0];
                String[] versionReply = {""};
                ((CtsPrinter) modelSelectActivity.connection).readWithRetry((byte) 65, versionReply);
                // The version is the four characters at positions 5 to 8. A reply shorter than 9
                // characters, or non-numeric text, leaves firmwareVersion at 0. For example, if
                // positions 5 to 8 hold 0123, parseInt gives 123.
                if (9 <= versionReply[0].length()) {
                    String versionText = versionReply[0].substring(5, 9);
                    try {
                        firmwareVersion = Integer.parseInt(versionText);
                    } catch (NumberFormatException e) {
                        Log.e(ModelSelectActivity.logTag, "" + e.getMessage());
                    }
                }
                modelSelectActivity.firmwareVersion = firmwareVersion;
                this.errorResult = printerResult;
                PrinterState printerState = PrinterState.instance;
                String modelName = modelSelectActivity.modelName;
                // The model name is saved to PrinterState and the ModelName preference only when
                // the reply slot is not null.
                if (modelName != null) {
                    printerState.modelName = modelName;
                    Context context = modelSelectActivity.context;
                    PreferenceHelper.setPreference(context, "ModelName", modelName);
                }
                int version = this.activity.firmwareVersion;
                if (version >= 0) {
                    Context context = this.activity.context;
                    String versionValue = String.valueOf(this.activity.firmwareVersion);
                    PreferenceHelper.setPreference(context, "FirmwareVersion", versionValue);
                }
            }
            if (!this.keepOpen) {
                this.activity.connection.disconnect();
            }
        }
        // Runs on the UI thread after the worker's steps. It is posted after the show task, so the
        // Handler runs it second.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                ModelSelectActivity.ConnectPhase connectPhase = ModelSelectActivity.ConnectPhase.ON_CREATE;
                ModelSelectThread.this.activity.progressDialog.dismiss();
                // A connect failure is reported first and ends the task. The last argument tells
                // showErrorDialog whether this run is the ON_CREATE phase.
                if (PrinterResult.SUCCESS != ModelSelectThread.this.connectResult) {
                    ModelSelectActivity modelSelectActivity = ModelSelectThread.this.activity;
                    ModelSelectActivity.showErrorDialog(modelSelectActivity, modelSelectActivity.context, ModelSelectThread.this.connectResult, ModelSelectThread.this.printerName, ModelSelectThread.this.address, connectPhase == ModelSelectThread.this.mode);
                    return;
                }
                if (PrinterResult.SUCCESS != ModelSelectThread.this.errorResult) {
                    ModelSelectActivity modelSelectActivity = ModelSelectThread.this.activity;
                    ModelSelectActivity.showErrorDialog(modelSelectActivity, modelSelectActivity.context, ModelSelectThread.this.errorResult, ModelSelectThread.this.printerName, ModelSelectThread.this.address, connectPhase == ModelSelectThread.this.mode);
                } else if (connectPhase == ModelSelectThread.this.mode) {
                    String modelFileName = PrinterState.instance.modelFileName;
                    ModelSelectActivity modelSelectActivity = ModelSelectThread.this.activity;
                    String modelName = modelSelectActivity.modelName;
                    ArrayList arrayList = new ArrayList();
                    String[] assetNames;
                    try {
                        // An IOException here is logged and treated as no assets, which leads to
                        // the unsupported-printer alert.
                        assetNames = modelSelectActivity.getResources().getAssets().list("printer");
                    } catch (IOException e) {
                        Log.e(ModelSelectActivity.logTag, "" + e.getMessage());
                        assetNames = null;
                    }
                    if (assetNames != null) {
                        for (String assetName : assetNames) {
                            boolean matches = false;
                            // An asset matches when its stripExtension result equals the model
                            // name, ignoring case. For example, model "Foo 100" matches "foo
                            // 100.xml" exactly and also "Foo 200.xml" through the shared word
                            // "Foo".
                            if (modelName != null && assetName != null) {
                                String candidate = ModelSelectActivity.stripExtension(assetName);
                                if (modelName.equalsIgnoreCase(candidate)) {
                                    matches = true;
                                } else {
                                    // Otherwise any word shared by the reported model name and the asset name matches
                                    outer:
                                    for (String modelWord : modelName.split(" ")) {
                                        for (String candidateWord : candidate.split(" ")) {
                                            if (modelWord.equalsIgnoreCase(candidateWord)) {
                                                matches = true;
                                                break outer;
                                            }
                                        }
                                    }
                                }
                            }
                            if (matches) {
                                arrayList.add(ModelSelectActivity.stripExtension(assetName));
                            }
                        }
                    }
                    String[] fileNames = (String[]) arrayList.toArray(new String[0]);
                    // No match shows the unsupported-printer alert and leaves printerFiles
                    // unchanged.
                    if (fileNames == null || fileNames.length <= 0) {
                        AlertUtils.showMessage(modelSelectActivity.context, "Alert", modelSelectActivity.getString(R.string.error_does_not_support_printer));
                        return;
                    }
                    // The file name saved earlier in PrinterState. The row equal to it, ignoring
                    // case, is marked selected.
                    String savedFile = ModelSelectActivity.stripExtension(modelFileName);
                    for (String fileName : fileNames) {
                        // Each match becomes a row. The selected flag goes on the row just added,
                        // which is the last element of the list.
                        modelSelectActivity.printerFiles.add(new ListItem(fileName, "", 0, R.drawable.k_arrow_right_holo_light));
                        if (fileName.equalsIgnoreCase(savedFile)) {
                            List<ListItem> list = modelSelectActivity.printerFiles;
                            list.get(list.size() - 1).selected = true;
                        }
                    }
                    // Redraws the list so the new rows and the selection mark appear.
                    modelSelectActivity.listView.invalidateViews();
                }
            }
        });
    }
}
