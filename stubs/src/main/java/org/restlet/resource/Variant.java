/*
 * Stand-in for the host: the representation variant the client asked for (XML only here).
 */
package org.restlet.resource;

public class Variant
{
}
