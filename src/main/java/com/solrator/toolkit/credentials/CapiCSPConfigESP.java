package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * Base class for CSP configuration objects which interact with the user to
 * choose a CSP to use when multiple choices are available.
 */
public abstract class CapiCSPConfigESP extends CapiCSPConfig {
	/**
	 * Holds the Smart Card CSP that was chosen, or null if no CSP was chosen
	 * yet.
	 */
	String cspName;

	/**
	 * Constructs a CSP configuration object.
	 *
	 * @param cspName
	 *            the CSP name passed to the base configuration
	 */
	public CapiCSPConfigESP(final String cspName) {
		super(cspName, false);
	}

	/**
	 * Retrieves a Smart Card CSP. The first choice made is stored in this
	 * object and returned on later calls.
	 *
	 * @param serialNr
	 *            the smart card's serial number
	 * @param cspNames
	 *            if not null and of total length 1 it is used as the default
	 *            Smart Card CSP name.
	 * @return the name of the Smart Card CSP to use.
	 * @exception CapiException
	 *                if no Smart Card CSPs are available
	 */
	@Override
	public String getAnySCCSPName(final String serialNr, final String[] cspNames)
			throws CapiException {
		// A null or empty list always throws, even if a CSP was chosen on an earlier call.
		if (cspNames != null && cspNames.length != 0) {
			// The first choice is cached. Later calls return it whatever cspNames contains.
			if (cspName == null) {
				// A single candidate is taken without asking the subclass to choose.
				if (cspNames.length == 1) {
					cspName = cspNames[0];
				} else {
					cspName = getAnySCCSPSelection(serialNr, cspNames);
				}
			}
			return cspName;
		}
		throw new CapiException("No Smart Cards are available");
	}

	/**
	 * Provide the capability of programmatically implementing the user friendly
	 * Smart Card CSP selection case of ESP.
	 *
	 * @param serialNr
	 *            the smart card's serial number (if available)
	 * @param cspNames
	 *            a list of smart card supported CAPI providers to choose from
	 */
	public abstract String getAnySCCSPSelection(String serialNr, String[] cspNames)
			throws CapiException;
}
