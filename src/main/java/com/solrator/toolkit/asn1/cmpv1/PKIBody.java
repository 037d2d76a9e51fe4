package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.CertReqMsg;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;

/**
method for creating the actual PKI message for the PKMessage.  All information is chosen in this object and then
the value of this object will be put into the PKMessage as an ASN1 Object.


**/
public class PKIBody implements ASN1Type 
{
// PKIBody constants:
   public static final byte ir = 0;
   public static final byte ip = 1;
   public static final byte cr = 2;
   public static final byte cp = 3;
   public static final byte p10cr = 4;
   public static final byte popdecc = 5;
   public static final byte popdecr = 6;
   public static final byte kur = 7;
   public static final byte kup = 8;
   public static final byte krr = 9;
   public static final byte krp = 10;
   public static final byte rr = 11;
   public static final byte rp = 12;
   public static final byte ccr = 13;
   public static final byte ccp = 14;
   public static final byte ckuann = 15;
   public static final byte cann = 16;
   public static final byte rann = 17;
   public static final byte crlann = 18;
   public static final byte conf = 19;
   public static final byte nested = 20;
   public static final byte genm = 21;
   public static final byte genp = 22;
   public static final byte error = 23;
   public static final byte certconf = 24;
   public static final byte pollreq = 25;
   public static final byte pollrep = 26;

   /**
    * Indexed by the type constants, so the order must match them. For example, typeName[24] is
    * "certconf".
    */
   public static final String[] typeName = {
      "ir", "ip", "cr", "cp", "p10cr", "popdecc", "popdecr", "kur", "kup", "krr",
      "krp", "rr", "rp", "ccr", "ccp", "ckuann", "cann", "rann", "crlann", "conf",
      "nested", "genm", "genp", "error", "certconf", "pollreq", "pollrep"
   };

   /**
    * Also the context-specific tag number written by toASN1Object and read back by decode.
    */
   private int type;
   private Object value;


   /**
            Creates a PKIBody object from its type and value.
            The type must be one of the defined constants.
            The parameters are initialization of the PKIBody.
            @param type an integer value which must be a supported constant
            @param value the object representing the return of a PKI message value
   **/
   public PKIBody(int type, Object value)
   {
      // conf is the only type whose value may be null, and for conf it must be null.
      if (type != conf && value == null){
         throw new IllegalArgumentException("PKIBody - 'value' cannot be null");
      }
      this.type = type;
      // Only ir, cr, kur, krr, ccr, ip, cp, kup, ccp, krp, genm, genp, error, certconf and conf
      // are accepted. Other constants, such as p10cr or rr, are rejected as invalid.
      switch (type){
         case ir:
         case cr:
         case kur:
         case krr:
         case ccr:
            try {
               // A value of the wrong class and an empty array land in the same catch and give the
               // same message.
               CertReqMsg[] certReqMsg = (CertReqMsg[])value;
               if (certReqMsg.length < 1) {
                  throw new Exception();
               }
               // The array is stored, not copied.
               this.value = certReqMsg;
            }
            catch (Exception e) {
               throw new IllegalArgumentException("PKIBody - for '" + this.typeName[this.type] + "', 'value' must be a CertReqMsg [] that contains at least one element");
            }
            break;
         case ip:
         case cp:
         case kup:
         case ccp:
            try {
               this.value = (CertRepMessage)value;
            }
            catch (Exception e) {
               throw new IllegalArgumentException("PKIBody - for '" + this.typeName[this.type] + "', 'value' must be a CertRepMessage");
            }
            break;
         case krp:
            try {
               this.value = (KeyRecRepContent)value;
            }
            catch (Exception e) {
               throw new IllegalArgumentException("PKIBody - for '" + this.typeName[this.type] + "', 'value' must be a KeyRecRepContent");
            }
            break;
         case genm:
         case genp:
            try {
               // Unlike the request types, an empty InfoTypeAndValue array is accepted here.
               this.value = (InfoTypeAndValue[])value;
            }
            catch (Exception e) {
               throw new IllegalArgumentException("PKIBody - for '" + this.typeName[this.type] + "', 'value' must be an InfoTypeAndValue []");
            }
            break;
         case error:
            try {
               this.value = (ErrorMsgContent)value;
            }
            catch (Exception e) {
               throw new IllegalArgumentException("PKIBody - for '" + this.typeName[this.type] + "', 'value' must be an ErrorMsgContent");
            }
            break;
         case certconf:
            try {
               this.value = (CertConfirmContent)value;
            }
            catch (Exception e) {
               throw new IllegalArgumentException("PKIBody - for '" + this.typeName[this.type] + "', 'value' must be an CertConfirmContent");
            }
            break;
         case conf: // beware!  There is a special case here: value may be null!
            if (value != null) {
               throw new IllegalArgumentException("PKIBody - for '" + this.typeName[this.type] + "', 'value' must be null");
            }
            this.value = null;
            break;
         default:
            throw new IllegalArgumentException("PKIBody - invalid type: " + type);
      }
   }
   /**
            Creates a PKIbody object from an ASN1 Object.
            This constructor is used only when decoding an ASN1
            object. The body represented by ASN1 Object obj
            should be in the CMPv1 format.
   **/
   public PKIBody(ASN1Object obj) throws CodingException
   {
      decode(obj);
   }

