/*
 * Collects a service name plus serial, type, product and version attributes at construction and
 * builds one registration listener. registerService then hands these values and a port to
 * NsdManager, and unregisterService withdraws that registration through the same listener. Results
 * of both steps arrive asynchronously in the listener, which only logs them.
 */
package com.syrirel.shaftalignment;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

//
// Publishes a TCP service to the local network using DNS-SD.
//
public class RunfNsd
{
  private String  mName;
  private String  mSerial;
  private String  mType;
  private String  mProduct;
  private String  mVersion;

  private NsdManager mNsdManager;
  private NsdManager.RegistrationListener mRegistrationListener;

  public static final String TAG = "libshaftalignmentexe.so: ===RunfNsd===";
  private Activity mActivity;

  public RunfNsd(String name, String serial, String type, String product, String version, Activity activity)
  {
    mName     = name;
    mSerial   = serial;
    mType     = type;
    mProduct  = product;
    mVersion  = version;
    mActivity = activity;

    // The listener has to exist before registerService runs, since registering and unregistering
    // both pass mRegistrationListener.
    initializeRegistrationListener();
  }

  public void registerService(int port)
  {
    // Create the NsdServiceInfo object, and populate it.
    NsdServiceInfo serviceInfo = new NsdServiceInfo();
    serviceInfo.setServiceName(mName);
    // Fixed service type under which clients browsing the network find this device; the four
    // attributes below are published as DNS-SD TXT record entries.
    serviceInfo.setServiceType("_alicomm._tcp");
    serviceInfo.setAttribute("serial", mSerial);
    serviceInfo.setAttribute("type", mType);
    serviceInfo.setAttribute("product", mProduct);
    serviceInfo.setAttribute("version", mVersion);
    serviceInfo.setPort(port);

    // The manager is kept in a field because unregisterService reuses it.
    mNsdManager = (NsdManager) mActivity.getSystemService(Context.NSD_SERVICE);
    mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
  }

  /**
   * Relies on registerService having run first, because mNsdManager is only set there.
   */
  public void unregisterService()
  {
    mNsdManager.unregisterService(mRegistrationListener);
  }

  /**
   * Builds the callbacks for registration and unregistration outcomes; each one logs the service
   * name and, on failure, the NsdManager error code as delivered.
   */
  public void initializeRegistrationListener()
  {
    mRegistrationListener = new NsdManager.RegistrationListener()
    {
      @Override
      public void onServiceRegistered(NsdServiceInfo nsdServiceInfo)
      {
        Log.d(TAG, "Service registered: " + nsdServiceInfo.getServiceName());
      }

      @Override
      public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode)
      {
        Log.d(TAG, "Registration failed! " + nsdServiceInfo.getServiceName() + " error code: " + errorCode);
      }

      @Override
      public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo)
      {
        Log.d(TAG, "Service unregistered: " + nsdServiceInfo.getServiceName());
      }

      @Override
      public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int errorCode)
      {
        Log.d(TAG, "Unregistration failed! " + nsdServiceInfo.getServiceName() + " error code: " + errorCode);
      }
    };
  }
}
