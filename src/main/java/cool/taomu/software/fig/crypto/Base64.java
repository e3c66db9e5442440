/*
 * Wraps a byte array and encodes it with the JDK's standard Base64 encoder, returning new bytes.
 */
package cool.taomu.software.fig.crypto;

/**
 * Standard Base64 encoding of the bytes it is given.
 */
@SuppressWarnings("all")
public class Base64 {
  private final byte[] data;
  
  public Base64(final byte[] data) {
    this.data = data;
  }
  
  public byte[] encode() {
    return java.util.Base64.getEncoder().encode(this.data);
  }
}
