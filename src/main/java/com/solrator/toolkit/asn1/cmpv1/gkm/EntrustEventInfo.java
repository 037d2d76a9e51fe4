package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * This is the internal representation of an EntrustEventInfo ASN.1 data type<BR>
 * It's defined as follows:
 * <PRE>
 * EntrustEventInfo ::= SEQUENCE {
 *     --  The time the event was received by the Entrust system
 *     --  Uses GeneralizedTime format
 *     eventTime        [0] GeneralizedTime OPTIONAL,
 *     --  See case EntrustEventReason for a list of event reasons
 *     eventReason      [1]    EntrustEventReason OPTIONAL,
 *     --  The EnRoll server sync number
 *     csSyncNumber       [2] INTEGER,
 *     --  The state of the entity
 *     state              [3] EntrustState OPTIONAL,
 *     --  Indicator for whether EnRoll server will allow rollover of certs
 *     --  built from this DN
 *     rolloverAllowed    [4] BOOLEAN OPTIONAL,
 *     --  A sequence of new CA names
 *     newCAName          [5] SEQUENCE OF GeneralName OPTIONAL,
 *     --  The event indicator
 *     eventIndicator       [6] INTEGER
 *  }
 * </PRE>
 */
public class EntrustEventInfo implements iaik.asn1.ASN1Type {

  public final static ObjectID oid = new ObjectID
      ("2.16.840.1.114027.50.4", "entrustEventInfo");

  /**
   * Context tags of the seven fields. Decode matches components by tag, not position, so they may
   * come in any order; encode always writes them in tag order 0 to 6.
   */
  private static final byte eventTimeTag = 0;             // OPTIONAL
  private static final byte eventReasonTag = 1;           // OPTIONAL
  private static final byte csSyncNumberTag = 2;          // REQUIRED
  private static final byte stateTag = 3;              // OPTIONAL
  private static final byte rolloverAllowedTag = 4;    // OPTIONAL
  private static final byte newCANameTag = 5;  // OPTIONAL
  private static final byte eventIndicatorTag = 6;   // REQUIRED

  private java.util.Date eventTime;         // OPTIONAL
  private EntrustEventReason eventReason; // OPTIONAL
  private java.math.BigInteger csSyncNumber;   // REQUIRED
  private EntrustState state;     // OPTIONAL
  private java.lang.Boolean rolloverAllowed; // OPTIONAL
  private java.util.Vector newCAName;  // OPTIONAL
  private java.math.BigInteger eventIndicator;  // REQUIRED

  /**
   * Constructor.
   *
   * @param csSyncNumber          The EnRoll server sync number for the entity that is the subject of the Event List
   * @param eventIndicator        The event indicator
   */
  public EntrustEventInfo(java.math.BigInteger csSyncNumber,
                          java.math.BigInteger eventIndicator) {
    // Both required fields go through private setters that reject null, so an instance built here
    // can always be encoded. Optional fields stay null until set.
    this.setCsSyncNumber(csSyncNumber);
    this.setEventIndicator( eventIndicator);
  }

  /**
   * Constructor.
   *
   * @param obj                   The ASN1Object containing the ASN.1 structure to be represented
   * @exception CodingException   Thrown if the ASN.1 structure is invalid
   */
  public EntrustEventInfo(ASN1Object obj) throws CodingException {
    this.decode(obj);
  }

  /**
   * Get the date when the event occurred.
   *
   * @return              The date when the event occurred
   */
  public java.util.Date getEventTime() {
    return (this.eventTime);
  }

  /**
   * Get the reason for the event.
   *
   * @return               The reason for the event
   */
  public EntrustEventReason getEventReason() {
    return (this.eventReason);
  }

  /**
   * Get the Enroll server sync number for the entity that is the subject of the Event List.
   *
   * @return              The EnRoll server sync number
   */
  public java.math.BigInteger getCsSyncNumber() {
    return (this.csSyncNumber);
  }

  /**
   * Get the state of the entity that is the subject of the event list.
   *
   * @return              The entity state
   */
  public EntrustState getState() {
    return (this.state);
  }

