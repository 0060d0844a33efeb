/*
 * Manages a list of up to 20 logo images held in the app's internal storage, lets the user add,
 * inspect and register them, and runs printer work through PrintTask. onCreate rebuilds the list
 * from two comma-joined preference entries, file names and bit depths, which saveLogoList writes
 * in parallel. Every printer action goes through connectPrinter, which reuses or creates the
 * printer shared via PrinterState and starts a PrintTask; the task reports back through
 * showErrorDialog. releaseAndFinish stops the task and drops the shared printer before the
 * activity finishes.
 */
package com.norvazo.app.posprinterutility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.common.util.log.Logger;
import app.pos.core.model.ListItem;
import app.pos.core.model.ListItemAdapter;
import app.pos.core.model.PrinterState;
import app.printer.api.ConnectionType;
import app.printer.api.Printer;
import app.printer.api.PrinterFamily;
import app.printer.api.PrinterResult;
import app.logo.ui.LogoRegistClickListener;
import app.logo.ui.LogoRegistConfirmListener;
import app.logo.ui.LogoRegistDismissListener;
import app.logo.ui.LogoRegistIgnoreListener;
import app.logo.ui.LogoRegistItemListener;
import app.logo.ui.PreferenceHelper;
import app.util.AlertUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * ロゴ登録画面クラス
 */
public class LogoRegistActivity extends Activity
{
    /**
     * Created anew by each connectPrinter call, then shown and dismissed by the runnables that
     * PrintTask posts.
     */
    public ProgressDialog progressDialog;
    public ListView listView;
    public ListAdapter listAdapter;
    /**
     * Backs the ListView through listAdapter; positions in this list are the positions the dialogs
     * and PrintTask use.
     */
    public List<ListItem> logoItems = new ArrayList();
    /**
     * Resolves to this activity's class name through the nested TagHolder's enclosing class.
     */
    public static final String TAG = TagHolder.class.getEnclosingClass().getName();
    public Context context;
    /**
     * Same object as PrinterState.instance.printer while set; releaseAndFinish clears both.
     */
    public Printer printer;
    /**
     * Written here and read by releaseAndFinish; volatile makes writes to it visible across
     * threads.
     */
    public volatile Thread printThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ソフトキーボードを非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // レイアウト設定
        setContentView(R.layout.activity_logo_regist);

        // Must be set before loadStringArray and addLogo run, since both read preferences or files
        // through context.
        this.context = this;

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            // [←]ボタン表示
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        logoItems.clear();

        // リストアイテムの生成
        {
            listAdapter = new ListItemAdapter(this, R.layout.text_2_row, logoItems);

            listView = (ListView)findViewById(R.id.logo_regist_listView01);
            listView.setAdapter(listAdapter);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(onItemClickListener);
        }

        String[] LogoFileNames = null;
        String[] LogoFileBpp = null;

        LogoFileNames = loadStringArray("LogoFileNames", LogoFileNames);
        LogoFileBpp = loadStringArray("LogoFileBpp", LogoFileBpp);

