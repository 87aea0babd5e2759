/*
 * IComm for a serial-port link; adds no methods to IComm.
 */
package com.pax.gl.commhelper;

public interface ICommSerialPort extends IComm {
}
