/*
 * Stand-in for the host platform's part of a run: loads the data file into the store, gets the
 * service by key through ServiceFactory, calls a method with the arguments turned into its parameter
 * types, prints the result as JSON and writes the store back.
 * Usage: ServiceHost <data.json> <service key> <method> [argument ...]
 */
package host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DataStore;
import kd.taxc.tcvat.servicehelper.ServiceFactory;

public class ServiceHost {

    public static void main(String[] args) {
        try {
            System.out.println(run(args));
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.err.println(cause.getMessage() != null ? cause.getMessage() : cause.toString());
            System.exit(1);
        }
    }

    /** Runs one call and answers what it printed; a String result is printed as it is (the services answer JSON). */
    public static String run(String... args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("usage: ServiceHost <data.json> <service key> <method> [argument ...]");
        }
        DataStore.load(args[0]);
        Object service = ServiceFactory.getService(args[1]);
        Method method = null;
        for (Method candidate : service.getClass().getMethods()) {
            if (candidate.getName().equals(args[2]) && candidate.getParameterCount() == args.length - 3) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(args[1] + "." + args[2] + " with " + (args.length - 3) + " arguments");
        }
        ObjectMapper mapper = SerializationUtils.mapper();
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String arg = args[i + 3];
            values[i] = types[i] == String.class ? arg : mapper.readValue(arg, mapper.constructType(types[i]));
        }
        Object result = method.invoke(service, values);
        String printed = result instanceof String ? (String) result : mapper.writeValueAsString(result);
        DataStore.save(args[0]);
        return printed;
    }
}
