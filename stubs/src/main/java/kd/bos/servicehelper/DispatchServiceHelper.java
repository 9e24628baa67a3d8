// Stand-in of the platform's service dispatch: hands a call to the stand-in's replacement of that app's service.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    /** Runs method of kd.bos.standin.service.<cloud>.<app>.<service>; an unknown service or method throws. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String cls = "kd.bos.standin.service." + cloudId + "." + appId + "." + serviceName;
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> c = Class.forName(cls);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    // Unlike the platform's remote call, this stub builds a new local instance per
                    // call and takes the first public method matching the name and argument count,
                    // ignoring the argument types.
                    return m.invoke(m.getDeclaringClass() == Object.class ? null : c.getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ClassNotFoundException e) {
            throw new KDException(new ErrorCode("bos.service.notfound", "service not found: %s/%s/%s"), cloudId, appId, serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new KDException(new ErrorCode("bos.service.method.notfound", "method %s not found in service %s/%s/%s"), methodName, cloudId, appId, serviceName);
    }
}
