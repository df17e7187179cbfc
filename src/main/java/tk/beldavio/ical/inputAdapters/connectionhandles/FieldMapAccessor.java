/*
 * Reads a reflected field from the object given as the first argument and returns it cast to Map,
 * implementing SSLSessionReuseFTPSClient's ConstructorInvoker interface.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import java.lang.reflect.Field;
import java.util.Map;

class FieldMapAccessor implements SSLSessionReuseFTPSClient.ConstructorInvoker<Map> {

    private final SSLSessionReuseFTPSClient outer;
    private final Field field;

    FieldMapAccessor(SSLSessionReuseFTPSClient outer, Field field) {
        this.outer = outer;
        this.field = field;
    }

    @Override
    public Map invoke(Object... args) throws IllegalAccessException {
        // Throws IllegalAccessException if the field is not accessible.
        return (Map) field.get(args[0]);
    }
}
