/*
 * Sends one payment request through a VanClient connection on a background AsyncTask and reports
 * the outcome to a PaymentCallback. A configure method sets the command code, endpoint and request
 * bytes, setPayload optionally switches sign mode, and showProgress optionally creates a dialog
 * before start is called. The task calls connection.execute() off the main thread, and its result
 * is handled on the main thread, dismissing the dialog first. The dialog's expiry listener cancels
 * a running task and reports code -96; close clears the dialog and resets the connection.
 */
package app.payment2;

import android.content.Context;
import android.os.AsyncTask;

import app.payment3.ProgressDialog2;
import app.cardreader.RealmDataFixer;
import kr.co.welbenia.andagent.inapp.InAppActivity;
import kr.co.welbenia.lib.VanClient;

public class PaymentProcessor
{
  private final PaymentCallback callback;
  private final Context context;
  /**
   * Shared by the configure methods, setPayload and the background task, which reads its
   * responseData after execute.
   */
  VanClient connection;
  /**
   * Null when no dialog exists; startRequest shows it only if it was created beforehand.
   */
  ProgressDialog2 progressDialog;
  private RequestTask requestTask;
  /**
   * cancel(true) on a running AsyncTask keeps onPostExecute from running, so only this -96 error
   * is reported in that case; the error is sent even if the task was not running.
   */
  private final ProgressDialog2.CancelCallback timeoutListener = new ProgressDialog2.CancelCallback()
  {
    @Override
    public void onExpired()
    {
      if (requestTask.getStatus() == AsyncTask.Status.RUNNING)
        requestTask.cancel( true );
      callback.onError( -96, "거래내역 확인요망[TIMEOUT]." );
    }
  };

  /**
   * Resets the new connection before any configure call writes its fields.
   */
  public PaymentProcessor( PaymentCallback paramPaymentCallback, Context paramContext )
  {
    this.callback = paramPaymentCallback;
    this.context = paramContext;
    this.connection = new VanClient( this.context );
    this.connection.reset();
  }

  /**
   * The null check makes a second call a no-op; clearing the field stops later startRequest calls
   * from reshowing this dialog.
   */
  private void dismissProgress()
  {
    if ( this.progressDialog != null )
    {
      this.progressDialog.cancelTimer();
    }
    this.progressDialog = null;
  }

  public void start()
  {
    startRequest( false );
  }

