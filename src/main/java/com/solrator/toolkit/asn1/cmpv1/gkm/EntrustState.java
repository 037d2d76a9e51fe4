package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class represents the EntrustState data structure.
 *
 *<p><b>ASN.1 Definition:</b></p>
 *
 * <pre>
 * EntrustState::= ENUMERATED {
* 	added (1),
 *         activated (2),
 *         disabled (3),
 *         keyrecover (4),
 *         exporthold (5),
 *         exported (6),
 *         reserved (7),
 *         import (8),
 *         importkr (9)
 * }
 * </pre>

 */
public class EntrustState implements ASN1Type {

 /**
  * Construct an EntrustState constant.
  * <p>This constructor is used for constructing the state constants.</p>
  *
  * @param state The state this struct represents.
  * @param stateName The printable name of the state.
  */
  private EntrustState(int state, String stateName) {
     // This constructor runs only for the nine constants, during static initialization.
     // s_stateNames must stay declared above the constants: static fields initialize in textual
     // order, and a map declared later would still be null here.
     this.state = state;
     // save it in the typesafe enum table
     s_stateNames.put(new Integer(this.state), stateName);

     // Constants are not modifiable, so decode on them throws instead of changing a shared value.
     this.modifiable = false;
 }


 /**
  * Constructor accepting an Encoded EntrustState.
  *
  * @param obj The Encoded EntrustState.
  * @exception CodingException when obj could not be decoded into a EntrustState.
  */
 public EntrustState(ASN1Object obj) throws CodingException {
     // Only decoded instances are modifiable. The flag must be set before decode, which checks it.
     this.modifiable = true;
     decode(obj);
 }


 /**
  * Accessor method for state.
  *
  * @return the state this struct represents, in the range [1..9].
  */
 public int intValue() {
     return this.state;
 }

 /**
  * Mutator method for state.
  *
  * @param state The state this struct represents, in the range [1..9].
  * @exception IllegalArgumentException If state is not in the range [1..9].
  */
 private void setState(int state) {
     // The bounds come from the constants, 1 for added and 9 for importkr. For example, decoding
     // ENUMERATED 10 fails with "'state' must be in the range [1..9], found '10'".
     if (state < added.intValue() || state> importkr.intValue()) {
         throw new IllegalArgumentException("'state' must be in the range [" + added.intValue() + ".." + importkr.intValue() + "], found '" + state + "'");
     }
     this.state = state;
 }


 /**
  * Decode the passed in Encoded EntrustState.
  *
  * @param obj The Encoded object to decode.
  * @exception IllegalArgumentException If obj is null.
  * @exception CodingException If obj is not an Encoded EntrustState or contains invalid elements.
  */
 public void decode(ASN1Object obj) throws CodingException {
     // The RuntimeException for a constant is thrown outside the try, so it reaches the caller
     // unwrapped rather than as a CodingException.
     if (this.modifiable) {
         if (obj == null) {
             throw new IllegalArgumentException("'obj' cannot be null");
         }
         try {
             int state;
             try {
                 // A non-ENUMERATED object, or a value that is not an Integer, fails the cast and
                 // is reported as "must be an ENUMERATED".
                 state = ((Integer)((ENUMERATED)obj).getValue()).intValue();
             }
             catch (Exception e) {  throw new CodingException("must be an ENUMERATED"); }
             setState(state);
         }
         catch (Exception e) {
             throw new CodingException("EntrustState decode error - " + e.getMessage());
         }
     }
     else {
         throw new RuntimeException("This object is a constant, and not modifable");
     }
 } // decode

 /**
  * Encode this EntrustState into an Encoded EntrustState.
  *
  * @return A newly allocated Encoded EntrustState.
  */
 public ASN1Object toASN1Object() {
     return new ENUMERATED(this.state);
 } // toASN1Object

 /**
  * Returns a printable representation of the EntrustState data structure.
  *
  * @return The printable representation.
  */
 public String toString() {
     return ASN1.print(this.toASN1Object());
 } // toString

 /**
  * Get a printable representation of the state for tracing.
  */
 public String toMessageString() {
     // Every state from 1 to 9 is registered by its constant. "unknown" appears only if the
     // public, non-final map has been changed. For example, activated prints "activated(2)".
     String stateName = (String)s_stateNames.get(new Integer(this.state));
     if (stateName == null) {
         stateName = "unknown";
     }

     StringBuffer sb = new StringBuffer();
     sb.append(stateName);
     sb.append("(");
     sb.append(this.state);
     sb.append(")");
     return sb.toString();
 }


 /**
  * Equals method. The primary field is the state.
  *
  * @param obj the object to compare with for equality.
  */
 public boolean equals(Object obj) {
     boolean equals = false;
     if (this == obj) {
         equals = true;
     }
     else if (null != obj && obj.getClass() == this.getClass()) {
         final EntrustState other = (EntrustState) obj;
         // Only the numeric value is compared. A state decoded from ENUMERATED 2 equals activated
         // but is a different object, so compare with equals, not ==.
         equals = this.state == other.intValue();
     }
     return equals;
 }

 /**
  * Hash code method, consistent with equals. The primary field is the state.
  *
  * @return the hash code of this state.
  */
 public int hashCode() {
     return this.state;
 }



 /**
  * The state.
  */
private  int state;


/**
 * Set to false for constants, indicating they can't be modified.
 */
private  boolean modifiable ;

/**
 * The list of possible state names indexed using the state value.
 */
public static Map s_stateNames = new HashMap();

/*
 * These are the constants representing the state values.
 */
public static final EntrustState added = new EntrustState(1, "added");
public static final EntrustState activated = new EntrustState(2, "activated");
public static final EntrustState disabled = new EntrustState(3, "disabled");
public static final EntrustState keyrecover = new EntrustState(4, "keyrecover");
public static final EntrustState exporthold = new EntrustState(5, "exporthold");
public static final EntrustState exported = new EntrustState(6, "exported");
public static final EntrustState reserved = new EntrustState(7, "reserved");
public static final EntrustState import_ = new EntrustState(8, "import");
public static final EntrustState importkr = new EntrustState(9, "importkr");

static {
    s_stateNames.put(new Integer(added.intValue()), "added");
    s_stateNames.put(new Integer(added.intValue()), "added");
    s_stateNames.put(new Integer(added.intValue()), "added");
    s_stateNames.put(new Integer(added.intValue()), "added");
    s_stateNames.put(new Integer(added.intValue()), "added");
    s_stateNames.put(new Integer(added.intValue()), "added");
    s_stateNames.put(new Integer(added.intValue()), "added");
    s_stateNames.put(new Integer(added.intValue()), "added");
}

}
