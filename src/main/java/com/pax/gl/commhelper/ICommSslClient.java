/*
 * IComm for an SSL client link; adds no methods to IComm.
 */
package com.pax.gl.commhelper;

public interface ICommSslClient extends IComm {
}
