// Stand-in for the Atlassian REST plug-in (com.atlassian.plugins.rest.common.security.AnonymousAllowed): marks resources callable without logging in.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PACKAGE})
public @interface AnonymousAllowed {
}
