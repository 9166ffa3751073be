/*
 * Opens the built-in printer through PrinterManager and hands its socket streams to
 * AbstractSocket, then reports connect and disconnect to the optional listener. connect reads the
 * printer status to decide whether to open a socket or fail, and disconnect closes it. The
 * PrinterSocket is held in a static field, so every instance shares one open socket until
 * disconnect clears it.
 */
package com.mirivo.services.printing.support.connectivity.BlueCash;

import android.content.Context;
import android.util.Log;

import com.android.printer.PrinterManager;
import com.android.printer.PrinterSocket;
import com.mirivo.services.printing.R;
import com.mirivo.services.printing.support.connectivity.AbstractSocket;
import com.mirivo.services.printing.support.connectivity.ConnectionListener;
import com.mirivo.services.printing.support.connectivity.GeneralException;
import com.mirivo.services.printing.support.devices.DiscoveredDevice;

import java.io.IOException;

public class WrappedBluecashSocket extends AbstractSocket {
  private final static String LOG_TAG = "WrappedBluecashSocket";
  private PrinterManager mPrinterManager;
  /**
   * Static, so a socket opened by one instance is reused by the next connect of any instance while
   * it stays non-null.
   */
  private static PrinterSocket socket = null;

  public WrappedBluecashSocket(Context context, DiscoveredDevice discoveredDevice, ConnectionListener connectionListener){
    super(context, discoveredDevice, connectionListener);
    this.context = context;
  }

  @Override
  public void connect() throws IOException {
      mPrinterManager = PrinterManager.getInstance(context);

      // A status other than 0, 1 or 2 opens nothing and falls through, leaving whatever socket is
      // already shared.
      int status = mPrinterManager.getStatus();
      // 0 = printer off, 2 = cover open / no paper, 1 = printer on
      if (status == 0) {
          Log.d(LOG_TAG, "Printer STATUS = OFF");
          socket = mPrinterManager.openPrinter();
      } else if (status == 2) {
          Log.d(LOG_TAG, "Printer cover is open ! NO_PAPER");
          throw new GeneralException(context.getString(R.string.no_paper));
      } else if (status == 1) {
          Log.d(LOG_TAG, "Printer STATUS = ON");
          // With the printer on, an already open shared socket is kept rather than reopened.
          if (socket == null) {
              socket = mPrinterManager.openPrinter();
          }
      }

    // Without a listener the failure surfaces as an exception; with one, connect returns quietly
    // and the listener gets no callback.
    if (this.socket == null) {
        if (this.listener == null){
            throw new GeneralException("Connection cannot be established");
        }
        Log.d(LOG_TAG, "Connection cannot be established");
        return;
    } else {
        in = socket.getInputStream();
        out = socket.getOutputStream();
        isConnected = true;
    }
    if(this.listener != null){
      this.listener.onConnectionEstablished(this, null);
    }
  }

  @Override
  public void disconnect() {
    if (this.socket != null) {
      try {
        this.socket.close();
      } catch (Exception e) {

      } finally {
        // Runs even when close throws, so the listener always hears of the disconnect.
        // The closed socket is dropped, so the next connect opens a new one.
        socket = null;
        isConnected = false;
        if(this.listener != null){
          this.listener.onDisconnect();
        }
      }
    }
  }
}
