/*
 * Stand-in for the host: the documentation annotation of a REST method (path and query parameters,
 * input and output types); it changes nothing at run time.
 */
package org.codehaus.enunciate.contract.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResourceMethodSignature
{
  PathParam[] pathParams() default {};

  QueryParam[] queryParams() default {};

  Class<?> input() default Object.class;

  Class<?> output() default Object.class;
}
