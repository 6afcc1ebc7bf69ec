package com.squareup.moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public final class b_2 extends h_2<Object> {
  public static final h_2.e_2 c = new h_2.e_2() {
    @Nullable @Override
    public h_2<?> a(Type type, Set<? extends Annotation> annotations,
        s_2 moshi) {
      Type elementType = x_2.a(type);
      if (elementType == null) return null;
      // Returns null for any annotated type, leaving those to other factories.
      if (!annotations.isEmpty()) return null;

      Class<?> elementClass = x_2.j(elementType);
      h_2<Object> elementAdapter = moshi.d(elementType);
      return new b_2(elementClass, elementAdapter).j();
    }
  };

  public final Class<?> a;
  public final h_2<Object> b;

  public b_2(Class<?> componentType, h_2<Object> elementAdapter) {
    this.a = componentType;
    this.b = elementAdapter;
  }

  @Override public Object b(JsonReader reader) throws IOException {
    // Elements go into a list first because the count is unknown until reading ends.
    List<Object> list = new ArrayList<>();
    reader.a();
    while (reader.i()) {
      list.add(b.b(reader));
    }
    reader.d();

    // Uses the component class, so primitive element types yield primitive arrays, with Array.set
    // unboxing.
    Object array = Array.newInstance(a, list.size());
    for (int i = 0; i < list.size(); i++) {
      Array.set(array, i, list.get(i));
    }
    return array;
  }

  @Override public void m(q_2 writer, Object value)
      throws IOException {
    writer.a();
    // Array.getLength and Array.get handle primitive arrays too, boxing each element before it is
    // written.
    for (int i = 0, size = Array.getLength(value); i < size; i++) {
      b.m(writer, Array.get(value, i));
    }
    writer.f();
  }

  @Override public String toString() {
    return b + ".array()";
  }
}
