/*
 * Calls BluetoothDevice pairing methods by name through reflection: each helper looks the method
 * up on the given class and invokes it on the given device. Most helpers let reflection exceptions
 * reach the caller and unbox the Boolean result, while setPin catches everything and returns false
 * on failure.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothReflect {

    /**
     * getMethod finds only public methods, inherited ones included; the result is cast to Boolean,
     * so the target must return boolean.
     */
    public static boolean createBond(Class<?> className, BluetoothDevice device)throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method createBondMethod = className.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
        return returnValue.booleanValue();
    }

    public static boolean removeBond(Class<?> className, BluetoothDevice device) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method removeBondMethod = className.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(device);
        return returnValue.booleanValue();
    }


    /**
     * getDeclaredMethod finds only methods declared directly on className. The PIN is passed as
     * bytes from str.getBytes(), which uses the platform default charset.
     */
    public static boolean setPin(Class<?> className, BluetoothDevice device, String str){
        Method removeBondMethod = null;
        Boolean returnValue = false;
        try {
            removeBondMethod = className.getDeclaredMethod("setPin",byte[].class);
            returnValue = (Boolean)removeBondMethod.invoke(device,str.getBytes());
            GLCommDebug.b("setPinMethod", "setPinMethod returns: " + returnValue);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // returnValue stays false when any step throws, and equals also yields false if the call
        // returned null.
        return Boolean.TRUE.equals(returnValue);
    }

    /**
     * Same lookup-and-unbox pattern as createBond; reflection errors go to the caller.
     */
    public static boolean cancelPairingUserInput(Class<?> className, BluetoothDevice device)throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method createBondMethod = className.getMethod("cancelPairingUserInput");
        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
        return returnValue.booleanValue();
    }


    public static boolean cancelBondProcess(Class<?> className, BluetoothDevice device)throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method createBondMethod = className.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
        return returnValue.booleanValue();
    }

}
