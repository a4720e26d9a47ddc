/*
 * Wraps a service object in an Android Binder, so a client that binds can cast the result and call
 * the service's methods directly.
 */
package com.tallalio.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.os.Binder;

/**
 * The binder that a service's onBind returns. It hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder
{
  private final T service;

  public ServiceBinder(T service)
  {
    this.service = service;
  }

  public T getService()
  {
    return this.service;
  }
}
