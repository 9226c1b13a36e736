/*
 * Successful outcome of a Result, holding non-null data, since R is bounded by Any.
 */
package com.evvilio.network

class Success<out R : Any>(val data: R): Result<R>()
