/*
 * Binding callbacks that hand the float window service to the interceptor. The binder cast only
 * works for a service in the same process. After a disconnect the flag is cleared but the service
 * reference is kept, so callers must check serviceBound first.
 */
package com.xj.gamesir.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.xj.gamesir.sdk.bluetooth.LogUtil;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;

final class InterceptorServiceConnection implements ServiceConnection {

	private InputInterceptor interceptor;

	InterceptorServiceConnection(InputInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		interceptor.floatWindowService = ((FloatWindowService.MyBinder) service)
				.getService();
		interceptor.serviceBound = true;
		LogUtil.d("GamesirListener", "FloatWindowService onServiceConnected");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		interceptor.serviceBound = false;
		LogUtil.e("GamesirListener", "FloatWindowService onServiceDisconnected");
	}

}
