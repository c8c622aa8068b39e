/*
 * Holds the service domain that AcxServiceManager.initialize hands to the core service at startup.
 */
package com.ixnoria.context.api;

import com.ixnoria.context.api.model.internal.AcxDomain;

public class AcxConfig {
    /**
     * AcxServiceManager.setServiceDomain can later override this on the running core service.
     */
    public static final AcxDomain SERVICE_DOMAIN = AcxDomain.C;
}
