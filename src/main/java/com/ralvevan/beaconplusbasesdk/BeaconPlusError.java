/*
 * Serves as the base checked exception for SDK failures, pairing the message with a numeric code
 * that subclasses pass to the constructor and callers read with getErrorCode. The nested Codes
 * class holds the numeric values. Many names share one value, so a code identifies a group of
 * failures rather than a single cause.
 */
package com.ralvevan.beaconplusbasesdk;

public abstract class BeaconPlusError extends Exception {

    /**
     * Set once at construction; protected so subclasses can read it directly.
     */
    protected final int errorCode;

    public BeaconPlusError(int code, String msg) {
        super(msg);
        this.errorCode = code;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * An inner class, yet its compile-time constants are static, so callers reach them as
     * BeaconPlusError.Codes.NAME without any instance.
     */
    @SuppressWarnings("unused")
    public class Codes {

        public static final String EXTRA = "extra-error-code";

        /**
         * Several names share a value: for example SERVICE_KEY_NULL and APP_SECRET_NULL are both
         * 2102. A switch therefore cannot have separate cases for them, and a check against either
         * one matches both.
         */
        public static final int
                // SDK internal error
                SDK_INTERNAL_ERROR			                 = 1,

                // SDK Initialization Errors
                SDK_CLOUD_SETUP                              = 2102,
                SERVICE_KEY_NULL                             = 2102,
                APP_SECRET_NULL                              = 2102,
                APPLICATION_ID_NOT_REGISTERED                = 2102,
                INVALID_INIT_PARAMS                          = 2102,

                NULL_CONTEXT                                 = 3000,

                // BT Errors
                BT_LE_UNAVAILABLE                    	     = 2002,
                BT_LE_NOT_TURNED_ON                 		 = 2002,

                // SDK Initialization Error, Initialization not complete, No SDK response received
                INIT_ERROR_UNINITIALIZED_HTTPMANAGER	     = 160,

                // Location Errors
                LOC_NOT_TURNED_ON                   		 = 2001,
                LOC_PERMISSION_DENIED               		 = 2001,

                SDK_EXPIRED                                  = 2500,

                // Scan Call Error Codes
                NOT_INITIALIZED						         = 2401, 		// BeaconPlusManager.getInstance().init, was not called, call it first.

                CONFIGURATION_NOT_RECEIVED			         = 2402,        // Config wasn't retrieved. e.g. addDeploymentConfiguration wasn't called before scan
                INVALID_CONFIG_JSON                          = 2402,
                CONFIG_ERROR_PARSING_ENTITY_INTO_JSON        = 2402,
                CONFIG_ERROR_PARSING_JSON_INTO_ENTITY        = 2402,
                CONFIG_ENTITY_NULL                           = 2402,
                CONFIG_JSON_NULL                             = 2402,
                CONFIG_NOT_AVAILABLE_IN_SERVER               = 2402,

                NETWORK_UNAVAILABLE                          = 2201,

                INVALID_DATE_TIME                            = 2104,

                UN_SUPPORTED_MODE                            = 2501;

        /**
         * As a non-static inner class it would also need an enclosing error to be created.
         */
        private Codes() {} // Prevent Instantiation
    }
}
