/*
 * Finds printers over the network or over Bluetooth and reports an address string plus a
 * PrinterInfo record for each one. scanPrinters runs a search on a worker thread through
 * SearchTask and waits for it to finish. It then trims fixed 100-slot buffers to the count the
 * search reported and stores the records in the static m_printerInfo, which getCachedPrinters
 * returns. searchPrinters checks the timeout and picks a path by connection type. The network path
 * runs three UDP finders side by side, polls their running flags, shuts them down, and merges
 * their results in a fixed order. The Bluetooth paths either read paired devices or run a timed
 * discovery through BluetoothHelper.
 */
package app.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.common.util.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * The only instance field is m_context. Scan results go to the static m_printerInfo, so every
 * instance reads and replaces the same cache.
 */
public class PrinterFinder {
   /**
    * The caller must set this before scanning. The network path reads the Wi‑Fi service and
    * package manager from it, and both Bluetooth paths pass it to BluetoothHelper; those paths
    * return 1006 while it is null.
    */
   public Context m_context = null;

/**
 * Carries one search request onto the worker thread. The arrays are the caller's buffers and are
 * filled in place, and m_count[0] receives how many slots were stored.
 */
public class SearchTask implements Runnable {
    public int m_connectionType = 0;
    public int m_timeout = 0;
    public String[] m_models = null;
    public PrinterInfo[] m_printerInfos = null;
    public int[] m_count = null;
    /**
     * scanPrinters reads this only after join() returns, so the value written in run() is visible
     * to it.
     */
    public int m_result = 0;

    public SearchTask(int connectionType, int timeout, String[] models, PrinterInfo[] printerInfos, int[] count) {
        m_connectionType = connectionType;
        m_timeout = timeout;
        m_models = models;
        m_printerInfos = printerInfos;
        m_count = count;
    }

    @Override
    public void run() {
        m_result = searchPrinters(m_connectionType, m_timeout, m_models, m_printerInfos, m_count);
    }
}


    /**
     * Being synchronized, one instance runs only one scan at a time. result[0] receives the
     * status, and result must have at least one slot. The return value holds count[0] addresses.
     * For example, if the search stored 3 addresses, count[0] is 3, the returned array has 3
     * entries, and the cache gets the first 3 PrinterInfo slots.
     */
    public synchronized String[] scanPrinters(int type, int timeout, int[] result)
    {
        int retval = 1101;
        // Both buffers hold 100 slots. The network search copies nothing into them when its
        // combined results exceed that size, and then count[0] stays 0.
        String[] models = new String[100];
        PrinterInfo[] printerInfo = new PrinterInfo[100];
        int[] count = new int[1];

        SearchTask task = new SearchTask(type, timeout,  models, printerInfo, count);
        // The caller joins the thread straight away, so this method blocks for the whole search.
        // For a network search that can be the timeout plus up to 2 seconds for each thread join.
        Thread searchTh = new Thread(task);
        searchTh.start();
        try {
            searchTh.join();
            retval = task.m_result;
        } catch (InterruptedException e) {
            // After an interrupt the status becomes 1104, but trimming below still uses whatever
            // count[0] holds at that moment.
            retval = 1104;
        }

        result[0] = retval;

        //* create return parameter
        String[] tempModels = new String[count[0]];
        // count[0] starts at 0 in a new int array, so a search that stores nothing produces an
        // empty array rather than null.
        System.arraycopy(models, 0, tempModels, 0, count[0]);

        //* create printer info
        m_printerInfo = new PrinterInfo[count[0]];
        System.arraycopy(printerInfo, 0, m_printerInfo, 0, count[0]);

        return tempModels;
    }

    /**
     * Returns the cached array itself, not a copy, and an empty array before any scan has run.
     */
    public PrinterInfo[] getCachedPrinters() {
        if (m_printerInfo != null) {
            return m_printerInfo;
        } else {
            return new PrinterInfo[0];
        }
    }
    /**
     * Accepts timeouts from 0 to 30 inclusive; for example 31 or -1 returns 1101 before any search
     * starts. Type 0 takes the network path, types 1 and 2 share the Bluetooth path, and any other
     * type returns 1101.
     */
    private int searchPrinters(int connectionType, int timeout, String[] models, PrinterInfo[] printerInfos, int[] count)
    {
        int retval = 1101;

        //* check unsupported timeout value
        if (timeout < 0 || 30 < timeout) {
            return retval;
        }

        //* choose connection type
        switch (connectionType) {
            case 0:
                //* LAN
                retval = searchTCPIP(timeout, models, printerInfos, count);
                break;
            case 1:
            case 2:
                //* Bluetooth
                if (timeout == 0) {
                    // A timeout of 0 lists already paired devices without scanning. Any timeout
                    // from 1 to 30 runs a timed discovery for that many seconds.
                    retval = findBondedPrinters(models, printerInfos, count);
                } else {
                    retval = discoverPrinters(timeout, models, printerInfos, count);
                }
                break;
            default :
                return retval;
        }
        return retval;
    }

