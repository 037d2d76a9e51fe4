package com.solrator.toolkit.x509;

import java.util.Arrays;

/**
 * Container class to store a single revocation configuration setting: a type
 * (CRL, OCSP or OCSPGROUP) and a value.
 */
public class RevocationConfigItem
{

    //BEGIN ITEMTYPE
    int type;
    //END ITEMTYPE
    
    //BEGIN VALUE
    Object value;
    //END VALUE
    
    /*
     * Interface of object *************************************
     */
    
    public static final int CRL  = 0;

    /**
     * Type codes for the type field. The constructor does not limit type to these values.
     */
    public static final int OCSP  = 1;

    public static final int OCSPGROUP = 2;
 
    //BEGIN FUNCTION RevocationConfigItem::REVOCATIONCONFIGITEM(int, Object)
    /**
     * Creates an item of the given type with the given value.
     */
    public RevocationConfigItem(
        //BEGIN ARGUMENTS :: RevocationConfigItem
        int type,
        Object value
        //END ARGUMENTS :: RevocationConfigItem
    )
    {
        // The value is held by reference, so later changes to a mutable value change equals and
        // hashCode results.
        this.type = type;
        this.value = value;
    }
    //END FUNCTION REVOCATIONCONFIGITEM::REVOCATIONCONFIGITEM
    
    /*
     * General interface methods ********************************
     */
   
    //BEGIN FUNCTION RevocationConfigItem::getType()
    /**
     * Returns the type of this Object
     */
    public int getType()
    {
        return type;
    }
    //END FUNCTION REVOCATIONCONFIGITEM::GETTYPE
    
    //BEGIN FUNCTION RevocationConfigItem::getValue()
    /**
     * Returns the value of this Object
     */
    public Object getValue()
    {
        return value;
    }
    //END FUNCTION REVOCATIONCONFIGITEM::GETVALUE
    
    //BEGIN FUNCTION RevocationConfigItem::equals(Object)
    /**
     * Perform equality on two RevocationConfigItem objects.
     */
    public boolean equals(
        //BEGIN ARGUMENTS :: equals
        Object object
        //END ARGUMENTS :: equals
    )
    {
        //BEGIN CODE :: equals
        // Check reflexive case first
        if (object == this)
        {
            return true;
        }

        // Check if object argument is of correct object type
        if ( (object == null) ||
             (object.getClass() != this.getClass())
            )
        {
            // Comparing getClass means a subclass instance never equals a base instance, keeping
            // equals symmetric.
            return false;
        }

        RevocationConfigItem rcItem = (RevocationConfigItem)object;

        // Compare the types first.
        if (rcItem.type == type)
        {
            // Two null values are equal. A null on only one side falls through and yields false.
            if ( (value == null) &&
                 (rcItem.value == null) )
            {
                return true;
            }
            
            // Now compare the values; arrays are compared element by element
            if (rcItem.getValue() instanceof Object [])
            {
                Object rcInternal[] = (Object [])rcItem.getValue();
                
                if (getValue() instanceof Object [])
                {
                    if (Arrays.equals(rcInternal,(Object[])getValue()) )
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            // Otherwise compare the values directly
            else if ( ((RevocationConfigItem)object).value != null &&
                      ((RevocationConfigItem)object).value.equals(value) )
            {
                return true;
            }
        }
        
        return false;
        //END CODE :: equals
    }
    //END FUNCTION REVOCATIONCONFIGITEM::EQUALS

    //BEGIN FUNCTION RevocationConfigItem::hashCode()
    /**
     * Returns a hash code for the value of this object:
     *
     * result = 11
     * result = 31 * result + type
     * result = 31 * result + (value == null ? 0 : value.hashCode());
     * (an Object[] value contributes Arrays.hashCode(value) instead of value.hashCode())
     */
    public int hashCode()
    {
        //BEGIN CODE :: hashCode
        int result = 11;
        result = 31 * result + type;
        // Example: type OCSP (1) with a null value gives 31*11+1 = 342, then 31*342+0 = 10602.
        result = 31 * result + (value == null ? 0 :
            (value instanceof Object [] ? Arrays.hashCode((Object [])value) : value.hashCode()));
        
        return result;
        //END CODE :: hashCode
    }
    //END FUNCTION REVOCATIONCONFIGITEM::HASHCODE
    
}