  /**
   * Get the indicator for whether the EnRoll server will allow
   * rollover of certificates built from this DN.
   *
   * @return              True if EnRoll will allow rollover
   */
  public java.lang.Boolean getRolloverAllowed() {
    return (this.rolloverAllowed);
  }

  /**
   * Get the list of new CA names.
   *
   * @return              The list of new CA names
   */
  public iaik.asn1.structures.GeneralName[] getNewCAName() {
    // Null means the field is absent. The array is built fresh on each call, but the GeneralName
    // objects in it are the ones held here.
    if (this.newCAName == null)
      return(null);

    iaik.asn1.structures.GeneralName[] newnames =
    new iaik.asn1.structures.GeneralName[this.newCAName.size()];
    return((iaik.asn1.structures.GeneralName[]) this.newCAName.toArray(newnames));
  }

  /**
   * Get the event indicator.
   *
   * @return              The event indicator
   */
  public java.math.BigInteger getEventIndicator() {
    return (this.eventIndicator);
  }

  /**
   * Set the date when the event occurred.
   *
   * @param eventTime              The time when the event occurred
   */
  public void setEventTime(java.util.Date eventTime) {
    this.eventTime = eventTime;
  }

  /**
   * Set the reason for the event.
   *
   * @param eventReason              The reason for the event
   */
  public void setEventReason(EntrustEventReason eventReason) {
    this.eventReason = eventReason;
  }

  /**
   * Set the Enroll server sync number for the entity that is the
   * subject of the event list.
   *
   * @param csSyncNumber              The EnRoll server sync number
   */
  private void setCsSyncNumber(java.math.BigInteger csSyncNumber) {
    if (csSyncNumber == null)
      throw new IllegalArgumentException("'csSyncNumber' cannot be null");
    this.csSyncNumber = csSyncNumber;
  }

  /**
   * Set the state of the entity that is the subject of the event list.
   *
   * @param state The entity state
   */
  public void setState(EntrustState state) {
    this.state = state;
  }

  /**
   * Set the indicator for whether EnRoll will allow rollover
   * of certificates built from this DN.
   *
   * @param rolloverAllowed       Set to True if EnRoll will allow rollover
   */
  public void setRolloverAllowed(java.lang.Boolean rolloverAllowed) {
    this.rolloverAllowed = rolloverAllowed;
  }

  /**
   * Set the new CA names.
   *
   * @param newCAName       The new CA names
   */
  public void setNewCAName(iaik.asn1.structures.GeneralName[] newCAName) {
    if (newCAName == null)
      this.newCAName = null;
    else {
      final int len = newCAName.length;
      // An empty array is rejected because decode refuses a newCAName SEQUENCE with no names.
      // Passing null clears the field instead.
      if (len == 0)
        throw new IllegalArgumentException("'newCAName' must contain at least one component");

      // Replaces any earlier names. Each element goes through addNewCAName, so null entries are
      // skipped and each name is test-encoded.
      this.newCAName = null;
      for (int i = 0; i < len; i++)
        this.addNewCAName(newCAName[i]);
    }
  }

  /**
   * Add a new CA name.
   *
   * @param newCAName       The new CA name
   */
  public void addNewCAName(iaik.asn1.structures.GeneralName newCAName) {
    // A null name is ignored. The vector is only created when a name is added, so an absent field
    // stays null.
    if (newCAName != null) {
      try {
       // Encoding the name here makes an invalid name fail now with IllegalArgumentException, not
       // later inside toASN1Object.
       newCAName.toASN1Object();  // just test it -- will throw Exception if invalid
      } catch (Exception e) {
        throw new IllegalArgumentException("'newCANmae' is not valid: " + e.getMessage());
      }
      if (this.newCAName == null)
        this.newCAName = new java.util.Vector();
      this.newCAName.add(newCAName);
    }
  }