   /**
            Gets the type of the current PKI message
            @return one of the integer constants with PKI
            type chosen at initialization
    **/
   public int getType()
   {
      return this.type;
   }

   /**
            Gets the object representing the return of a
            PKI message value.  The actual value will
            be coded (inside a context-specific tag for the type)
            into the PKMessage when toASN1Object is called.
            @return an Object representing the body content's value
    **/
   public Object getValue()
   {
      return value;
   }

   /**
            this method is not meant to be called.
            used only internally when first creating
            an object such as during decoding.
   **/
   public void decode(ASN1Object obj) throws CodingException
   {
      try {
         CON_SPEC con_spec = null;
         try {
            con_spec = (CON_SPEC)obj;
         }
         catch (Exception e) {
            throw new CodingException("must ba a CON_SPEC");
         }
         // The tag number becomes the type before it is checked. An unknown tag reaches the
         // default case and fails.
         this.type = con_spec.getAsnType().getTag();
         switch (this.type){
            case ir:
            case cr:
            case kur:
            case krr:
            case ccr:
               SEQUENCE sequence = null;
               try {
                  sequence = (SEQUENCE)con_spec.getValue();
               }
               catch (Exception e) {
                  throw new CodingException( "'" + this.typeName[this.type] + "' must be an SEQUENCE");
               }   
               // An empty request sequence is rejected, matching the constructor's rule.
               int count = sequence.countComponents();
               if (count < 1) {
                  throw new CodingException("'" + this.typeName[this.type] + "': must contain at least one component");
               }
               CertReqMsg[] certReqMsg = new CertReqMsg[count];
               try {
                  for (int i = 0; i < count; i++) {
                     certReqMsg[i] = new CertReqMsg(sequence.getComponentAt(i));
                  }
               }
               catch (Exception e) {
                  throw new CodingException("'" + this.typeName[this.type] + "': " +
                                    e.getMessage());
               }
               this.value = certReqMsg;
               break;
            case ip:
            case cp:
            case kup:
            case ccp:
               try {
                  this.value = new CertRepMessage((ASN1Object)con_spec.getValue());
               }
               catch (Exception e) {
                  throw new CodingException("'" + this.typeName[this.type] + "': " +
                                    e.getMessage());
               }
               break;
            case krp:
               try {
                  this.value = new KeyRecRepContent((ASN1Object)con_spec.getValue());
               }
               catch (Exception e) {
                  throw new CodingException("'" + this.typeName[this.type] + "': " +
                                    e.getMessage());
               }
               break;
            case conf:
               try {
                  // The conf component must decode as an ASN.1 NULL; any other component fails.
                  this.value = ((NULL)con_spec.getValue()).getValue();
               }
               catch (Exception e) {
                  throw new CodingException("'" + this.typeName[this.type] + "' must be a NULL");
               }
               break;
            case genm:
            case genp:
               sequence = null;
               try {
                  sequence = (SEQUENCE)con_spec.getValue();
               }
               catch (Exception e) {
                  throw new CodingException("'" + this.typeName[this.type] + "' must be an SEQUENCE");
               }
               // genm and genp may decode to an empty array.
               count = sequence.countComponents();
               InfoTypeAndValue[] infoTypeAndValue = new InfoTypeAndValue[count];
               for (int i = 0; i < count; i++) {
                  try {
                     infoTypeAndValue[i] = new InfoTypeAndValue(sequence.getComponentAt(i));
                  }
                  catch (Exception e) {
                     throw new CodingException("'" + this.typeName[this.type] + "': " +
                                       e.getMessage());
                  }
               }
               this.value = infoTypeAndValue;
               break;
            case error:
               try {
                  this.value = new ErrorMsgContent((ASN1Object)con_spec.getValue());
               }
               catch (Exception e) {
                  throw new CodingException("'" + this.typeName[this.type] + "': " +
                                    e.getMessage());
               }
               break;
            case certconf:
               try {
                  this.value = new CertConfirmContent((ASN1Object)con_spec.getValue());
               }
               catch (Exception e) {
                  throw new CodingException("'" + this.typeName[this.type] + "' must be a NULL");
               }
               break;
            default:
               throw new CodingException("invalid type: " + this.type);
         }
      }
      catch (Exception e) {
         // Every failure, including the CodingExceptions thrown above, is re-wrapped with this
         // prefix, so the messages nest.
         throw new CodingException("PKIBody not coded properly - " + e.getMessage());
      }   
   }

