/*
 * Adds no members, so it carries only what its MU superclass defines.
 */
package com.renvalor.nm.entity;

public class GCMU extends MU{

}
