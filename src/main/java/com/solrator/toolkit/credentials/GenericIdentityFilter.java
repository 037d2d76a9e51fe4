package com.solrator.toolkit.credentials;

/**
 * Application callback applied by GenericIdentities.findAcceptableIdentities. Only the identities
 * it accepts are returned.
 */
public interface GenericIdentityFilter {
    /**
     * User implemented callback to allow specifying which identities meet the applications requirements. If an Identity
     * qualifies, return true otherwise return false.
     *
     * @param identity The identity to evaluate.
     * @return Return true if the identity will be returned, returned false otherwise.
     */
    boolean acceptIdentity(GenericIdentity identity);

    /**
     * Returns the object associated with this filter.
     *
     * @return The object associated with this filter
     */
    Object getObject();
}
