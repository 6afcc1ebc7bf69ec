/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.communication.UXKeys): only the members this app calls. */
package dji.ux.beta.core.communication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of UX keys: a key class declares its keys as annotated String constants.
 */
public class UXKeys {
    private static final Map<String, UXKey> keys = new ConcurrentHashMap<>();

    protected UXKeys() {
    }

    public static void addNewKeyClass(Class<? extends UXKeys> keyClass) {
        for (Field field : keyClass.getFields()) {
            UXParamKey param = field.getAnnotation(UXParamKey.class);
            if (param == null || !Modifier.isStatic(field.getModifiers()) || field.getType() != String.class) continue;
            try {
                String name = (String) field.get(null);
                keys.putIfAbsent(name, new UXKey(name, param.type(), param.updateType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The registered key of that name, or null.
     */
    public static UXKey create(String keyName) {
        return keys.get(keyName);
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface UXParamKey {
        Class<?> type();

        UpdateType updateType();
    }

    public enum UpdateType { ON_CHANGE, ON_EVENT }
}