  /**
   * Passing true skips showing the dialog; a new RequestTask is made each call because an
   * AsyncTask instance can execute only once, and THREAD_POOL_EXECUTOR lets it run in parallel
   * with other tasks.
   */
  public void startRequest( boolean paramBoolean )
  {
    if ( ( this.progressDialog != null ) && ( !paramBoolean ) )
    {
      this.progressDialog.setupAndShow();
    }
    this.requestTask = new RequestTask();
    this.requestTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new Void[ 0 ] );
  }

  /**
   * Keeps the same connection object, so later configure and start calls reuse it.
   */
  public void close()
  {
    dismissProgress();
    this.connection.reset();
  }

  public void showProgress( Context paramContext )
  {
    showProgressWithMessage( paramContext, "결제 진행 중..." );
  }

  /**
   * Replaces any existing dialog, cancelling the old timer only if it is showing; the new one gets
   * timeoutListener and InAppActivity.serverTimeout, and startRequest calls setupAndShow on it.
   */
  public void showProgressWithMessage( Context paramContext, String paramString )
  {
    if ( ( this.progressDialog != null ) && ( this.progressDialog.isShowing() ) )
    {
      this.progressDialog.cancelTimer();
    }
    this.progressDialog = new ProgressDialog2( paramContext, this.timeoutListener, paramString, InAppActivity.serverTimeout );
  }

  /**
   * Host str depends on debug mode, while codes 9 and 2 use fixed hosts; e.g. code 7 gives
   * protocol 2 on port 60001, and an unlisted code such as 3 gives protocol 1 on port 60201.
   */
  public void configureConnection( int paramInt, byte[] paramArrayOfByte, int paramInt2 )
  {
    this.connection.commandCode = paramInt;
    this.connection.merchantKey = "000000";
    String str;
    if ( RealmDataFixer.isDebugMode() )
    {
      str = "203.0.113.97";
    }
    else
    {
      str = "203.0.113.63";
    }
    switch ( paramInt )
    {
      case 9:
        this.connection.protocol = 1;
        this.connection.host = "203.0.113.97";
        this.connection.port = 60209;
        break;
      case 2:
        this.connection.protocol = 1;
        this.connection.host = "203.0.113.63";
        this.connection.port = 60100;
        break;
      case 4:
        this.connection.protocol = 1;
        this.connection.host = str;
        this.connection.port = 60202;
        break;
      case 7:
        this.connection.protocol = 2;
        this.connection.host = str;
        this.connection.port = 60001;
        break;
      case 8:
        this.connection.protocol = 1;
        this.connection.host = str;
        this.connection.port = 60110;
        break;
      default:
        this.connection.protocol = 1;
        this.connection.host =  str;
        this.connection.port = 60201;
    }
    this.connection.requestData = paramArrayOfByte;
    this.connection.requestLength = paramInt2;
  }

  /**
   * Protocol is overridden even on the fallback path; e.g. host "  " with port 9000 still falls
   * back to the port 60208 host.
   */
  public void configureWithPriority( int paramInt1, byte[] paramArrayOfByte, int paramInt2, int paramInt3, String paramString, int paramInt4 )
  {
    configureConnection( paramInt1, paramArrayOfByte, paramInt2 );
    this.connection.protocol = paramInt3;
    if ( ( paramString == null ) || ( paramString.trim().length() <= 0 ) || ( paramInt4 == 0 ) )
    {
      this.connection.host = "203.0.113.97";
      this.connection.port = 60208;
      return;
    }
    this.connection.host = paramString;
    this.connection.port = paramInt4;
  }

  /**
   * Same endpoint rule as configureWithPriority but keeps the protocol chosen by command code.
   */
  public void configureWithEndpoint( int paramInt1, byte[] paramArrayOfByte, int paramInt2, String paramString, int paramInt3 )
  {
    configureConnection( paramInt1, paramArrayOfByte, paramInt2 );
    if ( ( paramString == null ) || ( paramString.trim().length() <= 0 ) || ( paramInt3 == 0 ) )
    {
      this.connection.host = "203.0.113.97";
      this.connection.port = 60208;
      return;
    }
    this.connection.host = paramString;
    this.connection.port = paramInt3;
  }

  /**
   * A null argument throws at length(); resetState returns sign mode to 1.
   */
  public void setPayload( String paramString )
  {
    this.connection.signMode = 4;
    this.connection.serviceKey = paramString;
    this.connection.encryptedLength = paramString.length();
  }

  public void resetState()
  {
    this.connection.signMode = 1;
  }

  public class RequestTask extends AsyncTask
  {
    public RequestTask()
    {
    }

    /**
     * Runs on the background thread through doInBackground; the int result is boxed to pass to
     * onPostExecute.
     */
    protected Integer sendRequest( Void... paramVarArgs )
    {
      return Integer.valueOf( PaymentProcessor.this.connection.execute() );
    }

    /**
     * Runs on the main thread; e.g. result 0 delivers responseData, while -1 gives onError(-1,
     * VanClient.getResultMessage(-1)).
     */
    protected void handleResult( Integer paramInteger )
    {
      PaymentProcessor.this.dismissProgress();
      if ( paramInteger.intValue() == 0 )
      {
        PaymentProcessor.this.callback.onSuccess( PaymentProcessor.this.connection.responseData );
        return;
      }
      PaymentProcessor.this.callback.onError( paramInteger.intValue(), VanClient.getResultMessage( paramInteger.intValue() ) );
    }

    @Override
    protected Object doInBackground( Object[] params )
    {
      return sendRequest( (Void[]) params );
    }

    @Override
    protected void onPostExecute( Object result )
    {
      handleResult( (Integer) result );
    }
  }
}
