/*
 * Keeps one process-wide registry of open printer connections, split into three lists of
 * name-keyed entries for socket, Bluetooth and USB links. open builds the connection for the
 * requested type, records it under a name derived from the address, bumps the connection's counter
 * and applies the flag. close later drops the entry by the same name, so that address can be
 * opened again. Both methods synchronize on the single instance, so the lists are not changed from
 * two threads at once through them, and failures leave open as JposException codes rethrown
 * unchecked.
 */
package jpos.connection;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import app.transport.BluetoothConnection;
import app.transport.SocketConnection;
import app.transport.UsbConnection;

import java.util.Vector;

public final class DeviceRegistry implements Transport {

    /**
     * Each list holds RegistryEntry objects whose names are unique within that list, because open
     * rejects a second socket or USB entry and reuses an existing Bluetooth entry instead of
     * adding another.
     */
    public Vector ipChannels = null;
    public Vector bluetoothChannels = null;
    public Vector usbChannels = null;
    /**
     * Created eagerly when the class loads, so getInstance has an instance to return from the
     * first call.
     */
    public static DeviceRegistry instance = new DeviceRegistry();
    public static synchronized DeviceRegistry getInstance()
    {

        return instance;
    }

    public final synchronized void close(int type, String name)
    {
        // Type 6 selects the socket list, 7 the Bluetooth list and 2 the USB list; any other type,
        // including 8, removes nothing. Only the registry entry is dropped; nothing is called on
        // the connection here.
        if(type == 6)
        {
            int k = 0;
            boolean found = false;
            // Linear search for the first entry with this name; k stops on the match, and when
            // none matches the list is left unchanged.
            while(k < ipChannels.size())
            {
                if(((RegistryEntry)ipChannels.elementAt(k)).name.equals(name))
                {
                    found = true;
                    break;
                }
                k++;
            }
            if(found)
                ipChannels.removeElementAt(k);
        }
        if(type == 7)
        {
            int j = 0;
            boolean found = false;
            while(j < bluetoothChannels.size())
            {
                if(((RegistryEntry)bluetoothChannels.elementAt(j)).name.equals(name))
                {
                    found = true;
                    break;
                }
                j++;
            }
            if(found)
                bluetoothChannels.removeElementAt(j);
        }
        if(type == 2)
        {
            int l = 0;
            boolean found = false;
            while(l < usbChannels.size())
            {
                if(((RegistryEntry)usbChannels.elementAt(l)).name.equals(name))
                {
                    found = true;
                    break;
                }
                l++;
            }
            if(found)
                usbChannels.removeElementAt(l);
        }
    }

    /**
     * All three lists start empty; open is what fills them.
     */
    public DeviceRegistry()
    {
        ipChannels = null;
        bluetoothChannels = null;
        usbChannels = null;
        ipChannels = new Vector(0);
        bluetoothChannels = new Vector(0);
        usbChannels = new Vector(0);
        ipChannels.setSize(0);
        bluetoothChannels.setSize(0);
        usbChannels.setSize(0);
    }

    public final synchronized Object open(int type, String address, int port, Context context, UsbDevice device, int connectTimeout, byte flag)
    {
        try {
            if(type == 6)
            {
                // Socket entries are keyed by address and port, e.g. address host and port 9100
                // give IP_host_9100, so one host may be open on several ports at once.
                String name = "IP_" + address + "_" + port;
                boolean found = false;
                for(int index = 0; index < ipChannels.size(); index++)
                {
                    if(((RegistryEntry)ipChannels.elementAt(index)).name.equals(name))
                    {
                        found = true;
                        break;
                    }
                }
                // A second open of the same socket name fails with code 1002 until close removes
                // the entry.
                if(found)
                    throw new JposException(1002);
                BaseTransport connection = new SocketConnection(name, address, port, connectTimeout);
                RegistryEntry registryEntry = new RegistryEntry();
                registryEntry.name = name;
                registryEntry.connection = connection;
                ipChannels.addElement(registryEntry);
                // The counter goes up once for each successful open of this connection, after the
                // entry is registered.
                connection.lock.increment();
                connection.setFlag(flag);
                return connection;
            }
            // Types 7 and 8 skip to the Bluetooth branch below; 2 opens USB and any other value
            // fails with code 1001.
            if(type != 7 && type != 8)
            {
                if(type != 2)
                    throw new JposException(1001);
                boolean found = false;
                for(int index = 0; index < usbChannels.size(); index++)
                {
                    // USB entries use the address string itself as the name, with no prefix.
                    if(((RegistryEntry)usbChannels.elementAt(index)).name.equals(address))
                    {
                        found = true;
                        break;
                    }
                }
                if(found)
                    throw new JposException(1002);
                BaseTransport connection = new UsbConnection(address, context, device);
                RegistryEntry registryEntry = new RegistryEntry();
                registryEntry.name = address;
                registryEntry.connection = connection;
                usbChannels.addElement(registryEntry);
                connection.lock.increment();
                connection.setFlag(flag);
                return connection;
            }

            // Bluetooth channels are shared: an existing one is reused unless the requested flags are already set
            int index = 0;
            boolean found = false;
            while(index < bluetoothChannels.size())
            {
                RegistryEntry registryEntry = (RegistryEntry)bluetoothChannels.elementAt(index);
                String name = "BD_ADDR_" + address;
                if(registryEntry.name.equals(name))
                {
                    found = true;
                    break;
                }
                index++;
            }
            BaseTransport connection;
            // Type 8 passes true to the BluetoothConnection constructor and type 7 false; this
            // choice only counts when the connection is first created, since a reuse keeps the
            // existing object.
            if(!found)
            {
                if(type == 8) {
                    connection = new BluetoothConnection("BD_ADDR_" + address, address, true);
                } else {
                    connection = new BluetoothConnection("BD_ADDR_" + address, address, false);
                }

                RegistryEntry registryEntry = new RegistryEntry();
                registryEntry.name = "BD_ADDR_" + address;
                registryEntry.connection = connection;
                bluetoothChannels.addElement(registryEntry);
            } else
            {
                connection = ((RegistryEntry)bluetoothChannels.elementAt(index)).connection;
                // Reuse fails when every bit of the requested flag is already set, e.g. flags 3
                // with flag 1 throws, while flags 1 with flag 2 proceeds and adds bit 2.
                if((connection.flags & flag) == flag)
                    throw new JposException(1002);
            }
            connection.lock.increment();
            connection.setFlag(flag);
            // Any flag other than 1 turns escapeEnabled on; nothing here turns it off.
            if(flag != 1)
                connection.escapeEnabled = true;
            return connection;
        } catch(Throwable thrown) {
            // JposException and any failure from the connection constructors leave unchanged but
            // unchecked, so callers see them even though open declares no throws.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure removes the cast's check, so the original throwable propagates as is; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }

}
