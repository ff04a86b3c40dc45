/*
 * Supplies the body of u's abstract method a: it moves a reader's cached state field i from one
 * code to a paired code, computing the field first when it is unset, and fails with an assembled
 * message for any other code.
 */
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.a.h;
import com.google.gson.jpush.internal.u;

final class InternalAccess
  extends u
{
  private static final String[] parts = {
    decode(""),
    decode(""),
    decode(""),
    decode("")
  };

  // Stored strings are XOR-encoded with a repeating five-value key.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    // XOR with the same key at each position is its own inverse, so one pass both encodes and
    // decodes.
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 84;
          break;
        case 1:
          key = 111;
          break;
        case 2:
          key = 27;
          break;
        case 3:
          key = 11;
          break;
        default:
          key = 63;
          break;
      }
      chars[index] = (char) (key ^ chars[index]);
    }
    return new String(chars).intern();
  }
  
  @Override
  public final void a(a reader)
  {
    if ((reader instanceof h))
    {
      ((h)reader).o();
      return;
    }
    int i = reader.i;
    // Zero means no state is cached yet, so it is computed before being checked.
    if (i == 0) {
      i = a.access$4300(reader);
    }
    // Only 13, 12 and 14 are accepted, and they are mapped to 9, 8 and 10 respectively.
    if (i == 13)
    {
      reader.i = 9;
      return;
    }
    if (i == 12)
    {
      reader.i = 8;
      return;
    }
    if (i == 14)
    {
      reader.i = 10;
      return;
    }
    throw new IllegalStateException(parts[1] + reader.f() + parts[0] + a.access$4400(reader) + parts[2] + reader.u() + parts[3] + reader.q());
  }
}
