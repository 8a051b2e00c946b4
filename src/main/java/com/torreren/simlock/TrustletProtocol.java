/*
 * Runs a request/response exchange between native request builders and the unlock server. A native
 * call builds the first request, and runProtocol posts it through the SecureHttpClient. It then
 * hands each reply to native processResponse, which yields the next request, and stops when none
 * comes back. Along the way it reads an unlock end time from one response type into mLockedUntil,
 * keeps a user message from replies starting with '<', and latches a reboot flag set by the native
 * side. The public unlock and registration calls all feed this loop, and the getters expose the
 * state it leaves on the instance.
 */
package com.torreren.simlock;

import android.content.SharedPreferences;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class TrustletProtocol implements SimLockApi
{
  /**
   * Turns the seconds offset read from the response into milliseconds for mLockedUntil.
   */
  private final static int MILLS_PER_SECOND = 1000;
  
  private static final String TAG = TrustletProtocol.class.getName();
  /**
   * Set only when the static initializer loads the library. The constructor refuses to build an
   * instance otherwise, so the instance methods that call native code are only reachable after a
   * successful load.
   */
  private static boolean mSimLockJniLoaded = false;

  /**
   * Unlock type codes passed by unlock() as the int argument of createUnlockRequest.
   */
  private static final int UNLOCK_REQUEST_RESERVED   = 0;
  private static final int UNLOCK_REQUEST_TEMPORARY  = 1;
  private static final int UNLOCK_REQUEST_PERMANENT  = 2;
  private static final int UNLOCK_REQUEST_PARTIAL    = 3;
  private static final int UNLOCK_REQUEST_FIXME      = 4;

  private static final int HMAC_SIZE_BYTES      = 32;
  private static final int MAC_SIZE_BYTES       = 32;
  private static final int SIGNATURE_SIZE_BYTES = 256;
  private static final int IMEI_SIZE_BYTES      = 16;
  private static final int START_TIME_SIZE_BYTES= 8;
  private static final int END_TIME_SIZE_BYTES  = 4;
  
  private static final int SIMLOCK_SETTINGS_LENGTH_BYTES = 4;
  private static final int SIMLOCK_SETTINGS_VERSION_MAJOR_OFFSET = 0;
  /**
   * The minor version follows the two-byte major version inside the settings block, so it sits at
   * offset 2.
   */
  private static final int SIMLOCK_SETTINGS_VERSION_MINOR_OFFSET = 2 + SIMLOCK_SETTINGS_VERSION_MAJOR_OFFSET;
  /**
   * Offset of the two-byte message length, which runProtocol uses as the base for finding the
   * expiry fields.
   */
  private static final int RESPONSE_MESSAGE_LENGTH_OFFSET = 2;
  /**
   * Fixed position of the four-byte server-error length: 2 + 4 + 4 + 2 = 12 bytes into the
   * response.
   */
  private static final int SERVER_ERROR_MESSAGE_LENGTH_OFFSET = 
      SIMLOCK_SETTINGS_VERSION_MINOR_OFFSET + 4 + SIMLOCK_SETTINGS_LENGTH_BYTES + 2;
  /**
   * The server-error text starts right after its four-byte length field (12 + 4 = 16).
   */
  private static final int SERVER_ERROR_MESSAGE_OFFSET = 16;
  
 
  /*
   * values used by Trustlet message parcer 
   */
  private static final int EXPIRY_TIME_OFFSET_BYTES = 332;

  /**
   * A load failure is logged instead of thrown, so the class still initializes and the constructor
   * reports the problem later.
   */
  static 
  {
    try
    {
      System.loadLibrary("simlockjni");
      mSimLockJniLoaded = true;
    }
    catch (UnsatisfiedLinkError ule)
    {
      DebugLog.debug(TAG, "Cannot load simlockjni library!");
    }
  }
  
  // Native methods
  private static native byte[] createAttestationRequest(byte[] aImeiNumber);
  private static native byte[] createRegisterKeyRequest(byte[] aImeiNumber);
  private static native byte[] createUnlockRequest(byte[] aImsi, int aUnlockType);
  /**
   * processResponse returns the next request to post, or null to end the exchange, and may set the
   * first byte of aRequiresReboot to non-zero.
   */
  private static native byte[] processResponse(byte[] aResponse, byte[] aRequiresReboot);
  private static native void requestSLBReset();
  /**
   * First byte of a response whose layout carries the unlock end time; runProtocol parses only
   * these.
   */
  private static final byte UNLOCK_SERVER_RESPONSE_TYPE = 0x28;

  /**
   * Once any exchange reports a reboot, this stays true for the life of the instance.
   */
  private boolean mRebootRequired = false;
  private boolean mUseAttestation = true;
  private String serverMessage;
  /**
   * Absolute unlock end in milliseconds. temporaryUnlock clears it first, so 0 there means no end
   * time was parsed.
   */
  private long mLockedUntil;
  
  /**
   * Http client for communicating with backend server.
   */
  private SecureHttpClient mHttp;
  
  public static final String SERVER_URL = "https://unlock.carrier.example/unlock/unlock";

  /**
   * Throwing here turns a missing native library into a construction failure rather than an
   * UnsatisfiedLinkError on the first native call.
   */
  public TrustletProtocol(SecureHttpClient aHttpClient, SharedPreferences aSharedPrefs)
  {
    mHttp = aHttpClient;
    if (!mSimLockJniLoaded)
    {
      throw new ExceptionInInitializerError();
    }
  }
  
  /**
   * Each round posts the request, may parse the end time, lets native code turn the reply into the
   * next request, then checks for a user message and the reboot flag. Exceptions from post
   * propagate unchanged. A response needs at least 16 bytes (12 + 4) before any field is read.
   */
  private void runProtocol(byte[] aRequest) throws SimLockException
  {
    byte[] responseData = null;
    byte[] requestData = aRequest;
    // One-byte out parameter shared with native processResponse across all rounds and never reset.
    byte[] requiresReboot = new byte[1];
    requiresReboot[0] = 0x00;
    int lenOfMessage=0;
    while (requestData != null)
    {
      // Send the request.
      responseData = mHttp.post(requestData);
      
      //
      // Retrieve the "lock until" date-time from the server's response.
      //
      if (responseData != null && responseData.length > 0 && responseData[0] == UNLOCK_SERVER_RESPONSE_TYPE
          && fitsIn(responseData, SERVER_ERROR_MESSAGE_LENGTH_OFFSET, 4))
      {
          // Absolute gets leave the buffer position at 0 until the expiry read moves it.
          ByteBuffer byteBuffer = ByteBuffer.wrap(responseData);
          byteBuffer.order(ByteOrder.BIG_ENDIAN);
          
          // getShort sign-extends, so a length above 32767 turns negative and pushes expiryOffset
          // below zero, which fitsIn then rejects.
          lenOfMessage = byteBuffer.getShort(RESPONSE_MESSAGE_LENGTH_OFFSET);
          DebugLog.debug(TAG, "lenOfMessage: " + lenOfMessage);
          
          int lenOfServerError = byteBuffer.getInt(SERVER_ERROR_MESSAGE_LENGTH_OFFSET);
          DebugLog.debug(TAG, "lenOfServerError: " + lenOfServerError);
          
          // Computed in long so a huge or negative server-error length cannot wrap int arithmetic
          // before the bounds check. Example: a length of 10 gives 16 + 10 + 4 + 2 = 32.
          long minVersionOffset = (long) SERVER_ERROR_MESSAGE_OFFSET + lenOfServerError + 
              SIMLOCK_SETTINGS_LENGTH_BYTES + SIMLOCK_SETTINGS_VERSION_MINOR_OFFSET;
          if (fitsIn(responseData, minVersionOffset, 2))
          {
            short minVersion = byteBuffer.getShort((int) minVersionOffset);
            DebugLog.debug(TAG, "minVersion: " + minVersion);
            
            int expiryOffset;
            // Example: lenOfMessage 400 puts the expiry at 400 - 332 = 68 for minor version 0, or
            // 52 for any other version.
            if (minVersion == 0) {
              expiryOffset = lenOfMessage - EXPIRY_TIME_OFFSET_BYTES;
            } else {
              expiryOffset = lenOfMessage - EXPIRY_TIME_OFFSET_BYTES - 16;
            }

            // Needs 12 bytes: an 8-byte end value followed by a 4-byte seconds offset.
            if (fitsIn(responseData, expiryOffset, START_TIME_SIZE_BYTES + END_TIME_SIZE_BYTES))
            {
              ((Buffer) byteBuffer).position(expiryOffset);

              // Read the unlock end time and its offset in seconds.
              long unlockEndVal = byteBuffer.getLong();
              long unlockEndOffsetSeconds = byteBuffer.getInt();

              DebugLog.debug(TAG, "Extracted unlock ending time (milliseconds): " + unlockEndVal + " + " + unlockEndOffsetSeconds + " seconds");
              
              // Both operands are long, so the multiply cannot overflow int. Example: 1,000,000 ms
              // plus 60 s gives 1,060,000.
              mLockedUntil = unlockEndVal + unlockEndOffsetSeconds*MILLS_PER_SECOND;
            }
            else
            {
              DebugLog.error(TAG, "runProtocol: unlock ending time lies outside the response");
            }
          }
          else
          {
            DebugLog.error(TAG, "runProtocol: settings version lies outside the response");
          }
      }

      // Process response and get new request.
      DebugLog.debug(TAG, "runProtocol: processing the response...");
      // Runs for every response, parsed or not, and a null reply is passed on too. A null return
      // ends the while loop.
      requestData = processResponse(responseData, requiresReboot);
      if (requestData == null)
      {
        DebugLog.error(TAG, "runProtocol: processResponse returned null!");
      }
      
      // A response starting with '<' carries a message to be shown to the user.
      if (responseData != null && responseData.length > 0 && responseData[0] == 0x3c && requestData != null) {
    	  // The returned bytes are reused as the message text, and the request is cleared so
    	  // nothing more is posted. serverMessage keeps its earlier value across replies that are
    	  // not messages.
    	  serverMessage = new String( requestData, Charset.forName("UTF-8") );
    	  requestData = null;
      }
      DebugLog.debug(TAG, "Server message: " + serverMessage);
      
      if (requiresReboot[0] != 0)
      {
        mRebootRequired = true;
      }
      
      DebugLog.debug(TAG, "Need to reboot? " + mRebootRequired);
    }
  }

  /**
   * Negative offsets fail, and the long sum avoids int overflow. Example: length 20, offset 12,
   * size 4 gives 16 <= 20, so true.
   */
  private static boolean fitsIn(byte[] aData, long aOffset, int aSize)
  {
    return aOffset >= 0 && aOffset + aSize <= aData.length;
  }

  /**
   * Runs the unlock protocol.
   *
   * @param aImsi IMSI parsed from the SIM card
   * @param aUnlockType Temporary, permanent or partial unlock.
   */
  private void unlock(int aUnlockType, String aImsi) throws SimLockException
  {
    DebugLog.debug(TAG, "onUnlock called, with unlock type of " + aUnlockType);
    DebugLog.debug(TAG, "Using IMSI: " + aImsi);

    // A null IMSI reaches native code as null; getBytes uses the platform default charset.
    byte[] requestData = createUnlockRequest(aImsi != null ? aImsi.getBytes() : null, aUnlockType);
    runProtocol(requestData);
    DebugLog.debug(TAG, "Succesfully ran the unlock protocol");
  }
  
  @Override
  public String getServerMessage()
  {
    return serverMessage;
  }
  
  public boolean isRebootRequired()
  {
    return mRebootRequired;
  }

  @Override
  public void partialUnlock(String aImsi) throws SimLockException
  {
    unlock(UNLOCK_REQUEST_PARTIAL, aImsi);
  }

  @Override
  public void permanentUnlock(String aImsi) throws SimLockException
  {
    unlock(UNLOCK_REQUEST_PERMANENT, aImsi);
  }

  @Override
  public void registerKey(String aImei) throws SimLockException
  {
    DebugLog.debug(TAG, "Using IMEI: " + aImei);
    if (mUseAttestation)
    {
      // The IMEI goes into an attestation request, and its whole exchange must finish before this
      // returns.
      byte[] requestData = createAttestationRequest(aImei != null ? aImei.getBytes() : null);
      runProtocol(requestData);
    }
    DebugLog.debug(TAG, "Succesfully registered the key");
  }

  @Override
  public void resetSLB()
  {
    DebugLog.debug(TAG, "SLB reset not available");
  }

  @Override
  public long temporaryUnlock(String aImsi) throws SimLockException
  {
    // Reset before the run so a response without the end-time fields returns 0, not a value left
    // from an earlier call.
    mLockedUntil = 0;
    unlock(UNLOCK_REQUEST_TEMPORARY, aImsi);
    DebugLog.debug(TAG, "temporaryUnlock: until: " + mLockedUntil);
    return mLockedUntil;
  }

}
