/*
 * Serves as a dynamic-proxy listener for any listener interface and logs each call it gets as one
 * text line, which tests then compare with an expected list.
 */
package com.renberix.mimo;

import android.view.View;

import com.renberix.sdk.TBVivaError;
import com.renberix.sdk.models.AdInfo;
import com.renberix.sdk.reward.TBVivaRewardInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Records the calls a listener gets as "method arg…" (errors by message, rewards by validity). */
final class Calls implements InvocationHandler {
    final List<String> log = new ArrayList<>();

    <T> T listener(Class<T> type) {
        // Each proxy made here routes every interface method to invoke below and writes into this
        // one log.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Object's own methods are answered without logging: equality by identity, an identity
        // hash, and a fixed name for toString.
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == args[0]
                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "Calls";
        }
        StringBuilder call = new StringBuilder(method.getName());
        // A call without parameters has null args, so only the method name is logged.
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof TBVivaError) {
                call.append(' ').append(((TBVivaError) arg).getMessage());
            } else if (arg instanceof TBVivaRewardInfo) {
                call.append(' ').append(((TBVivaRewardInfo) arg).isReward());
            } else if (!(arg instanceof AdInfo) && !(arg instanceof View)) {
                call.append(' ').append(arg);
            }
        }
        log.add(call.toString());
        return null;
    }
}
