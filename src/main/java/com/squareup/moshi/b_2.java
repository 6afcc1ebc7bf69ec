package com.squareup.moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public final class b_2 extends JsonAdapter<Object> {
  public static final JsonAdapter.Factory c = new JsonAdapter.Factory() {
    @Nullable @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations,
        Moshi moshi) {
      Type elementType = Types.arrayComponentType(type);
      if (elementType == null) return null;
      // Returns null for any annotated type, leaving those to other factories.
      if (!annotations.isEmpty()) return null;

      Class<?> elementClass = Types.getRawType(elementType);
      JsonAdapter<Object> elementAdapter = moshi.adapter(elementType);
      return new b_2(elementClass, elementAdapter).nullSafe();
    }
  };

  public final Class<?> a;
  public final JsonAdapter<Object> b;

  public b_2(Class<?> componentType, JsonAdapter<Object> elementAdapter) {
    this.a = componentType;
    this.b = elementAdapter;
  }

  @Override public Object fromJson(JsonReader reader) throws IOException {
    // Elements go into a list first because the count is unknown until reading ends.
    List<Object> list = new ArrayList<>();
    reader.beginArray();
    while (reader.hasNext()) {
      list.add(b.fromJson(reader));
    }
    reader.endArray();

    // Uses the component class, so primitive element types yield primitive arrays, with Array.set
    // unboxing.
    Object array = Array.newInstance(a, list.size());
    for (int i = 0; i < list.size(); i++) {
      Array.set(array, i, list.get(i));
    }
    return array;
  }

  @Override public void toJson(JsonWriter writer, Object value)
      throws IOException {
    writer.beginArray();
    // Array.getLength and Array.get handle primitive arrays too, boxing each element before it is
    // written.
    for (int i = 0, size = Array.getLength(value); i < size; i++) {
      b.toJson(writer, Array.get(value, i));
    }
    writer.endArray();
  }

  @Override public String toString() {
    return b + ".array()";
  }
}