    /**
     * Runs Discovery, DeviceDiscovery and ServiceDiscovery with the same steps: open one socket
     * per local IPv4 address, send a probe, then start a receive thread and a send thread. It
     * waits until every started finder has stopped, joins its threads, closes its sockets, and
     * merges addresses and records in that finder order. It returns 0 if any finder saw an
     * address, 1106 if none did and all reported clean send and receive states, and 1104
     * otherwise.
     */
    private int searchTCPIP(int timeout, String[] models, PrinterInfo[] printerInfos, int[] count) {
        int retval = 1101;

        //* parameter check
        if (timeout == 0) {
            // The network path has no instant mode, so a timeout of 0 returns 1101 here even
            // though searchPrinters accepted it.
            return retval;
        }

        //* check Application Context
        if (m_context == null) {
            return 1006;
        }

        String[] tempDiscoveryAddress = null;
        String[] tempDeviceFound = null;
        String[] tempServiceFound = null;
        DeviceInfo2[] discoveryDevice = null;
        WsDevice[] deviceFindDevice = null;
        DeviceInfo[] serviceFindDevice = null;

        //* check wifi setting
        WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        // The search goes ahead while Wi‑Fi is off as long as some interface has an IPv4 address.
        // It returns 1104 only when both checks fail.
        if (!wifiManager.isWifiEnabled() && ServiceDiscovery.getLocalIpv4Addresses().length == 0) {
            return 1104;
        }

        //* Make multicastLock able to receive
        // MulticastLock is released when the search is complete.
        WifiManager wfManager = (WifiManager) m_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // On Android a multicast lock lets the device receive multicast packets. It is acquired
        // only when the package holds the multicast permission; without it the search runs
        // unlocked, and the release at the end is skipped because isHeld() is false.
        WifiManager.MulticastLock hLock = wfManager.createMulticastLock("lock");
        int permissionCheck = m_context.getPackageManager().checkPermission("android.permission.CHANGE_WIFI_MULTICAST_STATE", m_context.getPackageName());
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            hLock.acquire();
        }

        //* Search printers
        Discovery discovery = new Discovery(m_context);
        DeviceDiscovery deviceFinder = new DeviceDiscovery(m_context);
        ServiceDiscovery serviceFinder = new ServiceDiscovery(m_context);
        // All three finders get the same timeout, so they run over the same window.
        discovery.timeoutSeconds = timeout;
        deviceFinder.timeoutSeconds = timeout;
        serviceFinder.timeoutSeconds = timeout;

