/*
 * Receives a request's outcome: response bytes, or an error code with message.
 */
package app.payment2;

public abstract interface PaymentCallback
{
  public abstract void onSuccess( byte[] paramArrayOfByte );

  public abstract void onError( int paramInt, String paramString );
}
