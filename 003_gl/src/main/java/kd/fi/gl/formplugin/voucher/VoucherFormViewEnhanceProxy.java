/*
 * Wraps an IFormView in a JDK dynamic proxy that passes every call on to the original view.
 * setEnable calls are first reported to a VoucherEditControlStateRecoder: calls with two arguments
 * are recorded as header state and all other setEnable calls as entry state with a row index.
 * Exceptions are logged as warnings and rethrown, and reflection wrappers are unwrapped to the
 * underlying cause.
 */
package kd.fi.gl.formplugin.voucher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.form.IFormView;
import kd.bos.logging.LogFactory;

public class VoucherFormViewEnhanceProxy implements InvocationHandler {

    private final IFormView originView;

    private final VoucherEditControlStateRecoder stateRecoder;

    protected static IFormView getProxy(final IFormView formView, final VoucherEditControlStateRecoder stateRecoder) {
        return (IFormView) Proxy
                .newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] {IFormView.class},
                        new VoucherFormViewEnhanceProxy(formView, stateRecoder));
    }

    VoucherFormViewEnhanceProxy(IFormView originView, VoucherEditControlStateRecoder stateRecoder) {
        this.originView = originView;
        this.stateRecoder = stateRecoder;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            if (!method.getName().equals("setEnable")) {
                return method.invoke(originView, args);
            }

            // The casts depend on setEnable's parameter order, (enabled, keys) or (enabled, row,
            // keys). A mismatch raises ClassCastException, which the second catch logs and
            // rethrows.
            if (args.length == 2) {
                stateRecoder.recordHeadState((Boolean) args[0], (String[]) args[1]);
            } else {
                stateRecoder.recordEntryState((Boolean) args[0], (Integer) args[1], (String[]) args[2]);
            }
            return method.invoke(originView, args);
        } catch (InvocationTargetException e) {
            LogFactory.getLog(this.getClass()).warn(e);
            // Rethrowing the target exception means callers see the view's own exception instead
            // of the reflection wrapper.
            throw e.getTargetException();
        } catch (Exception e) {
            LogFactory.getLog(this.getClass()).warn(e);
            throw e;
        }
    }
}
