/*
 * Runs one printer exchange for MswSettingActivity off the UI thread. Through its Handler it first
 * shows the activity's progress dialog. It then connects to the given address on port 9100 and,
 * chosen by the mode's ordinal, does one of three things: reads each grid cell's current value and
 * selects the matching entry in printerConfig, reads the model name and firmware version into the
 * activity, or packs the selected entries into write commands and sends them. The worker stores
 * connectResult and commandResult, and a second posted runnable reads them to dismiss the dialog,
 * show the first error or refresh the list. The object must be constructed on a thread with a
 * Looper, because the Handler binds to that thread.
 */
package app.logo.ui;

import android.os.Handler;
import android.util.Log;

import app.printer.api.ConnectionType;
import app.printer.api.CtsPrinter;
import app.printer.api.PrinterResult;
import app.xmldata.CellGrid;
import app.xmldata.GridCell;
import com.norvazo.app.posprinterutility.MswSettingActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MswTransferThread extends Thread {
    public final MswSettingActivity activity;
    /**
     * Posts go to the constructing thread's message queue, so the dialog and list work below runs
     * there in posting order.
     */
    public final Handler handler = new Handler();

    public final ConnectionType interfaceType;
    public final String address;
    public final MswSettingActivity.Stage mode;
    public final boolean disconnectAfter;
    public final String deviceName;

    /**
     * Written on this thread and read by the second posted runnable; commandResult is set only
     * when the connect succeeded and the mode ordinal is 0 to 3.
     */
    public PrinterResult connectResult;
    public PrinterResult commandResult;

    public MswTransferThread(MswSettingActivity activity, ConnectionType interfaceType, String address, MswSettingActivity.Stage mode,
                             boolean disconnect, String name) {
        super();
        this.activity = activity;
        this.interfaceType = interfaceType;
        this.address = address;
        this.mode = mode;
        disconnectAfter = disconnect;
        deviceName = name;
    }

    @Override
    public void run() {
        // Holds SUCCESS both as the value connect is compared with and as the default command
        // result; only a read that yields no values changes it.
        PrinterResult result = PrinterResult.SUCCESS;
        // Posted rather than called because this code runs off the UI thread; the dismiss posted
        // at the end queues behind it, so show always comes before dismiss.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.progressDialog.show();
            }
        });
        connectResult = this.activity.connection.connect(this.interfaceType, this.address, 9100);
        // On a failed connect no branch runs and no disconnect is attempted; only the error report
        // at the end follows.
        if (result == this.connectResult) {
            // Branches on the declaration order of Stage, so reordering its constants changes
            // which work each mode does.
            switch (mode.ordinal()) {
                case 0:
                case 2: {
                    // read the current switch values and select the matching entries
                    CellGrid grid = activity.printerConfig;
                    // One flag for each possible cell: 13 rows times 8 columns gives 104.
                    boolean[] answered = new boolean[104];
                    byte[][] commands;
                    if (grid == null) {
                        commands = null;
                    } else {
                        ArrayList<byte[]> list = new ArrayList<>();
                        // Collects read commands in row-major order, skipping absent cells, cells
                        // with no read command, and commands that convert to no bytes.
                        for (int row = 1; row <= 13; row++) {
                            for (int col = 1; col <= 8; col++) {
                                GridCell cell = grid.findElement(row, col);
                                if (cell != null) {
                                    String readCommand = cell.readCommand;
                                    if (readCommand != null && readCommand.length() > 0) {
                                        byte[] command = activity.toByteArray(readCommand);
                                        if (command.length > 0) {
                                            list.add(command);
                                        }
                                    }
                                }
                            }
                        }
                        // Each command is copied element by element, so commands holds its own
                        // arrays.
                        commands = new byte[list.size()][];
                        for (int n = 0; n < list.size(); n++) {
                            commands[n] = new byte[list.get(n).length];
                            for (int m = 0; m < list.get(n).length; m++) {
                                commands[n][m] = list.get(n)[m];
                            }
                        }
                    }
                    CtsPrinter printer = (CtsPrinter) activity.connection;
                    ArrayList<Boolean> flags = new ArrayList<>();
                    // Replies are packed back to back into this buffer, with room for 12 bytes per
                    // command.
                    byte[] response = new byte[commands.length * 12];
                    int received = 0;
                    int failed = 0;
                    for (int n = 0; n < commands.length; n++) {
                        // a reply to GS ( E function 4 covers eight cells
                        int count;
                        // Bytes 0 to 2 are tested first and byte 5 only if they match, so a
                        // command starting 29 40 69 must be at least six bytes long.
                        if (commands[n][0] == 29 && commands[n][1] == 40 && commands[n][2] == 69
                                && commands[n][5] == 4) {
                            count = 8;
                        } else {
                            count = 1;
                        }
                        PrinterResult[] status = new PrinterResult[1];
                        // Only the reply length decides whether the command counts as answered.
                        byte[] reply = printer.sendAndRead(commands[n], 1000, status);
                        int length = reply.length;
                        if (length > 0) {
                            // Each command adds one flag per cell it covers. For example, an
                            // answered function-4 command, an unanswered single command and an
                            // answered single command give eight true, one false and one true,
                            // which is ten flags, with failed at 1.
                            for (int m = 0; m < count; m++) {
                                flags.add(Boolean.TRUE);
                            }
                            System.arraycopy(reply, 0, response, received, length);
                            received += length;
                        } else {
                            for (int m = 0; m < count; m++) {
                                flags.add(Boolean.FALSE);
                            }
                            failed++;
                        }
                    }
                    // Flags beyond 104 are dropped so they fit in answered.
                    int min = Math.min(104, flags.size());
                    for (int n = 0; n < min; n++) {
                        answered[n] = flags.get(n);
                    }

                    int[] values = null;
                    // Parsing starts only when the reply bytes exceed six per answered command.
                    // For example, two answered commands need at least 13 bytes; with fewer,
                    // values stays null and the result becomes a communication error.
                    if (received > (commands.length - failed) * 6) {
                        ArrayList<Integer> parsed = new ArrayList<>();
                        int[] pos = {0};
                        parse:
                        while (true) {
                            // values is built only when the read position reaches the end of the
                            // received bytes; every other exit leaves values null, so one
                            // malformed block discards the whole reply.
                            if (pos[0] >= received) {
                                values = new int[parsed.size()];
                                for (int n = 0; n < parsed.size(); n++) {
                                    values[n] = parsed.get(n);
                                }
                                break;
                            }
                            // every reply block starts with 0x37 followed by its type
                            if (response[pos[0]++] != 55) {
                                break;
                            }
                            int[] kind = {0};
                            int[] value = {0};
                            byte type = response[pos[0]++];
                            if (type == 33) {
                                // eight bits, the last one belongs to the first cell
                                for (int bit = 7; bit >= 0; bit--) {
                                    if (!printer.isBinaryDigit(response[pos[0] + bit], value)) {
                                        break parse;
                                    }
                                    parsed.add(value[0]);
                                }
                                // A zero byte must follow the eight digit bytes. For example, the
                                // bytes 55, 33, d0 to d7, 0 append d7 down to d0 and advance the
                                // position by eleven bytes.
                                pos[0] += 8;
                                if (response[pos[0]++] != 0) {
                                    break;
                                }
                                continue;
                            }
                            // This block type passes its value through unchanged; kind is read but
                            // does not affect the result.
                            if (type == 39) {
                                if (!printer.parseNumber(response, received, 3, (byte) 31, pos, kind)
                                        || !printer.parseNumber(response, received, 5, (byte) 0, pos, value)) {
                                    break;
                                }
                            } else {
                                // Any type other than 33, 39 or 51 ends the parse and leaves
                                // values null.
                                if (type != 51 || !printer.parseNumber(response, received, 1, (byte) 31, pos, kind)
                                        || !printer.parseNumber(response, received, 6, (byte) 0, pos, value)) {
                                    break;
                                }
                                // Kind 1 keeps its value. Kind 4 adds 55 to the values 0 and 1 and
                                // adds 48 to 7 and 8, leaving others as read. Any other kind adds
                                // 48, so kind 2 with value 3 gives 51.
                                if (kind[0] != 1) {
                                    if (kind[0] != 4) {
                                        value[0] += 48;
                                    } else if (value[0] == 0 || value[0] == 1) {
                                        value[0] += 55;
                                    } else if (value[0] == 7 || value[0] == 8) {
                                        value[0] += 48;
                                    }
                                }
                            }
                            // Blocks of type 39 and 51 each add exactly one value.
                            parsed.add(value[0]);
                        }
                    }

                    if (values != null && values.length > 0) {
                        if (grid != null && values.length > 0) {
                            int valueIndex = 0;
                            int flagIndex = 0;
                            // Walks the grid in the same row-major order used to build the
                            // commands, with flagIndex advancing once for each existing cell.
                            for (int row = 1; row <= 13; row++) {
                                for (int col = 1; col <= 8; col++) {
                                    if (grid.findElement(row, col) != null) {
                                        int nextFlag = flagIndex + 1;
                                        // Only answered cells use up a parsed value; unanswered
                                        // cells, and cells past the parsed values, keep their
                                        // current selection.
                                        if (answered[flagIndex] && valueIndex < values.length) {
                                            int nextValue = valueIndex + 1;
                                            // The value is matched as decimal text against each
                                            // entry's value, ignoring case, and the first match
                                            // becomes the selection. For example, 51 selects an
                                            // entry whose value is 51, and no match leaves the
                                            // selection unchanged.
                                            String s = Integer.toString(values[valueIndex]);
                                            GridCell cell = grid.findElement(row, col);
                                            if (cell != null) {
                                                for (int n = 0; n < cell.entries.length; n++) {
                                                    if (cell.entries[n].value.equalsIgnoreCase(s)) {
                                                        cell.selectedIndex = n;
                                                        break;
                                                    }
                                                }
                                            }
                                            valueIndex = nextValue;
                                            if (values.length < nextValue) {
                                                flagIndex = nextFlag;
                                                break;
                                            }
                                        }
                                        flagIndex = nextFlag;
                                        if (104 < nextFlag) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when no value was parsed, so a connected printer that sends
                        // unusable replies still reports a communication error.
                        result = PrinterResult.ERR_PTR_COMMUNICATION;
                    }
                    this.commandResult = result;
                    break;
                }
                case 1: {
                    // model name and firmware version
                    String[] model = {""};
                    ((CtsPrinter) activity.connection).readWithRetry((byte) 67, model);
                    this.activity.modelName = model[0];
                    String[] version = {""};
                    ((CtsPrinter) activity.connection).readWithRetry((byte) 65, version);
                    int parseInt;
                    // Characters 5 to 8 of the version text are parsed as a number. A string of at
                    // least nine characters such as abcde0123 gives 123, while shorter or
                    // non-numeric text gives 0.
                    if (9 <= version[0].length()) {
                        String s = version[0].substring(5, 9);
                        try {
                            parseInt = Integer.parseInt(s);
                        } catch (NumberFormatException e) {
                            Log.e(MswSettingActivity.TAG, "" + e.getMessage());
                            parseInt = 0;
                        }
                    } else {
                        parseInt = 0;
                    }
                    this.activity.firmwareVersion = parseInt;
                    this.commandResult = result;
                    break;
                }
                case 3: {
                    // write the selected entries back to the printer
                    CellGrid grid = activity.printerConfig;
                    ArrayList<byte[]> list = new ArrayList<>();
                    for (int row = 1; row <= 13; row++) {
                        for (int col = 1; col <= 8; col++) {
                            GridCell cell = grid.findElement(row, col);
                            if (cell == null) {
                                continue;
                            }
                            // rows up to 6, and later rows whose command starts with GS ( E 10 0 3,
                            // pack their eight columns into one command
                            boolean bitRow = row <= 6;
                            if (row >= 11) {
                                String writeCommand = cell.writeCommand;
                                byte[] prefix = {29, 40, 69, 10, 0, 3};
                                if (writeCommand != null) {
                                    byte[] command = activity.toByteArray(writeCommand);
                                    if (6 <= command.length) {
                                        bitRow = true;
                                        for (int n = 0; n < 6; n++) {
                                            if (prefix[n] != command[n]) {
                                                bitRow = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Each unpacked cell yields one command: the write command plus data
                            // from the selected entry, with a length stored at offset 3 by
                            // putShort. Write commands shorter than three bytes are dropped.
                            if (!bitRow) {
                                byte[] command = activity.toByteArray(cell.writeCommand);
                                int length = command.length;
                                if (row == 7 && col <= 5) {
                                    if (length >= 3) {
                                        if (col == 1) {
                                            // Row 7 column 1 appends the selected value as
                                            // ISO-8859-1 text and stores the text length plus 2.
                                            // For example, a five-byte command with the text AB
                                            // becomes seven bytes, with 4 stored at offset 3.
                                            String text = grid.findElement(row, col).entries[grid.findElement(row, col).selectedIndex].value;
                                            byte[] bytes;
                                            try {
                                                bytes = text.getBytes("ISO-8859-1");
                                            } catch (UnsupportedEncodingException e) {
                                                Log.e(MswSettingActivity.TAG, "" + e.getMessage());
                                                bytes = null;
                                            }
                                            byte[] data = new byte[bytes.length + length];
                                            System.arraycopy(command, 0, data, 0, length);
                                            System.arraycopy(bytes, 0, data, length, bytes.length);
                                            MswSettingActivity.putShort(data, 3, bytes.length + 2);
                                            list.add(data);
                                        } else {
                                            // Row 7 columns 2 to 5 append one byte, the first byte
                                            // of the selected value's conversion, and store 3.
                                            byte[] data = new byte[length + 1];
                                            System.arraycopy(command, 0, data, 0, length);
                                            data[length] = activity.toByteArray(grid.findElement(row, col).entries[grid.findElement(row, col).selectedIndex].value)[0];
                                            MswSettingActivity.putShort(data, 3, 3);
                                            list.add(data);
                                        }
                                    }
                                } else if (length >= 3) {
                                    // Other unpacked cells, including row 7 columns 6 to 8, append
                                    // two bytes holding the selected value converted by toInt,
                                    // placed at the old end, and store 4.
                                    byte[] data = new byte[length + 2];
                                    System.arraycopy(command, 0, data, 0, length);
                                    MswSettingActivity.putShort(data, length,
                                            activity.toInt(grid.findElement(row, col).entries[grid.findElement(row, col).selectedIndex].value));
                                    MswSettingActivity.putShort(data, 3, 4);
                                    list.add(data);
                                }
                                continue;
                            }
                            // In a packed row only column 1 builds a command, and only if its
                            // write command is exactly seven bytes long; the break then skips the
                            // rest of that row. All eight cells of the row must exist, because
                            // each one is looked up without a null check.
                            if (col == 1) {
                                byte[] command = activity.toByteArray(cell.writeCommand);
                                int length = command.length;
                                if (length == 7) {
                                    byte[] data = new byte[length + 8];
                                    System.arraycopy(command, 0, data, 0, length);
                                    // column 1 goes last, column 8 right after the command
                                    for (int bit = 0; bit < 8; bit++) {
                                        // With the seven-byte command, column 1 lands at index 14
                                        // and column 8 at index 7 of the fifteen-byte buffer, and
                                        // putShort stores 10.
                                        data[length + 7 - bit] = activity.toByteArray(grid.findElement(row, col + bit).entries[grid.findElement(row, col + bit).selectedIndex].value)[0];
                                    }
                                    MswSettingActivity.putShort(data, 3, 10);
                                    list.add(data);
                                }
                                break;
                            }
                        }
                    }
                    byte[][] commands = list.toArray(new byte[list.size()][]);
                    // All commands go out in one printMatrix call, and its result is the one
                    // reported.
                    this.commandResult = activity.connection.printMatrix(commands);
                    // After writing, the same interface and address are connected again, with the
                    // extra arguments 5000 and 10000.
                    activity.connection.connectWithOptions(interfaceType, address, 9100, 5000, 10000);
                    break;
                }
                default:
                    break;
            }
            // The connection is closed here only when disconnectAfter is false.
            if (!disconnectAfter) {
                activity.connection.disconnect();
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the ON_CREATE mode passes true as the last argument of showError.
                boolean recoverable = (mode == MswSettingActivity.Stage.ON_CREATE);

                activity.progressDialog.dismiss();
                // A connect failure takes precedence over a command failure, and only one error is
                // shown.
                if (PrinterResult.SUCCESS != connectResult) {
                    MswSettingActivity.showError(activity, activity.context, connectResult, deviceName, address, recoverable);
                } else if (PrinterResult.SUCCESS != commandResult) {
                    MswSettingActivity.showError(activity, activity.context, commandResult, deviceName, address, recoverable);
                } else {
                    // On success the list is rebuilt from printerConfig only in the ON_CREATE or
                    // GET_MSW mode; other modes leave it as it is.
                    if (MswSettingActivity.Stage.ON_CREATE == mode || MswSettingActivity.Stage.GET_MSW == mode) {
                        MswSettingActivity.populateList(activity, activity.printerConfig, false);
                    }
                }

                // Runs in every outcome, so the rows redraw with any selections the read branch
                // changed.
                activity.listView.invalidateViews();
            }
        });
    }
}