        // Both arrays must be present and of the same length, or no logo is loaded; entries are
        // paired by index.
        if (LogoFileNames != null && LogoFileBpp != null)
        {
            if(LogoFileNames.length == LogoFileBpp.length)
            {
                for (int cnt = 0; cnt < LogoFileNames.length; cnt++)
                {
                    addLogo(LogoFileNames[cnt], LogoFileBpp[cnt]);
                }
            }
        }
        // The first connection uses ON_CREATE, which only connects, so a failure here shows the
        // error dialog with finishActivity set.
        connectPrinter(Operation.ON_CREATE, 0);
    }

    @Override
    public void onDestroy() {
        // Drops the adapter and list references; logoItems becomes null, which saveLogoList checks
        // for.
        if (listView !=null)
        {
            listView.setAdapter(null);
            listView = null;
        }
        if (listAdapter != null)
        {
            listAdapter = null;
        }
        if(logoItems!=null)
        {
            logoItems.clear();
            logoItems = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logo_regist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The Back key releases the thread and the printer before the default handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            releaseAndFinish();
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            case android.R.id.home://[←]
                releaseAndFinish();
                break;
            case R.id.action_add: // 追加ボタンタップ
                // Allows at most 20 items: with 19 present, 20 >= 20 passes; with 20 present, 20
                // >= 21 fails and the alert is shown instead.
                if(20 >= logoItems.size()+1)
                {
                    // 追加処理へ
                    SimpleDateFormat currentDate=new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    String dateStr=currentDate.format(Calendar.getInstance().getTime());
                    String fileName = Logger.builder("logo").append(dateStr).append(".png").toString();
                    Intent intent = new Intent(context,LogoSelectActivity.class);
                    intent.putExtra("FILENAME",fileName);
                    startActivityForResult(intent, 2101);
                }
                else
                {
                    AlertUtils.showMessage(context, "Alert", getString(R.string.error_add_image_list));
                }
                break;
            case R.id.action_regist: // 登録ボタンタップ
                final int DEFAULT_CHOICE = 0;
                int CurrentSelection = DEFAULT_CHOICE;
                final String alertTitle = getString(R.string.regist_button);
                final String[] LogoRegistPick = {
                    getString(R.string.logo_erase_only),
                    getString(R.string.logo_erase_and_regist)
                };
                final int countPick = LogoRegistPick.length;

                RadioButton[] rds = new RadioButton[countPick];

                // With logos present the dialog preselects the second choice (erase and register);
                // an empty list preselects erase only.
                if(!logoItems.isEmpty())
                    CurrentSelection = DEFAULT_CHOICE + 1;

                // 動的レイアウトを生成
                RadioGroup radioGroup = new RadioGroup(this);

                // レイアウトの定義
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(10, 10, 10, 10);

                for(int cntRadio=0; cntRadio<countPick; cntRadio++)
                {
                    rds[cntRadio] = new RadioButton(this.context);
                    // IDs equal the array indices, so check(CurrentSelection) selects a button by
                    // its index.
                    rds[cntRadio].setId(cntRadio);
                    rds[cntRadio].setText(LogoRegistPick[cntRadio]);
                    int radioButton_vertical_padding = (int) getResources().getDimension(R.dimen.radioButton_vertical_padding);
                    rds[cntRadio].setPadding(rds[cntRadio].getPaddingLeft() + 10, radioButton_vertical_padding, 10, radioButton_vertical_padding);
                    rds[cntRadio].setTextAppearance(this.context, android.R.style.TextAppearance_Medium);
                    rds[cntRadio].setLayoutParams(params);
                    radioGroup.addView(rds[cntRadio]);
                }
                radioGroup.check(CurrentSelection);
                radioGroup.setLayoutParams(params);
                {
                    LinearLayout linear = new LinearLayout(this.context);
                    LinearLayout.LayoutParams parentLayout = Logger.createLayoutParams(linear, LinearLayout.VERTICAL, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parentLayout.gravity = Gravity.CENTER;
                    linear.setLayoutParams(parentLayout);
                    linear.setPadding(10, 10, 10, 10);
                    linear.addView(radioGroup);

                    // ダイアログを生成
                    AlertDialog.Builder logoRegistChoiceDialog = new AlertDialog.Builder(this.context);
                    logoRegistChoiceDialog.setTitle(alertTitle);
                    logoRegistChoiceDialog.setView(linear);
                    logoRegistChoiceDialog.setPositiveButton(android.R.string.ok, new LogoRegistClickListener(this, radioGroup));
                    logoRegistChoiceDialog.setNegativeButton(android.R.string.cancel, new LogoRegistIgnoreListener(this));
                    logoRegistChoiceDialog.show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // クリックイベント
    public AdapterView.OnItemClickListener onItemClickListener
            = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            String logoItemTitle = null;
            LogoRegistActivity activity = LogoRegistActivity.this;

            // The tapped row's title becomes the dialog title, and the same position is passed to
            // LogoRegistItemListener.
            logoItemTitle = logoItems.get(position).title;

            final int DEFAULT_CHOICE = 0;
            int CurrentSelection = DEFAULT_CHOICE;
            final String alertTitle = logoItemTitle;
            // The options come from a string-array resource, so its length sets how many radio
            // buttons are built; the first one is preselected.
            final String[] LogoRegistPick = activity.getResources().getStringArray(R.array.sarray_logo_image_context_menu);
            final int countPick = LogoRegistPick.length;

            RadioButton[] rds = new RadioButton[countPick];

            // 動的レイアウトを生成
            RadioGroup radioGroup = new RadioGroup(activity);

            // レイアウトの定義
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(10, 10, 10, 10);

            for(int cntRadio=0; cntRadio<countPick; cntRadio++)
            {
                rds[cntRadio] = new RadioButton(activity.context);
                rds[cntRadio].setId(cntRadio);
                rds[cntRadio].setText(LogoRegistPick[cntRadio]);
                int radioButton_vertical_padding = (int) getResources().getDimension(R.dimen.radioButton_vertical_padding);
                rds[cntRadio].setPadding(rds[cntRadio].getPaddingLeft() + 10, radioButton_vertical_padding, 10, radioButton_vertical_padding);
                rds[cntRadio].setTextAppearance(activity.context, android.R.style.TextAppearance_Medium);
                rds[cntRadio].setLayoutParams(params);
                radioGroup.addView(rds[cntRadio]);
            }
            radioGroup.check(CurrentSelection);
            radioGroup.setLayoutParams(params);

            Bitmap bitmap_ORG = logoItems.get(position).image;
            ImageView imageView = new ImageView(activity.context);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setImageBitmap(bitmap_ORG);
            imageView.setContentDescription("Preview Image");
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            int nParentLayoutWidth = -2;	// WRAP_CONTENT
            int nParentLayoutHeight = 0;

            // Width is WRAP_CONTENT; a height of 0 with weight 1 lets the vertical layout give the
            // preview the space left after the radio group.
            LinearLayout.LayoutParams myParams = new LinearLayout.LayoutParams(nParentLayoutWidth, nParentLayoutHeight);

            // プレビュー表示するパラメータ設定を行う.
            int nWidthSpace  = 10;	// 左右方向の空白.
            int nHeightSpace = 4;	// 上下方向の空白.
            myParams.setMargins(nWidthSpace, nHeightSpace, nWidthSpace, nHeightSpace);
            myParams.weight = 1;
            myParams.gravity = Gravity.CENTER;
            imageView.setLayoutParams(myParams);
            LinearLayout linear = new LinearLayout(activity.context);
            LinearLayout.LayoutParams parentLayout = Logger.createLayoutParams(linear, LinearLayout.VERTICAL, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parentLayout.gravity = Gravity.CENTER;
            linear.setLayoutParams(parentLayout);
            linear.setPadding(10, 10, 10, 10);
            linear.addView(radioGroup);
            linear.addView(imageView);

            // ダイアログを生成
            AlertDialog.Builder logoRegistChoiceDialog = new AlertDialog.Builder(activity.context);
            logoRegistChoiceDialog.setTitle(alertTitle);
            logoRegistChoiceDialog.setView(linear);
            logoRegistChoiceDialog.setPositiveButton(android.R.string.ok, new LogoRegistItemListener(activity, radioGroup, position));
            logoRegistChoiceDialog.setNegativeButton(android.R.string.cancel, new LogoRegistDismissListener(activity));
            logoRegistChoiceDialog.show();
        }
    };

    public final void addLogo(String fileName, String bpp)
    {
        // A null or empty file name, or a file that cannot be opened or decoded, adds nothing.
        if(null == fileName || 0 >= fileName.length())
            return;

        // The default title comes from the count before adding, so the third item is named from 3,
        // giving "03" after "Logo ".
        String setDefaultName = makeLogoName(logoItems.size()+1);

        // 内部ストレージからロゴ画像を読み込む
        Bitmap image = null;
        try
        {
            InputStream stream = context.openFileInput(fileName);
            image = BitmapFactory.decodeStream(stream);
            stream.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e(LogoSelectActivity.TAG, e.getMessage() + "");
        }
        catch (IOException e)
        {
            Log.e(LogoSelectActivity.TAG, e.getMessage() + "");
        }
        if(null == image)
            return;

        // Example subtitle: a 384 by 120 image with bpp "1" gives "384x120 1bpp".
        String size =  image.getWidth() + "x" + image.getHeight() + " " + bpp + "bpp";

        // bpp must be numeric text; Integer.parseInt throws NumberFormatException otherwise.
        logoItems.add(new ListItem(setDefaultName, size, image, null, Integer.parseInt(bpp), fileName));
        // Redraws the rows so that the added item appears.
        listView.invalidateViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 2101 && resultCode == RESULT_OK)
        {
            // String concatenation turns a missing extra into the text "null". The list is saved
            // right after adding, so the preferences match the list.
            addLogo("" + data.getCharSequenceExtra("FILENAME"), "" + data.getCharSequenceExtra("FILEBPP"));
            saveLogoList();
        }
    }

    public final void saveLogoList()
    {
        // Names and bit depths are written as two parallel arrays in list order so onCreate can
        // pair them by index; an empty list writes empty strings, which loadStringArray reads back
        // as null.
        if(logoItems!= null &&  logoItems.size()>0)
        {
            String [] LogoFileNames = new String[logoItems.size()];
            String [] LogoFileBpp = new String[logoItems.size()];

            for (int cntItem = 0; cntItem < logoItems.size(); cntItem++)
            {
                LogoFileNames[cntItem] = logoItems.get(cntItem).fileName;
                LogoFileBpp[cntItem] = String.valueOf(logoItems.get(cntItem).bpp);
            }

            saveStringArray("LogoFileNames", LogoFileNames);
            saveStringArray("LogoFileBpp", LogoFileBpp);
        }
        else
        {
            //Preferenceファイル初期化
            saveStringArray("LogoFileNames", null);
            saveStringArray("LogoFileBpp", null);
        }
    }

    public final void saveStringArray(String key, String[] value)
    {
        SharedPreferences.Editor editor;
        // Nothing is saved when context is null. apply updates the in-memory preferences at once
        // and writes to disk in the background.
        String prefString = joinStrings(value);

        if (context != null)
        {
            editor = context.getSharedPreferences("CITIZEN_POSUtility", MODE_PRIVATE).edit();
            editor.putString(key, prefString);
            editor.apply();
        }
    }

    /**
     * Returns null when the key is missing or holds an empty string; otherwise it returns the
     * stored text split on commas, e.g. "a.png,b.png" gives two entries, so values must not
     * contain commas.
     */
    public final String[] loadStringArray(String key, String[] value)
    {
        SharedPreferences prefs;
        String[] result = null;
        String prefString = joinStrings(null);

        if (context != null)
        {
            prefs = context.getSharedPreferences("CITIZEN_POSUtility", MODE_PRIVATE);
            prefString = prefs.getString(key, prefString);
        }
        if(prefString != null && 0<prefString.length())
        {
            result = prefString.split(",");
        }

        return result;
    }

    /**
     * Appends each entry followed by a comma, then deletes the last comma: {"a","b"} gives "a,b";
     * null or an empty array gives "". A null entry is appended as "null".
     */
    public final String joinStrings(String[] strArray) {
        StringBuilder joinedStrings = new StringBuilder();
        if (strArray != null && strArray.length > 0) {
            for (String str : strArray) {
                joinedStrings.append(str);
                joinedStrings.append(",");
            }

            joinedStrings.delete(joinedStrings.length() - 1, joinedStrings.length());
        }

        return joinedStrings.toString();
    }

    public static String makeLogoName(int value)
    {
        // %1$02d pads to at least two digits, placed after "Logo ": 3 gives "03", 12 gives "12",
        // 100 gives "100".
        String szName = Logger.builder("Logo ").append(String.format(Locale.US,"%1$02d", value)).toString();

        return szName;
    }

    public final void releaseAndFinish()
    {
        // Interrupting asks the worker thread to stop; clearing PrinterState.printer as well makes
        // the next connectPrinter create a new printer.
        if (null != this.printThread)
        {
            this.printThread.interrupt();
            this.printThread = null;
        }

        if (null != this.printer)
        {
            this.printer.disconnect();
            this.printer = null;
            PrinterState.instance.printer = null;
        }

        finish();
    }

    public final void connectPrinter(LogoRegistActivity.Operation operation, int logoIndex)
    {
        final PrinterFamily family = PrinterFamily.CTS;

        // A new dialog is made on each call before the thread starts, since the show and dismiss
        // runnables use whichever dialog this field holds when they run.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getString(R.string.connect_ing));
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setCancelable(false); // ダイアログ表示中のバックキーではキャンセルしない

        // Connection settings come from the shared PrinterState; the interface name is kept both
        // as text for error messages and as a ConnectionType for connect.
        PrinterState instance = PrinterState.instance;
        this.printer = instance.printer;
        final String interfaceName = instance.interfaceType;
        final String address = instance.address;
        final boolean keepConnected = instance.isKeepConnected();
        final ConnectionType interfaceType = PreferenceHelper.toInterfaceType(interfaceName);

        // Reuses the shared printer when one exists; otherwise creates a CTS-family printer and
        // stores it in PrinterState so that later calls reuse it.
        if (null == this.printer)
        {
            this.printer = Printer.createPrinter(this.context, family);
            instance.printer = this.printer;
        }

        // logoIndex matters only to PRINT_BITMAP.
        this.printThread = new PrintTask(this, interfaceType, address, operation, logoIndex, keepConnected, interfaceName);
        this.printThread.start();
    }

    /**
     * Selects what PrintTask does after connecting; ON_CREATE and GET_PRINTER_INFO only connect
     * and report success.
     */
    public enum Operation
    {
        ON_CREATE,
        GET_PRINTER_INFO,
        PRINT_BITMAP,
        REGIST_LOGO,
        ERASE_LOGO
    }

    public static void showErrorDialog(LogoRegistActivity acProcessor, Context context, PrinterResult result, String interfaceName, String address, boolean finishActivity)
    {
        String message;
        {
            // Requires acProcessor.printer to be set, since it supplies the error text.
            String errorMessage = acProcessor.printer.getErrorMessage(context, result);

            // The message is built from the error text, " ( Error Code : ", the result code and "
            // )", a blank line, then the interface name with " : ".
            message = Logger.concatLabel(Logger.concat(Logger.concatWithCode(Logger.concat(errorMessage, " ( Error Code : "), result.code, " )"), "\n\n"), interfaceName, " : ");
            // For every interface other than USB, the address is appended in brackets.
            if (!interfaceName.equals("USB"))
            {
                message = message + "[ " + address + " ]";
            }
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("");
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        // The dialog cannot be cancelled, so OK must be pressed; LogoRegistConfirmListener
        // receives finishActivity, which is true for ON_CREATE failures.
        dialogBuilder.setPositiveButton(android.R.string.ok, new LogoRegistConfirmListener(acProcessor, finishActivity));
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    // TAG 取得用
    public static final class TagHolder {};
}