  /**
   * Set the event indicator.
   *
   * @param eventIndicator        The event indicator
   */
  private void setEventIndicator(java.math.BigInteger eventIndicator) {
    if (eventIndicator == null)
      throw new IllegalArgumentException("'eventIndicator' cannot be null");
    this.eventIndicator = eventIndicator;
  }

  /**
   * Decode the ASN.1 structure into this instance.
   *
   * @exception CodingException   If the input ASN.1 structure is invalid
   */
  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null)
      throw new IllegalArgumentException("'obj' cannot be null");

    // Every field is cleared first. This way a reused instance keeps nothing from an earlier
    // decode, and the duplicate checks below start from null.
    this.eventTime = null;
    this.eventReason = null;
    this.csSyncNumber = null;
    this.state = null;
    this.rolloverAllowed = null;
    this.newCAName = null;
    this.eventIndicator = null;

    CON_SPEC con_spec = null;
    iaik.asn1.GeneralizedTime gtime = null;
    try {

      SEQUENCE im;
      try {
        im = (SEQUENCE) obj;
      } catch (Exception e) {
        throw new CodingException ("must be a SEQUENCE");
      }

      int numcomponents = im.countComponents();
      // The count is the two required fields plus up to five optional ones. With only csSyncNumber
      // and eventIndicator it is 2; with all seven tags it is 7.
      if (numcomponents < 2)
        throw new CodingException ("not enough components");
      if (numcomponents > 7)
        throw new CodingException ("too many components");

      int tag;
      for (int i = 0; i < numcomponents; i++) {
        con_spec = null;
        try {
          con_spec = (CON_SPEC) im.getComponentAt(i);
        } catch (Exception e) {
          throw new CodingException ("components must be CON_SPECs");
        }

        // Each case below rejects a second component with the same tag, because its field is no
        // longer null after the first one.
        tag = con_spec.getAsnType().getTag();
        switch (tag) {
          case eventTimeTag:
            if (this.eventTime != null)
              throw new CodingException ("structure contains multiple 'eventTime' components");
            try {
              // Only GeneralizedTime is accepted. Any other time type fails the cast and is
              // reported as a coding error.
              gtime = (iaik.asn1.GeneralizedTime) con_spec.getValue();
              this.eventTime = new iaik.asn1.structures.ChoiceOfTime(gtime).getDate();
            } catch (Exception e) {
              throw new CodingException ("'eventTime' must be a GeneralizedTime");
            }
            break;
          case eventReasonTag:
            if (this.eventReason != null)
              throw new CodingException ("structure contains multiple 'eventReason' components");
            try {
              this.eventReason = new EntrustEventReason ((ASN1Object) con_spec.getValue());
            } catch (Exception e) {
              throw new CodingException ("'eventReason': " + e.getMessage());
            }
            break;
          case csSyncNumberTag:
            if (this.csSyncNumber != null)
              throw new CodingException ("structure contains multiple 'csSyncNumber' components");
            try {
              this.csSyncNumber = (java.math.BigInteger) ((INTEGER) con_spec.getValue()).getValue();
            } catch (Exception e) {
              throw new CodingException ("'csSyncNumber' must be an INTEGER");
            }
            break;
          case stateTag:
            if (this.state != null)
              throw new CodingException ("structure contains multiple 'state' components");
            try {
              this.state = new EntrustState ((ASN1Object) con_spec.getValue());
            } catch (Exception e) {
              throw new CodingException ("'state': " + e.getMessage());
            }
            break;

          case rolloverAllowedTag:
            if (this.rolloverAllowed != null)
              throw new CodingException
                  ("structure contains multiple 'rolloverAllowed' components");
            try {
              this.rolloverAllowed = (java.lang.Boolean) ((BOOLEAN) con_spec.getValue()).getValue();
            } catch (Exception e) {
              throw new CodingException ("'rolloverAllowed' must be a BOOLEAN");
            }
            break;
          case newCANameTag:
            if (this.newCAName != null)
              throw new CodingException ("structure contains multiple 'newCAName' components");
            SEQUENCE seq;
            try {
              seq = (SEQUENCE) con_spec.getValue();
            } catch (Exception e) {
              throw new CodingException
                  ("'newCAName' must be a SEQUENCE of GeneralNames");
            }
            final int numnames = seq.countComponents();
            // An empty list is rejected, which matches the rule in setNewCAName.
            if (numnames == 0)
              throw new CodingException
                  ("'newCAName' must contain at least one GeneralName");
            this.newCAName = new java.util.Vector(numnames);
            for (int j = 0; j < numnames; j++) {
              try {
                this.newCAName.add(new iaik.asn1.structures.GeneralName(seq.getComponentAt(j)));
              } catch (Exception e) {
                throw new CodingException ("'newCAName': " + e.getMessage());
              }
            }
            break;
          case eventIndicatorTag:
            if (this.eventIndicator != null)
              throw new CodingException
                  ("structure contains multiple 'eventIndicator' components");
            try {
              this.eventIndicator = (java.math.BigInteger)
                  ((INTEGER) con_spec.getValue()).getValue();
            } catch (Exception e) {
              throw new CodingException ("'eventIndicator' must be an INTEGER");
            }
            break;
          default:
            throw new CodingException ("invalid component tag '" +
                                           tag + "'");
        }
      }

      // Required fields are checked after the loop, since they may appear at any position.
      if (this.csSyncNumber == null)
        throw new CodingException ("'csSyncNumber' is a required component, but was not found");
      if (this.eventIndicator == null)
        throw new CodingException ("'eventIndicator' is a required component, but was not found");
    } catch (Exception e) {
      // Every failure, including IllegalArgumentException from nested types, comes out as
      // CodingException with this prefix. Fields decoded before the error keep their values.
      throw new CodingException ("EntrustEventInfo decode error - " + e.getMessage());
    }
  }

  /**
   * Encode the EntrustEventInfo into an ASN.1 structure.
   *
   * @return                      the ASN.1 structure
   */
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    if (this.eventTime != null) {
      final iaik.asn1.structures.ChoiceOfTime time = new iaik.asn1.structures.ChoiceOfTime(this.eventTime);
      // GeneralizedTime is forced here because decode accepts no other time encoding.
      time.setEncodingType(ASN.GeneralizedTime);
      seq.addComponent(new CON_SPEC(eventTimeTag, time.toASN1Object()));
    }
    if (this.eventReason != null)
      seq.addComponent(new CON_SPEC(eventReasonTag, this.eventReason.toASN1Object()));
    // csSyncNumber and eventIndicator are always written, even when null.
    seq.addComponent(new CON_SPEC(csSyncNumberTag, new INTEGER(this.csSyncNumber)));
    if (this.state != null)
      seq.addComponent(new CON_SPEC(stateTag, this.state.toASN1Object()));
    if (this.rolloverAllowed != null)
      seq.addComponent
        (new CON_SPEC
            (rolloverAllowedTag, new BOOLEAN (this.rolloverAllowed.booleanValue())));
    if (this.newCAName != null) {
      final SEQUENCE seq1 = new SEQUENCE();
      final int numnames = this.newCAName.size();
      for (int i = 0; i < numnames; i++) {
        try {
          seq1.addComponent(((iaik.asn1.structures.GeneralName) this.newCAName.elementAt(i)).toASN1Object());
        } catch (Exception e) {
          // toASN1Object declares no checked exception, so encoding failures are wrapped in
          // RuntimeException.
          throw new RuntimeException (e.toString());
        }
      }
      seq.addComponent(new CON_SPEC(newCANameTag, seq1));
    }
    seq.addComponent(new CON_SPEC(eventIndicatorTag,
                                  new INTEGER(this.eventIndicator)));
    return(seq);
  }

  /**
   * Convert the EntrustEventInfo into a printable structure.
   *
   * @return                      the printable structure
   */
  public String toString() {
    // Printing encodes the whole structure, so it fails in the same cases as toASN1Object.
    return(ASN1.print(this.toASN1Object()));
  }

} // class EntrustEventInfo
