package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * Which CryptoAPI provider (CSP) takes the keys of a CAPI credential writer: a named one, or,
 * with a smart card, the one the subclass picks among those of the cards present.
 */
public abstract class CapiCSPConfig {

    private final String cspName;
    private final boolean smartCard;

    protected CapiCSPConfig(String cspName, boolean smartCard) {
        this.cspName = cspName;
        this.smartCard = smartCard;
    }

    public String getCSPName() {
        return cspName;
    }

    public boolean isSmartCard() {
        return smartCard;
    }

    /** The CSP of the smart card with the serial number, chosen among the names given. */
    public abstract String getAnySCCSPName(String serialNr, String[] cspNames) throws CapiException;
}