        //* start discovery
        discovery.seenAddresses.clear();
        // Clearing both collections first means the merge below sees only what this run receives.
        discovery.devices.clear();
        int discovery_status;
        // Any break out of this labelled block sets discovery_status to 0 and skips starting the
        // threads.
        startDiscovery: {
            try {
                //* open a socket on each local interface and send a probe
                if (discovery.sockets == null || discovery.sockets[0] == null) {
                    String[] localAddresses = Discovery.getLocalIpv4Addresses();
                    if (localAddresses.length == 0) {
                        discovery_status = 0;
                        break startDiscovery;
                    }
                    // There is one socket per local address, filled in the same order the
                    // addresses were returned.
                    discovery.sockets = new MulticastSocket[localAddresses.length];
                    int idx = 0;
                    for (String localAddress : localAddresses) {
                        try {
                            // If the fixed port cannot be bound, the code falls back to an unbound
                            // socket. The other two finders always use unbound sockets.
                            discovery.sockets[idx] = new MulticastSocket(22093);
                        } catch (IOException e) {
                            discovery.sockets[idx] = new MulticastSocket(null);
                        }
                        discovery.sockets[idx].setReuseAddress(true);
                        discovery.sockets[idx].setBroadcast(true);
                        // With a 200 ms socket timeout, a blocked receive on this socket returns
                        // within that time instead of waiting forever.
                        discovery.sockets[idx].setSoTimeout(200);
                        // Multicast traffic from this socket goes out through the interface that
                        // owns this local address.
                        discovery.sockets[idx].setInterface(InetAddress.getByName(localAddress));
                        String[] targetAddresses = discovery.getBroadcastAddresses();
                        byte[] data = {0};
                        // Only the first address from getBroadcastAddresses() is probed, and the
                        // probe is a single zero byte sent from every socket.
                        InetSocketAddress address = new InetSocketAddress(targetAddresses[0], 22093);
                        DatagramPacket packet = new DatagramPacket(data, 1, address);
                        discovery.sockets[idx].send(packet);
                        idx++;
                    }
                }
            } catch (Exception e) {
                // A failure on any interface ends this finder's startup. Sockets already opened
                // stay in discovery.sockets and are closed in the teardown below.
                Logger.error(e, Logger.builder("Socket:"), "IF1_ET01");
                discovery_status = 0;
                break startDiscovery;
            }
            // The flag is set before the thread starts, so the receive loop sees itself as running
            // from its first check.
            discovery.receiving = false;
            Discovery.ReceiveLoop receiver = discovery.new ReceiveLoop();
            discovery.receiveThread = new Thread(receiver);
            discovery.receiving = true;
            discovery.receiveThread.start();
            try {
                // The receiver starts first and gets 10 ms to run before the sender begins
                // probing.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("IF1_ET01", e.getMessage());
            }
            discovery.sending = false;
            Discovery.SendLoop sender = discovery.new SendLoop();
            discovery.sendThread = new Thread(sender);
            discovery.sending = true;
            discovery.sendThread.start();
            discovery.lastActivityTime = System.currentTimeMillis();
            // This wait has no upper bound; it ends only when the send loop sets probeSent.
            while (!discovery.probeSent) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("IF1_ET01", e.getMessage());
                }
            }
            // A nonzero send state stops the receiver and keeps this finder out of the wait loop
            // below.
            discovery_status = discovery.sendState;
            if (discovery_status != 0) {
                discovery.receiving = false;
            }
        }

        //* start device finder
        deviceFinder.foundAddresses.clear();
        deviceFinder.devices.clear();
        int wsd_status;
        startDeviceFinder: {
            try {
                if (deviceFinder.sockets == null || deviceFinder.sockets[0] == null) {
                    String[] localAddresses = DeviceDiscovery.getLocalIpv4Addresses();
                    if (localAddresses.length == 0) {
                        wsd_status = 0;
                        break startDeviceFinder;
                    }
                    deviceFinder.sockets = new MulticastSocket[localAddresses.length];
                    int idx = 0;
                    for (String localAddress : localAddresses) {
                        // Unlike Discovery, these sockets are always created unbound, with no
                        // attempt at a fixed port.
                        deviceFinder.sockets[idx] = new MulticastSocket(null);
                        deviceFinder.sockets[idx].setReuseAddress(true);
                        deviceFinder.sockets[idx].setBroadcast(true);
                        deviceFinder.sockets[idx].setSoTimeout(200);
                        deviceFinder.sockets[idx].setInterface(InetAddress.getByName(localAddress));
                        String[] targetAddresses = deviceFinder.getBroadcastAddresses();
                        byte[] data = {0};
                        // Each DeviceDiscovery socket sends its one-byte probe to the first
                        // broadcast address on port 7303.
                        InetSocketAddress address = new InetSocketAddress(targetAddresses[0], 7303);
                        DatagramPacket packet = new DatagramPacket(data, 1, address);
                        deviceFinder.sockets[idx].send(packet);
                        idx++;
                    }
                }
            } catch (Exception e) {
                Logger.error(e, Logger.builder("Socket:"), "IF1_WF01");
                wsd_status = 0;
                break startDeviceFinder;
            }
            deviceFinder.listening = false;
            DeviceDiscovery.ReceiveTask receiver = deviceFinder.new ReceiveTask();
            deviceFinder.receiveThread = new Thread(receiver);
            deviceFinder.listening = true;
            deviceFinder.receiveThread.start();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("IF1_WF01", e.getMessage());
            }
            deviceFinder.broadcasting = false;
            DeviceDiscovery.SendTask sender = deviceFinder.new SendTask();
            deviceFinder.sendThread = new Thread(sender);
            deviceFinder.broadcasting = true;
            deviceFinder.sendThread.start();
            deviceFinder.startTime = System.currentTimeMillis();
            // This wait also has no upper bound; it ends only when broadcastSent is set.
            while (!deviceFinder.broadcastSent) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("IF1_WF01", e.getMessage());
                }
            }
            // A nonzero sendStatus stops the listener, and the wait loop then skips this finder.
            wsd_status = deviceFinder.sendStatus;
            if (wsd_status != 0) {
                deviceFinder.listening = false;
            }
        }

        //* start service finder
        serviceFinder.seenAddresses.clear();
        serviceFinder.devices.clear();
        int service_status;
        startServiceFinder: {
            try {
                if (serviceFinder.sockets == null || serviceFinder.sockets[0] == null) {
                    String[] localAddresses = ServiceDiscovery.getLocalIpv4Addresses();
                    if (localAddresses.length == 0) {
                        service_status = 0;
                        break startServiceFinder;
                    }
                    serviceFinder.sockets = new MulticastSocket[localAddresses.length];
                    int idx = 0;
                    for (String localAddress : localAddresses) {
                        serviceFinder.sockets[idx] = new MulticastSocket(null);
                        serviceFinder.sockets[idx].setReuseAddress(true);
                        serviceFinder.sockets[idx].setBroadcast(true);
                        // ServiceDiscovery uses a 100 ms socket timeout, half that of the other
                        // two finders.
                        serviceFinder.sockets[idx].setSoTimeout(100);
                        serviceFinder.sockets[idx].setInterface(InetAddress.getByName(localAddress));
                        // This finder probes the first multicast address rather than a broadcast
                        // address.
                        String[] targetAddresses = serviceFinder.getMulticastAddresses();
                        byte[] data = {0};
                        InetSocketAddress address = new InetSocketAddress(targetAddresses[0], 427);
                        DatagramPacket packet = new DatagramPacket(data, 1, address);
                        serviceFinder.sockets[idx].send(packet);
                        idx++;
                    }
                }
            } catch (Exception e) {
                Logger.error(e, Logger.builder("Socket:"), "IF1_ES01");
                service_status = 0;
                break startServiceFinder;
            }
            serviceFinder.running = false;
            ServiceDiscovery.ReceiveTask receiver = serviceFinder.new ReceiveTask();
            serviceFinder.receiveThread = new Thread(receiver);
            serviceFinder.running = true;
            serviceFinder.receiveThread.start();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log.e("IF1_ES01", e.getMessage());
            }
            serviceFinder.sending = false;
            ServiceDiscovery.AnnounceTask sender = serviceFinder.new AnnounceTask();
            serviceFinder.announceThread = new Thread(sender);
            serviceFinder.sending = true;
            serviceFinder.announceThread.start();
            serviceFinder.startTime = System.currentTimeMillis();
            // Like the other two, this wait ends only when announced is set.
            while (!serviceFinder.announced) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e("IF1_ES01", e.getMessage());
                }
            }
            // A nonzero sendStatus stops this finder's receiver and excludes it from the wait
            // loop.
            service_status = serviceFinder.sendStatus;
            if (service_status != 0) {
                serviceFinder.running = false;
            }
        }

        //* wait while searching
        boolean discoveryIsSearching = (discovery_status == 0) ? true : false;
        boolean wsdIsSearching = (wsd_status == 0) ? true : false;
        boolean serviceIsSearching = (service_status == 0) ? true : false;
        // The loop polls every 300 ms and ends once each participating finder has cleared both of
        // its polled flags.
        while (discoveryIsSearching | wsdIsSearching | serviceIsSearching) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException localInterruptedException) { }
            if (discoveryIsSearching == true) {
                discoveryIsSearching = (discovery.receiving == true || discovery.sending == true) ? true : false;
            }
            if (wsdIsSearching == true) {
                wsdIsSearching = (deviceFinder.receiverRunning == true || deviceFinder.senderRunning == true) ? true : false;
            }
            if (serviceIsSearching == true) {
                serviceIsSearching = (serviceFinder.receiving == true || serviceFinder.announcing == true) ? true : false;
            }
        }

        //* cancel search and release resource
        if (discovery.sendThread != null) {
            try {
                discovery.sending = false;
                discovery.sendThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("IF1_ET01", "m_sendThred.join()" + e.getMessage());
            } finally {
                // Clearing the flag again in finally leaves it false even when the join was
                // interrupted.
                discovery.sending = false;
            }
        }
        if (discovery.receiveThread != null) {
            try {
                discovery.receiving = false;
                discovery.receiveThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("IF1_ET01", "m_recvThred.join():" + e.getMessage());
            } finally {
                discovery.receiving = false;
            }
        }
        if (discovery.sockets != null) {
            for (MulticastSocket socket : discovery.sockets) {
                if (socket != null) {
                    socket.close();
                }
            }
            // Setting the field to null means a later start on this finder would open new sockets.
            discovery.sockets = null;
        }

        if (deviceFinder.sendThread != null) {
            try {
                deviceFinder.broadcasting = false;
                deviceFinder.sendThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("IF1_WF01", "m_sendThred.join()" + e.getMessage());
            } finally {
                // The finally block clears the polled flag senderRunning, not the control flag
                // broadcasting.
                deviceFinder.senderRunning = false;
            }
        }
        if (deviceFinder.receiveThread != null) {
            try {
                deviceFinder.listening = false;
                deviceFinder.receiveThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("IF1_WF01", "m_recvThred.join():" + e.getMessage());
            } finally {
                // Likewise, receiverRunning is the flag cleared here, while listening was cleared
                // before the join.
                deviceFinder.receiverRunning = false;
            }
        }
        if (deviceFinder.sockets != null) {
            for (MulticastSocket socket : deviceFinder.sockets) {
                if (socket != null) {
                    socket.close();
                }
            }
            deviceFinder.sockets = null;
        }

        if (serviceFinder.announceThread != null) {
            try {
                serviceFinder.sending = false;
                serviceFinder.announceThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("IF1_ES01", "m_sendThred.join()" + e.getMessage());
            } finally {
                // For ServiceDiscovery the finally blocks clear announcing and receiving, the
                // flags the wait loop polled.
                serviceFinder.announcing = false;
            }
        }
        if (serviceFinder.receiveThread != null) {
            try {
                serviceFinder.running = false;
                serviceFinder.receiveThread.join(2000);
            } catch (InterruptedException e) {
                Log.e("IF1_ES01", "m_recvThred.join():" + e.getMessage());
            } finally {
                serviceFinder.receiving = false;
            }
        }
        // ServiceDiscovery closes its own sockets through closeSockets() rather than the inline
        // loop used for the other two finders.
        serviceFinder.closeSockets();

        // The lock is released only if it was acquired above.
        if (hLock.isHeld()) {
            hLock.release();
        }

        int[] discoveryResult = new int[1];
        int[] deviceResult = new int[1];
        int[] serviceResult = new int[1];
        discoveryResult[0] = 2000;
        deviceResult[0] = 2000;
        serviceResult[0] = 2000;

        // Each finder's status is 0 when it saw any address. With no address it becomes 1500 if
        // both its send and receive states are 0, and 2000 otherwise. For example, if the send
        // state is 0 and the receive state is nonzero, it gives 2000.
        discoveryResult[0] = 0;
        if (discovery.seenAddresses == null || discovery.seenAddresses.size() == 0) {
            if (discovery.sendState == 0 && discovery.receiveState == 0) {
                discoveryResult[0] = 1500;
            } else {
                discoveryResult[0] = 2000;
            }
            tempDiscoveryAddress = new String[0];
        } else {
            // When addresses exist, they are taken in the collection's iteration order.
            tempDiscoveryAddress = discovery.seenAddresses.toArray(new String[0]);
        }

        deviceResult[0] = 0;
        if (deviceFinder.foundAddresses == null || deviceFinder.foundAddresses.size() == 0) {
            if (deviceFinder.sendStatus == 0 && deviceFinder.receiveStatus == 0) {
                deviceResult[0] = 1500;
            } else {
                deviceResult[0] = 2000;
            }
            tempDeviceFound = new String[0];
        } else {
            tempDeviceFound = deviceFinder.foundAddresses.toArray(new String[0]);
        }

        serviceResult[0] = 0;
        if (serviceFinder.seenAddresses == null || serviceFinder.seenAddresses.size() == 0) {
            if (serviceFinder.sendStatus == 0 && serviceFinder.receiveStatus == 0) {
                serviceResult[0] = 1500;
            } else {
                serviceResult[0] = 2000;
            }
            tempServiceFound = new String[0];
        } else {
            tempServiceFound = serviceFinder.seenAddresses.toArray(new String[0]);
        }

        // Address strings are packed in a fixed order: Discovery, then DeviceDiscovery, then
        // ServiceDiscovery. If they do not all fit, nothing is copied and count stays 0.
        if (models.length >= (tempDiscoveryAddress.length + tempDeviceFound.length + tempServiceFound.length)) {
            System.arraycopy(tempDiscoveryAddress, 0, models, 0, tempDiscoveryAddress.length);
            System.arraycopy(tempDeviceFound, 0, models, tempDiscoveryAddress.length, tempDeviceFound.length);
            System.arraycopy(tempServiceFound, 0, models, (tempDiscoveryAddress.length + tempDeviceFound.length), tempServiceFound.length);
            count[0] = tempDiscoveryAddress.length + tempDeviceFound.length + tempServiceFound.length;
        }
        // Device records are collected separately from the address sets, so the two counts per
        // finder can differ.
        if (discovery.devices == null || discovery.devices.size() == 0) {
            discoveryDevice = new DeviceInfo2[0];
        } else {
            discoveryDevice = discovery.devices.toArray(new DeviceInfo2[0]);
        }

        if (deviceFinder.devices == null || deviceFinder.devices.size() == 0) {
            deviceFindDevice = new WsDevice[0];
        } else {
            deviceFindDevice = deviceFinder.devices.toArray(new WsDevice[0]);
        }

        if (serviceFinder.devices == null || serviceFinder.devices.size() == 0) {
            serviceFindDevice = new DeviceInfo[0];
        } else {
            serviceFindDevice = serviceFinder.devices.toArray(new DeviceInfo[0]);
        }


        // Records become PrinterInfo entries tagged by source: 0 for Discovery, 1 for
        // DeviceDiscovery and 2 for ServiceDiscovery. The trim() call needs a non-null product
        // name in every record.
        PrinterInfo[] discoveryInfos = new PrinterInfo[0];
        if (discoveryDevice != null && discoveryDevice.length > 0) {
            discoveryInfos = new PrinterInfo[discoveryDevice.length];
            for (int i = 0; i < discoveryDevice.length; i++) {
                discoveryInfos[i] = new PrinterInfo();
                discoveryInfos[i].m_macAddress = discoveryDevice[i].macAddress;
                discoveryInfos[i].m_ipAddress = discoveryDevice[i].ipAddress;
                discoveryInfos[i].m_productName = discoveryDevice[i].device;
                discoveryInfos[i].m_serialNumber = discoveryDevice[i].serialNumber;
                discoveryInfos[i].m_firmwareVersion = discoveryDevice[i].version;
                discoveryInfos[i].m_discoveryType = 0;

                String productName = discoveryInfos[i].m_productName.trim();

            }
        }
        PrinterInfo[] deviceInfos = new PrinterInfo[0];
        if (deviceFindDevice != null && deviceFindDevice.length > 0) {
            deviceInfos = new PrinterInfo[deviceFindDevice.length];
            for (int i = 0; i < deviceFindDevice.length; i++) {
                deviceInfos[i] = new PrinterInfo();
                deviceInfos[i].m_macAddress = deviceFindDevice[i].mac;
                deviceInfos[i].m_ipAddress = deviceFindDevice[i].ip;
                deviceInfos[i].m_productName = deviceFindDevice[i].model;
                deviceInfos[i].m_serialNumber = deviceFindDevice[i].serialNumber;
                deviceInfos[i].m_firmwareVersion = deviceFindDevice[i].version;
                deviceInfos[i].m_discoveryType = 1;

           String productName = deviceInfos[i].m_productName.trim();

             }
        }
        PrinterInfo[] serviceInfos = new PrinterInfo[0];
        if (serviceFindDevice != null && serviceFindDevice.length > 0) {
            serviceInfos = new PrinterInfo[serviceFindDevice.length];
            for (int i = 0; i < serviceFindDevice.length; i++) {

                serviceInfos[i] = new PrinterInfo();
                serviceInfos[i].m_macAddress = serviceFindDevice[i].macAddress;
                serviceInfos[i].m_ipAddress = serviceFindDevice[i].ipAddress;
                serviceInfos[i].m_productName = serviceFindDevice[i].product;
                serviceInfos[i].m_serialNumber = serviceFindDevice[i].serialNumber;
                // For ServiceDiscovery records, the firmware-version field is filled from the
                // record's type value.
                serviceInfos[i].m_firmwareVersion = serviceFindDevice[i].type;
                serviceInfos[i].m_discoveryType = 2;

                String productName = serviceInfos[i].m_productName.trim();


            }
        }
        // Records are copied only when all of them fit. scanPrinters then trims this buffer to
        // count[0], the address total, so the records line up with the addresses only when each
        // finder reports as many records as addresses.
        if (printerInfos.length >= (discoveryInfos.length + deviceInfos.length + serviceInfos.length)) {
            System.arraycopy(discoveryInfos, 0, printerInfos, 0, discoveryInfos.length);
            System.arraycopy(deviceInfos, 0, printerInfos, discoveryInfos.length, deviceInfos.length);
            System.arraycopy(serviceInfos, 0, printerInfos, (discoveryInfos.length + deviceInfos.length), serviceInfos.length);
        }
        // For example, statuses 0, 1500 and 2000 give 0; three 1500s give 1106; and 1500, 2000,
        // 1500 give 1104.
        if (discoveryResult[0] == 0 || deviceResult[0] == 0 || serviceResult[0] == 0) {
            retval = 0;
        } else if (discoveryResult[0] == 1500 && deviceResult[0] == 1500 && serviceResult[0] == 1500) {
            retval = 1106;
        } else {
            retval = 1104;
        }
        return retval;
    }

    /**
     * Lists paired Bluetooth devices that pass the helper's vendor-address filter. It returns 1008
     * when there is no adapter, 1007 when the adapter is off, and 1106 when no device passes.
     * Devices are written by index with no bounds check, so both lists need at least as many slots
     * as filtered devices; scanPrinters passes 100.
     */
    private int findBondedPrinters(String[] addressList, PrinterInfo[] printerInfoList, int[] count)
    {
        int retval = 0;

        BluetoothDevice [] devices = null;

        // The do/while(false) block is used only so that break can jump to the single return.
        do {
            //* check Application Context
            if (m_context == null) {
                retval = 1006;
                break;
            }

            //* Create BluetoothHelper
            BluetoothHelper helper = new BluetoothHelper(m_context);
            int [] result = new int[1];
            result[0] = 0;

            //* Get bonded devices
            BluetoothAdapter adapter = helper.getAdapter();
            if (adapter == null) {
                result[0] = 1504;
                devices = new BluetoothDevice[0];
            } else if (adapter.isEnabled()) {
                BluetoothDevice [] bondedDevices = adapter.getBondedDevices().toArray(new BluetoothDevice[0]);
                // A 1500 set here is not returned as such: count[0] becomes 0 below, and the
                // method returns 1106 instead.
                devices = helper.filterDevices(bondedDevices,BluetoothHelper.AddressType.DFTYPE_VENDOR_ADDRESS);
                if (devices.length == 0) {
                    result[0] = 1500;
                }
            } else {
                result[0] = 1505;
                devices = new BluetoothDevice[0];
            }

            if (result[0] == 1505) {
                retval = 1007;
                break;
            } else if (result[0] == 1504) {
                retval = 1008;
                break;
            }

            //* create return parameter
            int idx = 0;
            for (BluetoothDevice device : devices) {
                addressList[idx] = device.getAddress();
                printerInfoList[idx] = new PrinterInfo();
                // The MAC field is left empty, and the Bluetooth address goes into m_ipAddress,
                // the field that network results use for the IP.
                printerInfoList[idx].m_macAddress = "";
                printerInfoList[idx].m_ipAddress = device.getAddress();
                printerInfoList[idx].m_productName = device.getName();

                idx++;
            }
            count[0] = idx;

            //* No device
            if (count[0] <= 0) {
                retval = 1106;
                break;
            }
        } while(false);

        return retval;
    }

    /**
     * Runs a timed Bluetooth scan by setting fields on a new BluetoothHelper and starting its
     * DiscoveryTask thread directly. It then polls until the helper reports that it has stopped
     * and collects the devices found. It returns 1008 when there is no adapter, 1007 when the
     * adapter is off, and otherwise 0, 1106 or 1104 depending on the status getDiscoveredDevices
     * reports.
     */
    private int discoverPrinters(int timeout, String[] addressList, PrinterInfo[] printerInfoList, int[] count)
    {
        int retval = 0;

        do {
            //* check Application Context
            if (m_context == null) {
                retval = 1006;
                break;
            }

            //* Create BluetoothHelper
            BluetoothHelper helper = new BluetoothHelper(m_context);

            //* start discovery
            BluetoothDevice [] devices = null;
            int [] result = new int[1];
            helper.timeoutSeconds = timeout;
            helper.statusCode = 0;
            // A null helper context gives 1502. A helper already stopping or discovering gives
            // 1503. In both cases there is no wait, but the method still goes on to collect
            // devices.
            if (helper.context == null) {
                result[0] = 1502;
                helper.statusCode = result[0];
            } else if (!helper.stopRequested && !helper.discovering) {
                if (helper.adapter == null) {
                    helper.adapter = helper.getAdapter();
                }
                BluetoothAdapter adapter = helper.adapter;
                if (adapter == null) {
                    helper.statusCode = 1504;
                    result[0] = 1504;
                } else if (!adapter.isEnabled()) {
                    helper.statusCode = 1505;
                    result[0] = 1505;
                } else {
                    // Any adapter scan already in progress is cancelled before the task starts.
                    if (helper.adapter.isDiscovering()) {
                        helper.adapter.cancelDiscovery();
                    }
                    helper.foundDevices.clear();
                    helper.stopRequested = false;
                    (helper.scanThread = new Thread(helper.new DiscoveryTask())).start();
                    helper.stopRequested = true;
                    result[0] = helper.statusCode;
                }
            } else {
                //* already discovering
                result[0] = 1503;
                helper.statusCode = result[0];
            }

            if (result[0] == 1505) {
                retval = 1007;
                break;
            } else if (result[0] == 1504) {
                retval = 1008;
                break;
            }

            //* wait while searching
            boolean isSearching = result[0] == 0 ? true : false;
            while (isSearching == true) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                	Log.e("searchBluetoothPrinter", e.getMessage());
                }
                if (!helper.stopRequested && !helper.discovering) {
                    isSearching = false;
                }
            }

            //* Get discovered devices
            int[] resultForGetDeviceInfo = new int[1];
            // The status starts at 2000 and is overwritten by getDiscoveredDevices. The address
            // list is built only when that status is 0.
            resultForGetDeviceInfo[0] = 2000;
            devices = helper.getDiscoveredDevices(resultForGetDeviceInfo);

            //* create return parameter :: address list
            String[] tempModels = new String[0];
            if (resultForGetDeviceInfo[0] == 0) {
                tempModels = new String[devices.length];
                int idx = 0;

                for (BluetoothDevice device : devices) {
                    tempModels[idx] = device.getAddress();
                    idx++;
                }
            }
            // Addresses are copied only when all of them fit, and count[0] is set only in that
            // case.
            if (addressList.length >= tempModels.length) {
                System.arraycopy(tempModels, 0, addressList, 0, tempModels.length);
                count[0] = tempModels.length;
            }

            //* Get discoverd devices :: all devices
            BluetoothDevice [] devicesAll = helper.getDiscoveredDevices(new int[1]);
            PrinterInfo[] tempPrinterInfo = new PrinterInfo[0];
            if (devicesAll.length > 0) {
                tempPrinterInfo = new PrinterInfo[devicesAll.length];
                for (int i = 0; i < devicesAll.length; i++) {
                    tempPrinterInfo[i] = new PrinterInfo();
                    tempPrinterInfo[i].m_macAddress = "";
                    tempPrinterInfo[i].m_ipAddress = devicesAll[i].getAddress();
                    // A null address or name becomes an empty string, so callers of the cache
                    // never see null in these two fields.
                    if (tempPrinterInfo[i].m_ipAddress == null) {
                        tempPrinterInfo[i].m_ipAddress = "";
                    }
                    tempPrinterInfo[i].m_productName = devicesAll[i].getName();
                    if (tempPrinterInfo[i].m_productName == null) {
                        tempPrinterInfo[i].m_productName = "";
                    }

                }
            }
            if (printerInfoList.length >= tempPrinterInfo.length) {
                System.arraycopy(tempPrinterInfo, 0, printerInfoList, 0, tempPrinterInfo.length);
            }

            // 1500 from the device query maps to 1106; any other nonzero value maps to 1104.
            if (resultForGetDeviceInfo[0] == 0) {
                retval = 0;
            } else if (resultForGetDeviceInfo[0] == 1500) {
                retval = 1106;
            } else {
                retval = 1104;
            }
        } while(false);

        return retval;
    }
    /* local members */
    public static PrinterInfo[] m_printerInfo = null;   // cached printer information
}
