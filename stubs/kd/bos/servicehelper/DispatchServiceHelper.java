// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: calls a business
// service of another app; the apps' services are the replacements in kd.bos.stub.service.<app>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... args) {
        // This stub leaves cloudId unused. It finds the service class by appId and serviceName
        // alone and calls the first public method with that name and argument count, on a new
        // instance each time. The platform uses cloudId and appId to route the call to the other
        // app.
        String className = "kd.bos.stub.service." + appId + "." + serviceName;
        try {
            Class<?> serviceClass = Class.forName(className);
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(serviceClass.getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + className, e);
        }
        throw new IllegalStateException("no method " + methodName + " of " + className);
    }
}
