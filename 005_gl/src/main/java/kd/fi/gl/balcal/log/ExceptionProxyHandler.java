/*
 * Invocation handler for a dynamic proxy that forwards each call to the wrapped target only while
 * the balance change-log switch is on. Any failure is logged and not rethrown. When the switch is
 * off or the call failed, a method whose declared return type is exactly Map gets an empty
 * HashMap, and every other method gets null.
 */
package kd.fi.gl.balcal.log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.LogFactory;
import kd.fi.gl.configuration.BalanceConfiguration;

public class ExceptionProxyHandler implements InvocationHandler {
    private final Object target;

    public ExceptionProxyHandler(Object target) {
        super();
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (BalanceConfiguration.ENABLE_BAL_CHANGE_LOG.getBoolean()) {
            try {
                return method.invoke(target, args);
            } catch (Throwable e) {
                LogFactory.getLog(ExceptionProxyHandler.class).error(e);
            }
        }
        if (method.getReturnType().equals(Map.class))
            return new HashMap<Object, Object>();
        return null;
    }
}
