/*
 * Stand-in for the host: the context the host's HTTP front hands to each resource call.
 */
package org.restlet;

public class Context
{
}
