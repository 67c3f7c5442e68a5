/*
 * Binder that hands a bound client the service instance it was created with.
 */
package com.telnovik.pelican.bird.sounds;

import android.app.Service;
import android.os.Binder;

public class ServiceBinder<T extends Service> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
