/*
 * Connects over TCP to the host and port of a LAN printer taken from the discovered device, and
 * hands the socket's streams to AbstractSocket. Failures after the TCP connect go to the listener
 * when one is set, and are thrown otherwise; disconnect closes the socket and reports it.
 */
package com.mirivo.services.printing.support.connectivity.Lan;

import android.content.Context;
import android.util.Log;

import com.mirivo.services.printing.support.connectivity.AbstractSocket;
import com.mirivo.services.printing.support.connectivity.CommunicationException;
import com.mirivo.services.printing.support.connectivity.ConnectionListener;
import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;
import com.mirivo.services.printing.support.devices.LANPrinter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WrappedEthernetSocket extends AbstractSocket {
  private final static String LOG_TAG = "WrappedEthernetSocket";
  private Socket mSocket;
  private String mHost;
  private int mPort;

  public WrappedEthernetSocket(Context context, DiscoveredDevice droidecDevice) throws GeneralException {
    this(context, droidecDevice, null);
  }

  /**
   * Instantiate a TCP socket wrapping for a LAN printer
   * @param droidecDevice device whose LAN printer supplies host and port
   * @param connectionListener notified of connection events, may be null
   */
  public WrappedEthernetSocket(Context context, DiscoveredDevice droidecDevice, ConnectionListener connectionListener) {
    super(context, droidecDevice, connectionListener);
    // getActual must return a LANPrinter, or the cast throws ClassCastException.
    LANPrinter lanPrinter = ((LANPrinter)droidecDevice.getActual());
    this.mHost = lanPrinter.getIP();
    this.mPort = lanPrinter.getPort();
    // The socket is made once here; a closed java.net.Socket cannot connect again, so reconnecting
    // needs a new wrapper.
    this.mSocket = new Socket();
  }

  @Override
  public void connect() throws IOException {
    InetSocketAddress socketAddress = new InetSocketAddress(this.mHost, this.mPort);
    Log.d(LOG_TAG, "Connecting to:"+this.mHost+":"+this.mPort);
    // Errors from connect itself are not caught here and reach the caller even when a listener is
    // set.
    this.mSocket.connect(socketAddress);
    // A timeout of 0 makes reads block until data arrives or the socket closes; no-delay sends
    // small writes at once instead of batching them.
    this.mSocket.setSoTimeout(0);
    this.mSocket.setTcpNoDelay(true);
    try {
      this.in = this.mSocket.getInputStream();
      this.out = this.mSocket.getOutputStream();
      this.isConnected = true;
    }
    catch (IOException ioException) {
      if(this.listener == null){
        throw new CommunicationException(ioException);
      }     
      // The listener is told of the failure through the same callback, with the exception in place
      // of null.
      this.listener.onConnectionEstablished(this, ioException);
      return;
    }  
    if(this.listener != null){
      this.listener.onConnectionEstablished(this, null);
    } 
  }

  @Override
  public void disconnect() {
    if (this.mSocket != null) {
      try {
        this.mSocket.close();
      }
      catch (IOException ioException) {} 
      finally {
        this.isConnected = false;
        if(this.listener != null){
          this.listener.onDisconnect();
        }
      }
    }
  }
}