   /**
            method for creating the actual PKI message for the PKMessage.  All information is chosen in this object and then
            the value of this object will be put into the PKMessage as an ASN1 Object.
   **/
   public ASN1Object toASN1Object()
   {
      switch (type){
         case ir:
         case cr:
         case kur:
         case krr:
         case ccr:
            // The SEQUENCE keeps the element order of the array.
            SEQUENCE sequence = new SEQUENCE();
            CertReqMsg[] certReqMsg = (CertReqMsg[])value;
            for(int i = 0; i < certReqMsg.length; i++){
               sequence.addComponent(certReqMsg[i].toASN1Object());
            }
            return new CON_SPEC(type,sequence);
         case ip:
         case cp:
         case kup:
         case ccp:
            return new CON_SPEC(type, ((CertRepMessage)value).toASN1Object());
         case krp:
            return new CON_SPEC(type, ((KeyRecRepContent)value).toASN1Object());
         case conf:
            // A NULL is always written, since value is null for conf.
            return new CON_SPEC(type, new NULL());
         case genm:
         case genp:
            sequence = new SEQUENCE();
            InfoTypeAndValue[] infoTypeAndValue = (InfoTypeAndValue[])value;
            for(int i = 0; i < infoTypeAndValue.length; i++){
               sequence.addComponent(infoTypeAndValue[i].toASN1Object());
            }
            return new CON_SPEC(type,sequence);
         case error:
            return new CON_SPEC(type, ((ErrorMsgContent)value).toASN1Object());
         case certconf:
            return new CON_SPEC(type, ((CertConfirmContent)value).toASN1Object());
         default:
            // Not reached for bodies built by either constructor, since both reject these types.
            return null;
      }

   }

   @Override
   public String toString()
   {
      // Builds the full encoding on every call.
      return ASN1.print(toASN1Object());
   }


}
