// Stand-in for the SAL API (com.atlassian.sal.api.net.Request): only the nested MethodType the plug-in uses.
package com.atlassian.sal.api.net;

public interface Request {

    /**
     * HTTP methods.
     */
    enum MethodType {
        /**
         * Only GET is defined, unlike SAL's MethodType, which also has POST, PUT, DELETE and
         * others.
         */
        GET
    }
}
