package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;

/**
 * A class to get various types of status information from a PKCS#11 library.
 * <p>
 * This class provides access to general PKCS#11 information, including token,
 * mechanism, and slot information.
 * 
 * @see PKCS11LibraryConnection
 */
public class PKCS11Information
{
  /**
   * Shared, not owned: this class never closes the connection.
   */
  private PKCS11LibraryConnection connection;


  /**
   * Constructs a PKCS11Information object.
   * 
   * @param connection the connection to a PKCS11 library.
   * 
   * @throws IllegalArgumentException if pkcs11LibraryConnection is null.
   * @throws UserFatalException if the given connection is closed.
   */
  public PKCS11Information(PKCS11LibraryConnection connection)
    throws UserFatalException
  {
    if (connection == null)
    {
      throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be "
                                       + "null");
    }

    // Openness is checked here only once. Each query below goes through getJNIPKCS11, which checks
    // again and throws UserFatalException after the connection is closed.
    if (!connection.isConnectionOpen())
    {
      throw new UserFatalException("The connection to the PKCS11 library is "
                                 + "closed");
    }

    this.connection = connection;
  }


  /**
   * Returns the general PKCS#11 information.
   *
   * @return the general PKCS#11 information.
   *
   * @throws UserFatalException if the underlying connection is closed.
   * @throws UserFatalException if there was an internal error.
   */
  public Info getInfo()
    throws UserFatalException
  {
    // Each call queries the library afresh, and nothing is cached here.
    return connection.getJNIPKCS11().getInfo();
  }


  /**
   * Returns the current slot list.
   *
   * @param SlotsWithTokensOnly if the returned list is to contain only slots
   *  with tokens
   *
   * @return the current slot list.
   *
   * @throws UserFatalException if the underlying connection is closed.
   * @throws UserFatalException if there was an internal error.
   */
  public SlotList getSlotList(boolean SlotsWithTokensOnly)
    throws UserFatalException
  {
    // With true, slots that have no token present are left out.
    return connection.getJNIPKCS11().getSlotList(SlotsWithTokensOnly);
  }


  /**
   * Returns the slot information for a given slot.
   * 
   * @param slotID the id of the desired slot information.
   *
   * @return the slot information for the slotID.
   *
   * @throws UserFatalException if the underlying connection is closed.
   * @throws UserFatalException if there was an internal error.
   */
  public SlotInfo getSlotInfo(long slotID)
    throws UserFatalException
  {
    return connection.getJNIPKCS11().getSlotInfo(slotID);
  }


  /**
   * Returns the current token information for a given slot.
   * 
   * @param slotID the id of the desired token information.
   *
   * @return the token information for the slotID.
   *
   * @throws UserFatalException if the underlying connection is closed.
   * @throws UserFatalException if there was an internal error.
   */
  public TokenInfo getTokenInfo(long slotID)
    throws UserFatalException
  {
    // Token details can change between calls as tokens are inserted or removed, so a returned
    // object reflects only the moment of the call.
    return connection.getJNIPKCS11().getTokenInfo(slotID);
  }


  /**
   * Returns the session information for a given session.
   * 
   * @param sessionHandle the handle of the session for which the session information 
   * is desired.
   *
   * @return the session information for the sessionHandle.
   *
   * @throws UserFatalException if the underlying connection is closed.
   * @throws UserFatalException if there was an internal error.
   */
  public SessionInfo getSessionInfo(long sessionHandle)
    throws UserFatalException
  {
    return connection.getJNIPKCS11().getSessionInfo(sessionHandle);
  }
  
  
  /**
   * Returns the mechanism list for a specific token.
   *
   * @param slotID the slot id of the token for which the mechanism list is desired
   *
   * @return the mechanism list for a specific token.
   *
   * @throws UserFatalException if the underlying connection is closed.
   * @throws UserFatalException if there was an internal error.
   */
  public MechanismList getMechanismList(long slotID)
    throws UserFatalException
  {
    return connection.getJNIPKCS11().getMechanismList(slotID);
  }
  
  
  /**
   * Returns information about a specific mechanism supported by a specific token.
   *
   * @param slotID the slot id of the token for which the mechanism information
   * is desired
   *
   * @param mechanismType the mechanism number of the mechanism to be examined
   *
   * @return the mechanism information for a given mechanism.
   *
   * @throws UserFatalException if the underlying connection is closed.
   * @throws UserFatalException if there was an internal error.
   */
  public MechanismInfo getMechanismInfo(long slotID,
                                        long mechanismType)
    throws UserFatalException
  {
    return connection.getJNIPKCS11().getMechanismInfo(slotID, mechanismType);
  }
}
