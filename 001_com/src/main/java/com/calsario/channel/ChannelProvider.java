/*
 * Declares an empty public class with no fields or methods.
 */
package com.calsario.channel;

public class ChannelProvider {}
