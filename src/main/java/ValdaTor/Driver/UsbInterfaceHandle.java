/*
 * Wraps an Android USB device for the drivers. initialize checks the device layout, opens a
 * connection and claims its only interface; controlMessage and bulkRead then move data, and close
 * releases the connection. The connection is static, so all instances share one open device:
 * opening through any handle closes the one opened before, and close on any handle ends it for
 * all. setUsbDevice and setUsbManager must be called before initialize, and permission must
 * already be granted, since no request for it is made here.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbInterfaceHandle {
	private UsbDevice usbDevice;
	/**
	 * Null whenever no device is open; controlMessage and bulkRead treat null as failure.
	 */
	private static UsbDeviceConnection usbDeviceConnection;
	/**
	 * Set by initialize and used by bulkRead as its only endpoint.
	 */
	private UsbEndpoint usbEndpoint;
	private UsbManager usbManager;
	
	public void setUsbDevice(UsbDevice usbDev) {
		usbDevice = usbDev;
	}
	
	public UsbDevice getUsbDevice() {
		return usbDevice;
	}

	public void setUsbManager(UsbManager manager) {
		usbManager = manager;
	}
	public UsbManager getUsbManager() {
		return usbManager;
	}

	
	/**
	 * Returns ERROR_NONE only when the device has exactly one interface with exactly one bulk
	 * endpoint, permission is held, the device opens and the interface is claimed. Every other
	 * path logs and returns ERROR_NOT_INITIALIZED. The endpoint is stored before the permission
	 * check, so a later failure still leaves it set.
	 */
	public long initialize() {
		long error = DeviceDriver.ERROR_NONE;
		if(usbDevice == null)
		{
            Log.e("ValdaTor.Driver.SGUsbInterface",
                    "fduUSBInitialize() - mDevice is null");	       		
	             error = DeviceDriver.ERROR_NOT_INITIALIZED;
	             return error;
		}
		
		//obtain interface of the device
		if(usbDevice.getInterfaceCount() != 1)
		{
            Log.e("ValdaTor.Driver.SGUsbInterface",
                    "fduUSBInitialize() could not find interface");	       		
	             error = DeviceDriver.ERROR_NOT_INITIALIZED;
	             return error;
		}
		
		UsbInterface usbInterface = null;
		
		usbInterface = usbDevice.getInterface(0); //hard code to index 0

		//Get endpoint & then read from or write to endpoint
		if(usbInterface.getEndpointCount() != 1)
		{
            Log.e("ValdaTor.Driver.SGUsbInterface",
                    "fduUSBInitialize() could not find endpoint");	       		
	             error = DeviceDriver.ERROR_NOT_INITIALIZED;
	             return error;
		}
		
		UsbEndpoint endpoint = usbInterface.getEndpoint(0);
		
		if(UsbConstants.USB_ENDPOINT_XFER_BULK != endpoint.getType())
		{
            Log.e("ValdaTor.Driver.SGUsbInterface",
                    "fduUSBInitialize() endpoint is not bulk type.");	       		
	             error = DeviceDriver.ERROR_NOT_INITIALIZED;
	             return error;
		}
		
		usbEndpoint = endpoint;
		
		// usbManager must be set by now, or this call throws NullPointerException.
		if(usbManager.hasPermission(usbDevice)){
            Log.d("ValdaTor.Driver.SGUsbInterface",
                    "fduUSBInitialize() User has permission\n");
            
			if(null != usbDeviceConnection){
				close(); //close the previous connection before opening a new one
			}
			usbDeviceConnection = usbManager.openDevice(usbDevice);
			
	        if(null != usbDeviceConnection){
                Log.d("ValdaTor.Driver.SGUsbInterface",
                        "fduUSBInitialize() openDevice SUCCESS\n");	       		
	        }
	        else {
                Log.e("ValdaTor.Driver.SGUsbInterface",
                        "fduUSBInitialize() openDevice FAIL\n");	       		
	             error = DeviceDriver.ERROR_NOT_INITIALIZED;
	             return error;
	        }

	        // Passing true lets Android detach a kernel driver holding the interface; if claiming
	        // still fails, the connection just opened is closed.
	        boolean claimed = usbDeviceConnection.claimInterface(usbInterface, true);
	        if(claimed){
                Log.d("ValdaTor.Driver.SGUsbInterface",
                        "fduUSBInitialize() Claimed Interface [0]\n");	       		
	        }
	        else{
                Log.e("ValdaTor.Driver.SGUsbInterface",
                        "fduUSBInitialize() Unable to claim Interface [0]\n");	       		
	            close();
	            return (DeviceDriver.ERROR_NOT_INITIALIZED);

	        }
	
	        if(usbDeviceConnection != null && claimed){
	            Log.d("ValdaTor.Driver.SGUsbInterface",
	                    "fduUSBInitialize() open SUCCESS\n");	       		
	            return DeviceDriver.ERROR_NONE;
	        } else {
	            Log.e("ValdaTor.Driver.SGUsbInterface",
	                    "setDevice() open FAIL\n");	       		
	            usbDeviceConnection = null;
	            return DeviceDriver.ERROR_NOT_INITIALIZED;
	        }
	        
		}else{
            Log.e("ValdaTor.Driver.SGUsbInterface",
                    "fduUSBInitialize() User does not have permission\n");	       		
			error = DeviceDriver.ERROR_NOT_INITIALIZED;
			return error;
		}
	}

	/**
	 * With nothing open it only logs and leaves the connection null.
	 */
	public void close() {
        Log.d("ValdaTor.Driver.SGUsbInterface", "fduUSBCloseValdaTor()");   
		if (usbDeviceConnection != null)
		{
			usbDeviceConnection.close();

		}
		usbDeviceConnection = null;
	}

	//Method name: bulkRead
	//Input: length & buffer
	//Output: Received Bytes
	public long bulkRead(int length, byte[] buffer)
	{
		int nTimeoutMillis;

		long nBytes;

		// Both branches choose 2000 ms, so every read waits at most 2 seconds.
		if (length > 16)
			nTimeoutMillis = 2000;
		else
			nTimeoutMillis = 2000;

		// Reading the shared field once into a local means a close elsewhere between the null
		// check and the transfer cannot cause a null dereference. Returns -1 without a connection,
		// otherwise bulkTransfer's byte count or its negative error.
		UsbDeviceConnection connection = usbDeviceConnection;
		if (connection == null)
		{
            Log.e("ValdaTor.Driver.SGUsbInterface",
                    "fduUSBBulkRead() request failed");
			return -1;
		}
		nBytes = connection.bulkTransfer(usbEndpoint, buffer, length, nTimeoutMillis);
		if(nBytes < 0)
		{
            Log.e("ValdaTor.Driver.SGUsbInterface",
                    "fduUSBBulkRead() request failed");
			return nBytes;
		}
			
		return nBytes; 
	}

	// The 5 essential parameters for sending control messages
	// (i.e. request type, request, value, index, length)
	public long controlMessage(int requestType, int request, int value,
		int index, byte[] buffer, int length) {
	    // Serialises calls through this handle. Any non-negative transfer result counts as
	    // ERROR_NONE, including a reply shorter than requested. A missing connection or a negative
	    // result logs and returns ERROR_NOT_INITIALIZED.
	    synchronized (this) {
	        // ensure buffer isn't too large
	        int validLength = length;
            // Example: length 30 with an 18-byte buffer transfers 18 bytes; a null buffer keeps
            // the given length.
            if (buffer != null && validLength > buffer.length) {
                validLength = buffer.length;
            }
	        // send control message and evaluate results
            if (usbDeviceConnection == null
                    || usbDeviceConnection.controlTransfer(
                        requestType, // requestType
                        request, // request
                        value, // value
                        index, // index
                        buffer, // bytes
                        validLength, // length
                        2000) < 0) { // timeout
                DebugLog.logError(
                        "ValdaTor.Driver.SGUsbInterface",
                        "fduUSBControlMessage() request failed");
                DebugLog.logError(
                        "ValdaTor.Driver.SGUsbInterface",
                        "fduUSBControlMessage() requestType["
                        + Integer.toHexString(requestType) + "] request["
                        + Integer.toHexString(request) + "] value["
                        + Integer.toHexString(value) + "] index["
                        + Integer.toHexString(index) + "]length["
                        + Integer.toHexString(validLength) + "]");
                return DeviceDriver.ERROR_NOT_INITIALIZED;
            }
            return DeviceDriver.ERROR_NONE;
	    }
	}
}
