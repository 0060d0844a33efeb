/*
 * Runs Bluetooth device discovery on a worker thread and keeps the found devices whose address
 * starts with a listed prefix. DiscoveryTask registers discoveryReceiver on its own HandlerThread,
 * starts discovery and polls until stopRequested is cleared or timeoutSeconds pass. Meanwhile the
 * receiver collects devices into foundDevices, tracks discovering, and restarts discovery after
 * each finish while stopRequested is set. stopDiscovery cancels discovery and waits briefly for
 * the finish broadcast. statusCode records how far the task got, and getDiscoveredDevices turns it
 * and the filtered list into a code for the caller.
 */
package app.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * Bluetooth device 検出処理の実装
 *
 */
public class BluetoothHelper
{
    public static final String[] VENDOR_MAC_PREFIXES = new String[] {"00:01:90", "88:6B:0F"};
    public static final String[] DEVICE_NAME_PREFIXES = new String[] {"CITIZEN SYSTEMS", "CT-S", "CT-E", "CT-D"};

    public Context context;
    /**
     * Must be assigned, for example from getAdapter, before DiscoveryTask runs, since run calls
     * startDiscovery on it with no null check; stopDiscovery just returns when it is null.
     */
    public BluetoothAdapter adapter;
    /**
     * Works as the keep-going flag: run polls only while it is true, and the receiver restarts
     * discovery on finish while it is true. Volatile because the run thread, the handler thread
     * and callers all touch it.
     */
    public volatile boolean stopRequested;
    /**
     * Set true by the started broadcast and false by the finished one or by the stopDiscovery
     * timeout; stopDiscovery spins on it.
     */
    public volatile boolean discovering;
    public int timeoutSeconds;
    /**
     * Zero means discovery never started, and isTimedOut never reports a timeout in that case.
     */
    public long discoveryStartTime;
    public Thread scanThread;
    /**
     * Holds 2000 until run begins, 1502 once it begins and 0 after startDiscovery succeeds;
     * getDiscoveredDevices reads it to pick its empty-result code.
     */
    public int statusCode;
    public ArrayList<BluetoothDevice> foundDevices;

    /**
     * Construct a new instance.
     *
     * @param context ブロードキャストレシーバーの登録に使うコンテキスト
     */
    public BluetoothHelper(Context context)
    {
        this.context = context;
        this.stopRequested = false;
        this.discovering = false;
        this.timeoutSeconds = 10;
        this.discoveryStartTime = 0;
        this.statusCode = 2000;
        this.foundDevices = new ArrayList<BluetoothDevice>();
    }

    // Looper が未準備の場合のみ準備してデフォルトアダプタを取得する
    public final BluetoothAdapter getAdapter()
    {
        // Looper.prepare attaches a looper to a calling thread that has none; if that throws, null
        // is returned instead of an adapter.
        if(Looper.myLooper()==null)
        {
            try {
                Looper.prepare();
                return BluetoothAdapter.getDefaultAdapter();
            }catch(RuntimeException e){
                e.printStackTrace();
                return null;
            }
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Bluetooth のデバイス検出処理停止
     *
     */
    public final void stopDiscovery()
    {
        // Cleared before cancelling, so the finished broadcast that follows sets discovering false
        // instead of starting another cycle.
        this.stopRequested = false;

        if (this.adapter == null)
            return;

        if (this.adapter.isDiscovering())
        {
            this.adapter.cancelDiscovery();
        }

        // Broadcast Receiver による同期のための待機
        this.discoveryStartTime = System.currentTimeMillis();

        // Polls every 100 ms. isTimedOut(1) scales by 1000, so the cap is 1,000 ms.
        while (this.discovering)
        {
            // タイムアウト チェック
            if (this.isTimedOut(1))
            {
                // Forces the flag off when no finish broadcast arrives in time, for example when
                // context was null and no receiver was registered.
                this.discovering = false;
                break;
            }
            // 一定時間停止する
            try
            {
                // An interrupt is only logged, and the loop keeps polling until discovering clears
                // or the one-second cap passes.
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                Log.e("IF1_BT01", e.getMessage());
            }
        }

    }

    /**
     * イベントハンドラスレッドを作成し、ブロードキャストレシーバーを登録する
     */
    public class DiscoveryTask implements Runnable
    {
        public void run()
        {
            // Stays 1502 if startDiscovery returns false, which getDiscoveredDevices later reports
            // as 2000 for an empty list.
            statusCode = 1502;
            HandlerThread ht = new HandlerThread("ht");
            if (context != null)
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                ht.start();
                Looper looper = ht.getLooper();
                Handler handler = new Handler(looper);
                // A Handler on ht's looper makes onReceive run on that thread, so broadcasts are
                // handled while this thread sleeps in its poll loop.
                context.registerReceiver(discoveryReceiver, filter, null, handler);
            }

            try
            {
                if (adapter.startDiscovery())
                {
                    statusCode = 0;
                    discoveryStartTime = System.currentTimeMillis();
                    // With the default timeoutSeconds of 10, this sleeps in 100 ms steps for at
                    // most about 10,000 ms after the start time, and ends sooner once
                    // stopRequested is cleared.
                    while (stopRequested && !isTimedOut(timeoutSeconds))
                    {
                        Thread.sleep(100);
                    }
                }
            }
            catch (InterruptedException e)
            {
                Log.e("IF1_BT01", e.getMessage());
            }
            finally
            {
                // Runs even after an interrupt or a failed start, so discovery is cancelled
                // before the receiver is removed and its thread ends.
                stopDiscovery();
                if (context != null)
                {
                    // Unregistered only under the same null check as the registration above; quit
                    // ends ht's looper thread.
                    context.unregisterReceiver(discoveryReceiver);
                    ht.quit();
                }
            }
        }
    }

    /**
     * The argument counts seconds: the deadline is discoveryStartTime plus argument × 1000 ms, so
     * a start at 5,000 with argument 10 times out from 15,000 on.
     */
    public final boolean isTimedOut(int timeoutMillis)
    {
        return this.discoveryStartTime != 0 &&
                System.currentTimeMillis() >= this.discoveryStartTime + timeoutMillis * 1000;
    }

    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null)
                {
                    long timeMillisReceived = System.currentTimeMillis();
                    long timeMillisDiscoveryStarted = discoveryStartTime;
                    long timeMillisSinceDiscoveryStarted = timeMillisReceived - timeMillisDiscoveryStarted;

                    String address = device.getAddress();
                    String name    = device.getName();

                    // Both branches add a device only when it is not yet listed, so repeated
                    // ACTION_FOUND broadcasts for one device leave a single entry by
                    // BluetoothDevice.equals.
                    if (!foundDevices.isEmpty())
                    {
                        if (!foundDevices.contains(device))
                        {
                            foundDevices.add(device);
                        }
                    }
                    else
                    {
                        foundDevices.add(device);
                    }
                }
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                // 現在実行中のスレッドを含む文字列を生成
                new StringBuilder("BroadcastReceiver() ACTION_DISCOVERY_STARTED,  現在実行中のスレッド:").append(Thread.currentThread()).toString();

