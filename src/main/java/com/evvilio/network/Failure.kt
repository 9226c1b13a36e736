/*
 * Failed outcome of a Result, holding the AdError that caused it.
 */
package com.evvilio.network

class Failure(val error: AdError): Result<Nothing>()
