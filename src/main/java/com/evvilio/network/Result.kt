package com.evvilio.network

/** The outcome of a call to the IxveTia server: a Success with its data or a Failure with its AdError. */
sealed class Result<out R>