                discovering = true;
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                // While the flag is set, each finished cycle starts another, so discovering stays
                // true across cycles until stopDiscovery clears the flag.
                if (stopRequested)
                    adapter.startDiscovery();
                else
                    discovering = false;
            }
        }
    };

    /**
     * Writes its code into statusCode[0], which needs at least one element: 0 when vendor-matched
     * devices exist, 1500 when devices were found but none matched or none were found after a
     * successful start, and 2000 when nothing was found and startDiscovery never succeeded.
     */
    public BluetoothDevice[] getDiscoveredDevices(int[] statusCode)
    {
        statusCode[0] = 0;

        if (foundDevices == null || foundDevices.size() == 0)
        {
            if (this.statusCode == 0)
            {
                statusCode[0] = 1500;
            }
            else
            {
                statusCode[0] = 2000;
            }
            return new BluetoothDevice[0];
        }

        // The list is copied to an array before filtering, and the filter always uses vendor
        // address prefixes here.
        BluetoothDevice[] filteredDevices = filterDevices(this.foundDevices.toArray(new BluetoothDevice[0]), AddressType.DFTYPE_VENDOR_ADDRESS);

        if (filteredDevices.length == 0)
        {
            statusCode[0] = 1500;
        }

        return filteredDevices;
    }

    public enum AddressType
    {
        DFTYPE_VENDOR_ADDRESS,
        DFTYPE_DEVICE_NAME,
    }

    /**
     * Keeps input order and returns an empty array for null or empty input. Vendor mode matches
     * address prefixes, for example "88:6B:0F:12:34:56" via the second prefix. Any other type
     * matches name prefixes and skips devices with a null name.
     */
    public final BluetoothDevice[] filterDevices(BluetoothDevice[] devices, AddressType addressType)
    {
        if (devices == null || devices.length == 0)
        {
            return new BluetoothDevice[0];
        }

        ArrayList<BluetoothDevice> devicesArrayList = new ArrayList<BluetoothDevice>();

        if (addressType == AddressType.DFTYPE_VENDOR_ADDRESS)
        {
            for (BluetoothDevice device : devices)
            {
                boolean isTarget = false;
                String address = device.getAddress();

                for (String vendorPrefixMacAddress : VENDOR_MAC_PREFIXES)
                {
                    if (address.startsWith(vendorPrefixMacAddress))
                    {
                        isTarget = true;
                        break;
                    }
                }

                if (isTarget)
                {
                    devicesArrayList.add(device);
                }
            }
        }
        else
        {
            for (BluetoothDevice device : devices)
            {
                boolean isTarget = false;
                String bluetoothName = device.getName();

                for (String deviceNamePrefix : DEVICE_NAME_PREFIXES)
                {
                    if (bluetoothName != null && bluetoothName.startsWith(deviceNamePrefix))
                    {
                        isTarget = true;
                        break;
                    }
                }

                if (isTarget)
                {
                    devicesArrayList.add(device);
                }
            }
        }
        return devicesArrayList.toArray(new BluetoothDevice[0]);
    }
}
