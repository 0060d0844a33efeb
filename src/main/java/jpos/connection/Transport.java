/*
 * Declares the Transport interface, whose only member is an eight-byte constant.
 */
package jpos.connection;

public interface Transport
{
  public static final byte[] SIGNATURE_BYTES = { -128, 127, -128, -120, 127, -126, -121, 127 };
}
