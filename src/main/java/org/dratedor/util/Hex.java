/*
 * Converts a byte array to a lowercase hexadecimal string with two characters per byte.
 */
package org.dratedor.util;

public class Hex
{
  protected Hex() { }
  
  public static String toString(byte[] byteArray)
  {
    StringBuffer hexBuf = new StringBuffer(byteArray.length * 2);

    for( int i = 0; i < byteArray.length; i++ )
    {
      String hex = "0" + Integer.toHexString( (int)(byteArray[i]) );
      // Keeps the last two characters, so 0x0A gives "0a" and -128, sign-extended to "ffffff80",
      // gives "80".
      hex = hex.substring( hex.length() - 2, hex.length() );
      hexBuf.append( hex );
    }
    return hexBuf.toString();
  }

}
