package tech.caldania.easydb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FieldUtils {

    /**
     * get the public getter of a field: getName, or isName for a boolean
     * @param c
     * @param field
     * @return
     * @throws NoSuchMethodException if the class has no such getter
     */
    public static Method getFieldGetMethod(Class c, Field field) throws NoSuchMethodException {
        String prefix = field.getType() == boolean.class ? "is" : "get";
        return c.getMethod(prefix + upperFirst(field.getName()));
    }

    /**
     * get the public setter of a field taking the field's type, null if the class has none
     * @param c
     * @param field
     * @return
     */
    public static Method getFieldSetMethod(Class c, Field field) {
        try {
            return c.getMethod("set" + upperFirst(field.getName()), field.getType());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static String upperFirst(String name) {
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }
}
