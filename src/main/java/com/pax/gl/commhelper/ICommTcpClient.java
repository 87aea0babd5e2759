/*
 * IComm for a TCP client link; adds no methods to IComm.
 */
package com.pax.gl.commhelper;

public interface ICommTcpClient extends IComm {
}
