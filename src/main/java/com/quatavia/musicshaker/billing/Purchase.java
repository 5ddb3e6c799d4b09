package com.quatavia.musicshaker.billing;

/**
 * A product the user owns, as the store reports it.
 */
public class Purchase {
}
